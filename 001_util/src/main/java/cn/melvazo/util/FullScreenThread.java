/*
 * All timer state is static, so every instance shares one countdown, busy flag and running flag.
 * The three package-private hooks are the only places these fields are touched, which lets a
 * subclass reuse run with statics of its own. wbfa has to be set before the count ends, because
 * handler reads it at that moment.
 */
package cn.melvazo.util;

import android.os.Handler;
import android.os.Message;

/**
 * Hides WebBrowserFullscreenActivity's bars: counts ckSleep ms down while nothing is busy, then
 * sends message 3 to the activity's handler. A new ckSleep re-arms a running thread.
 */
public class FullScreenThread extends Thread {
	public static WebBrowserFullscreenActivity wbfa;
	public static volatile boolean busy = false;
	public static volatile boolean runing = false;
	public static volatile int ckSleep = 3000;
	static final int STEP = 50;

	@Override
	public synchronized void start() {
		// Set before super.start, so runing is already true when start returns.
		setRuning(true);
		super.start();
	}

	@Override
	public void run() {
		try {
			while (countDown()) sleep(STEP);
			Message msg = new Message();
			msg.arg1 = 3;
			handler().sendMessage(msg);
		} catch (InterruptedException e) {
			// An interrupt skips the message, but runing is still cleared below.
			e.printStackTrace();
		}
		setRuning(false);
	}

	/** Takes a step off ckSleep unless busy; false once it has run out. */
	boolean countDown() {
		if (!busy) ckSleep -= STEP;
		return ckSleep > 0;
	}

	void setRuning(boolean value) {
		runing = value;
	}

	Handler handler() {
		return wbfa.mHandler;
	}
}
