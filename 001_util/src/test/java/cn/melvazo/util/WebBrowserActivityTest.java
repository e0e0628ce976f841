/*
 * Runs BrowserTestBase's shared browser tests on WebBrowserActivity by supplying its start call,
 * page URL field, timer class and close button, then adds its own checks of the WeChat share paths
 * and the page's script interface. The WeChat SDK in use turns each share into an intent to the
 * WeChat package, and the tests read those intents back from the shadow application in the order
 * they were started.
 */
package cn.melvazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import org.junit.Test;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

public class WebBrowserActivityTest extends BrowserTestBase {
	@Override
	boolean startMe(Context ctx, String url, boolean aschild) {
		return WebBrowserActivity.startMe(ctx, url, aschild);
	}

	@Override
	String pageUrl() {
		return WebBrowserActivity.pageUrl;
	}

	@Override
	Class<?> timer() {
		return FullScreenThreadSt.class;
	}

	@Override
	void exit() {
		view("btnClose").performClick();
	}

	/** The share request that the WeChat app was handed. */
	Intent wechat() {
		// This pops the next started activity, so each call consumes one share, and the package
		// check fails the test if that share went to any other app.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", intent.getPackage());
		return intent;
	}

	@Test
	public void sharesThePageToWechatFromBothMenus() throws Exception {
		start(A, false);
		assertEquals(A, ((EditText) field("txtUrl")).getHint().toString());	// the page's title
		view("btnShareUrl").performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 1 of the share button's popup is expected to send the page to the timeline.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(1));
		Intent timeline = wechat();
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.getIntExtra("scene", -1));
		assertEquals(A, timeline.getStringExtra("webpageUrl"));
		assertEquals(A + WebBrowserActivity.wechatTitleTag, timeline.getStringExtra("title"));
		assertEquals(A + WebBrowserActivity.wechatDescriptionTag, timeline.getStringExtra("description"));
		assertNull(timeline.getByteArrayExtra("thumbData"));	// wechatBmpId is not set
		// The options menu offers the same targets: item 2 sends to a chat and item 3 opens the
		// system chooser.
		assertTrue(shadowOf(activity).clickMenuItem(2));
		assertEquals(SendMessageToWX.Req.WXSceneSession, wechat().getIntExtra("scene", -1));
		assertTrue(shadowOf(activity).clickMenuItem(3));
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void sharesAnImageToWechatWithAThumbnail() throws Exception {
		start(A, false);
		imageMenu(image("/pic.png"), 2);
		// The image share has not finished when imageMenu returns, so the test waits until an
		// activity has been started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent friends = wechat();
		assertEquals(SendMessageToWX.Req.WXSceneSession, friends.getIntExtra("scene", -1));
		assertNotNull(friends.getByteArrayExtra("thumbData"));
		// Menu item 1 on an image that does not exist is expected to end in the save-failure
		// dialog rather than a share.
		imageMenu(image("/missing.png"), 1);
		waitFor(() -> dialogMessage().startsWith("保存失败！"));
	}

	@Test
	public void pageScriptLearnsTheBrowserName() throws Exception {
		start(A, false);
		// Page scripts reach this object under the name webviewInfo.
		Object info = shadowOf(web).getJavascriptInterface("webviewInfo");
		assertEquals("AdWebActivity", ReflectionHelpers.callInstanceMethod(info, "webViewName"));
	}
}
