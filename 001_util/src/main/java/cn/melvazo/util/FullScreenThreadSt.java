/*
 * Redeclares every static under the same name, hiding FullScreenThread's fields, and overrides the
 * hooks so that the inherited run counts down on these and reports to this handler; the two timers
 * never share state.
 */
package cn.melvazo.util;

import android.os.Handler;

/** FullScreenThread for WebBrowserActivity, with a timer of its own. */
public class FullScreenThreadSt extends FullScreenThread {
	public static WebBrowserActivity wbfa;
	public static volatile boolean busy = false;
	public static volatile boolean runing = false;
	public static volatile int ckSleep = 3000;

	@Override
	boolean countDown() {
		if (!busy) ckSleep -= STEP;
		return ckSleep > 0;
	}

	@Override
	void setRuning(boolean value) {
		runing = value;
	}

	@Override
	Handler handler() {
		return wbfa.mHandler;
	}
}
