/*
 * Launches each browser activity under Robolectric as a real launch would and reports what it
 * shows. Each startMe call queues an intent on the application, and show takes the next queued
 * intent, builds the activity that intent names through setup, and finishes the page load that the
 * shadow web view leaves pending. show then prints the address field, the web view's URL and the
 * state of each bar, and draws the window into a PNG under target. show must follow each startMe
 * directly, because it reads only the next started intent.
 */
package cn.melvazo.util;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Part 1's start: opens a page in each of its activities through startMe, as Android would, and
 * prints what the screen holds. Android's host here is Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	static final String URL = "http://www.example.org/";

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Both activities start from the application context, and the application's shadow keeps
		// the intents they start, in order, for show to take one at a time.
		WebBrowserActivity.startMe(app, URL);
		show(app);
		WebBrowserFullscreenActivity.startMe(app, URL);
		show(app);
	}

	/** Builds the activity from the intent that startMe started, lets its page load and shows it. */
	@SuppressWarnings("unchecked")
	static void show(Application app) throws Exception {
		Intent intent = shadowOf(app).getNextStartedActivity();
		Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		WebView web = ReflectionHelpers.getField(activity, "mWebView");
		// The shadow web view runs no client callbacks by itself; this makes later loads fire
		// onPageStarted and onPageFinished, and reloading the current URL then finishes the page
		// the activity opened.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(web.getUrl());
		shadowOf(Looper.getMainLooper()).idle();

		EditText txtUrl = ReflectionHelpers.getField(activity, "txtUrl");
		System.out.println(type.getSimpleName() + ", home page " + ReflectionHelpers.getStaticField(type, "pageUrl"));
		System.out.println("  address field: \"" + txtUrl.getText() + "\", hint \"" + txtUrl.getHint() + "\"");
		System.out.println("  web view: " + web.getUrl());
		for (String bar : new String[] {"urlBar", "toolBar", "inputBar"}) {
			View view = ReflectionHelpers.getField(activity, bar);
			// A bar counts as hidden when it is not VISIBLE or when its height has been set to 0,
			// which is how the activities fold bars away.
			boolean shown = view.getVisibility() == View.VISIBLE && view.getLayoutParams().height != 0;
			System.out.println("  " + bar + ": " + (shown ? "shown" : "hidden"));
		}
		View window = activity.getWindow().getDecorView();
		// setup has laid out the decor view, so its size gives a bitmap of the whole window; the
		// NATIVE graphics mode makes the draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		File png = new File("target", type.getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  window: " + png.getAbsolutePath());
	}
}
