/*
 * Converts dip to pixels, rounding by adding 0.5 before the cast: 3 dip at density 1.5 gives 4.5 +
 * 0.5, so 5.
 */
package cn.melvazo.UI;

import android.content.Context;

public class DisplayUtil {
	/** dip to pixels at the screen's density, rounded. */
	public static int dip2px(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
