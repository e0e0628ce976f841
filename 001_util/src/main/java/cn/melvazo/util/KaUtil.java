/*
 * Static helpers for the browser activities. startActivity, refreshGallery and MsgBox use the
 * shared static context, which must be set before any of them is called; the other helpers take
 * what they need as arguments. The image helpers decode from assets or from files, and extensionOf
 * and refreshGallery are the pieces for naming a saved file and then announcing it.
 */
package cn.melvazo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class KaUtil {
	/** The context that startActivity starts from and MsgBox shows on. */
	public static Context context;

	/** The status bar height in pixels, 0 when it can't be read. */
	public static int getStatusHeight(Activity activity) {
		// Looks the platform dimension up by name, so a missing resource gives id 0 rather than an
		// exception.
		int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
	}

	/** That asset as a bitmap, null when it is missing. */
	public static Bitmap getImageFromAssetsFile(Context ctx, String fileName) {
		try {
			InputStream is = ctx.getAssets().open(fileName);
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Closed in finally, so the stream is released whether decoding returns a bitmap
				// or null.
				is.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	/** Whether the string holds a value; a missing one may come joined as the text "null". */
	public static boolean strAssigned(String s) {
		// null, "  " and "null" all give false; " x " gives true.
		return s != null && s.trim().length() > 0 && !s.equals("null");
	}

	/** Starts the activity from context with the comma-separated extras paired by position. */
	public static boolean startActivity(Class<?> cls, String names, String values) {
		Intent intent = new Intent(context, cls);
		// Pairs are made by index, and names or values beyond the shorter list are dropped: "a,b"
		// with "1" puts only a=1. split also drops trailing empty strings, so "1," counts as one
		// value.
		String[] name = names.split(",");
		String[] value = values.split(",");
		for (int i = 0; i < name.length && i < value.length; i++) {
			intent.putExtra(name[i], value[i]);
		}
		// The platform requires NEW_TASK when an activity is started from a non-activity context.
		if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Asks the media scanner to add that file, so that the gallery shows it. */
	public static void refreshGallery(String path) {
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
	}

	/** The extension, with its dot, of the last segment of the URL's path; "" when that has no '.'. */
	public static String extensionOf(URL url) {
		String path = url.getPath();
		int idx = path.lastIndexOf(".");
		// Compared with the last slash so that a dot in a directory name does not count: /a.b/pic
		// gives "" and /pic.png gives ".png".
		return idx > path.lastIndexOf("/") ? path.substring(idx) : "";
	}

	public static void MsgBox(String title, String message) {
		// The null listener makes the button only dismiss the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
	}

	/** The image file decoded scaled down to about width x height. */
	public static Bitmap getSmallBitmap(String path, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the image size and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while the halved image still covers the target. For 4000x3000 scaled
		// to 1000x700: sample 2 gives 2000x1500, sample 4 gives 1000x750, and sample 8 would give
		// 500 wide, so the loop stops at 4.
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
}
