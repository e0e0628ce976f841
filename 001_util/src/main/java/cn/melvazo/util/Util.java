/*
 * Turns a bitmap into PNG bytes at quality 100. Recycling happens after compress, so the caller
 * must not use the bitmap again when needRecycle is true.
 */
package cn.melvazo.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {
	/** The bitmap as PNG bytes for a share thumbnail, recycled when asked; no bitmap, no bytes. */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		if (bmp == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}
}
