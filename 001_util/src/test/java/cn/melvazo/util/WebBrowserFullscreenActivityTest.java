/*
 * Runs BrowserTestBase's shared tests on WebBrowserFullscreenActivity, whose timer is
 * FullScreenThread and whose exit button also blanks the page.
 */
package cn.melvazo.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

/** WebBrowserFullscreenActivity's tests; 002_util runs them on its own copy too. */
public class WebBrowserFullscreenActivityTest extends BrowserTestBase {
	@Override
	boolean startMe(Context ctx, String url, boolean aschild) {
		return WebBrowserFullscreenActivity.startMe(ctx, url, aschild);
	}

	@Override
	String pageUrl() {
		return WebBrowserFullscreenActivity.pageUrl;
	}

	@Override
	Class<?> timer() {
		return FullScreenThread.class;
	}

	@Override
	void exit() {
		view("btnExit").performClick();
		assertEquals("data:text/html,", web.getUrl());	// sound and video stop first
	}
}
