/*
 * Holds the tests shared by both browser activities. A subclass supplies startMe, the home page
 * URL, its hide-timer class and its exit action, and every test here runs against that activity.
 * start rebuilds the launch from the queued intent and finishes the pending page load, so each
 * test begins on a loaded page held in controller, activity and web. Helpers read private fields
 * by name, send keys and touches, read dialogs and toasts, and serve images from a local HTTP
 * server. After each test the server is stopped and the shared timer is run out, so a thread left
 * by one test cannot hide bars in the next.
 */
package cn.melvazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import cn.melvazo.http.ProgressWebView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** What both browser activities do; each subclass runs these tests on its activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
	/**
	 * Placeholder sites; the shadow web view only records these loads and never fetches them.
	 */
	static final String A = "http://a.example/", B = "http://b.example/";
	final Application app = RuntimeEnvironment.getApplication();
	ActivityController<Activity> controller;
	Activity activity;
	ProgressWebView web;
	/**
	 * Created lazily by image, one per test, and stopped in stop.
	 */
	HttpServer server;

	/**
	 * aschild true asks for the child mode, in which back finishes the activity without the toast.
	 */
	abstract boolean startMe(Context ctx, String url, boolean aschild);

	abstract String pageUrl();

	/** The thread class that hides this activity's bars. */
	abstract Class<?> timer();

	/** Leaves by the exit control. */
	abstract void exit();

	<T> T field(String name) {
		// T is inferred from the assignment, so a field of the wrong type fails with a
		// ClassCastException at the caller.
		return ReflectionHelpers.getField(activity, name);
	}

	View view(String name) {
		return field(name);
	}

	@After
	public void stop() throws InterruptedException {
		if (server != null) server.stop(0);
		// The timer's fields are static and would otherwise outlive the test.
		stopTimer();
	}

	/** Runs the hide timer out; it is shared by the activities that a test starts. */
	void stopTimer() throws InterruptedException {
		// With ckSleep at 0, the next countDown returns false, so the thread sends its message and
		// clears runing; the loop waits for that, and it returns at once if no thread is running.
		ReflectionHelpers.setStaticField(timer(), "ckSleep", 0);
		while ((Boolean) ReflectionHelpers.getStaticField(timer(), "runing")) Thread.sleep(10);
	}

	/** The URL of an image on a server on this machine: /pic and /pic.png are there, other paths are not. */
	String image(String path) throws Exception {
		if (server == null) {
			// A solid 300x200 PNG, built once and then served for every path that is found.
			Bitmap bmp = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xff3366cc);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
			// Port 0 lets the system choose a free port, which is read back below.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				// Matches by path prefix, and the query is not part of the path, so /pic?v=2 is
				// found too; a missing path gets 404, and length -1 sends no body.
				boolean found = exchange.getRequestURI().getPath().startsWith("/pic");
				exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
				if (found) exchange.getResponseBody().write(png.toByteArray());
				exchange.close();
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Starts the activity from the intent that startMe started, as Android would; its page loads. */
	@SuppressWarnings("unchecked")
	void start(String url, boolean aschild) throws Exception {
		assertTrue(startMe(app, url, aschild));
		Intent intent = shadowOf(app).getNextStartedActivity();
		// setup runs create, start, postCreate, resume and visible, in the order of a real launch.
		controller = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		activity = controller.get();
		web = field("mWebView");
		// Later loads then go through the view client, which is how ProgressWebView fills its
		// fields and calls its listener.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		web.loadUrl(web.getUrl());	// the engine finishes the page that the start opened
		idle();
	}

	static void idle() {
		// Runs every task queued on the paused main looper, including handler messages posted from
		// other threads.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 times at 25 ms, about five seconds, and drains the main looper each time
		// so that posted work runs; the final assert fails the test on a timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void key(View target, int keyCode) {
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	boolean back() {
		// Calls onKeyDown directly, so the result says whether the activity consumed the back key.
		return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	void touch(int action, float y, long time) {
		// The touch is always at x 100 with downTime 0; only the event time, action and y change
		// between calls.
		web.dispatchTouchEvent(MotionEvent.obtain(0, time, action, 100, y, 0));
	}

	String dialogMessage() {
		// Gives "" when no dialog has been shown, so callers can poll with matches or startsWith
		// without checking for null.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? ""
				: String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Long-presses an image of the page and picks the menu entry at that index. */
	void imageMenu(String url, int index) {
		// The context-menu code reads this hit test as a long press on an image at url.
		shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
		activity.openContextMenu(web);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	@Test
	public void startMeOpensTheUrlElseTheIntentData() throws Exception {
		start(A, false);
		assertEquals(A, web.getUrl());
		// A second launch with no url extra takes its address from the intent's data.
		Robolectric.buildActivity(activity.getClass(), new Intent(app, activity.getClass()).setData(Uri.parse(B))).setup();
		assertEquals(B, ((WebView) field("mWebView")).getUrl());
	}

	@Test
	public void homePageIsArchivedAndOpenedForSevenDays() throws Exception {
		start(null, false);
		assertEquals(pageUrl(), web.getUrl());
		File archive = new File(app.getFilesDir(), "SavedArchive.mht");
		// The first visit archives the home page.
		waitForArchive(archive);
		start(null, false);
		// Within seven days, the kept archive opens instead of the home page.
		assertEquals("file://" + archive.getAbsolutePath(), web.getUrl());
		archive.delete();
		// With the file gone, the home page loads even though the kept time is recent, and it is
		// archived again.
		start(null, false);
		assertEquals(pageUrl(), web.getUrl());
		waitForArchive(archive);
		app.getSharedPreferences("TimeChecker", Context.MODE_PRIVATE).edit()	// kept 8 days ago
				.putLong("homePageBuff", System.currentTimeMillis() - 8 * 86400000L).commit();
		// The kept time is now older than seven days, so the home page loads and a new archive is
		// written.
		start(null, false);
		assertEquals(pageUrl(), web.getUrl());
		archive.delete();
		waitForArchive(archive);
	}

	/** Lets the engine write the archive that it is asked for, and waits until it is there. */
	void waitForArchive(File archive) throws InterruptedException {
		// The proxy forwards every engine call except saveWebArchive, which instead creates an
		// empty file at the given path so that an archive appears.
		Object engine = ReflectionHelpers.getField(web, "mProvider");
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(engine.getClass().getClassLoader(),
				engine.getClass().getInterfaces(), (proxy, method, args) -> {
					if (!method.getName().equals("saveWebArchive")) return method.invoke(engine, args);
					new FileOutputStream((String) args[0]).close();
					return null;
				}));
		waitFor(archive::exists);
	}

	@Test
	public void addressBarOpensWhatWasTyped() throws Exception {
		start(A, false);
		EditText txtUrl = field("txtUrl");
		InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
		txtUrl.requestFocus();
		// The keyboard is shown first so that the test can check that Enter closes it.
		imm.showSoftInput(txtUrl, 0);
		txtUrl.setText(B);
		key(txtUrl, KeyEvent.KEYCODE_ENTER);
		assertEquals(B, web.getUrl());
		assertFalse(shadowOf(imm).isSoftInputVisible());
		txtUrl.setText("example.org");
		view("btnGo").performClick();
		assertEquals("http://example.org", web.getUrl());
		txtUrl.setText("two words");
		key(txtUrl, KeyEvent.KEYCODE_ENTER);
		// The space is encoded as +.
		assertEquals(ProgressWebView.searchUrl + "two+words", web.getUrl());
		txtUrl.setText(" ");
		key(txtUrl, KeyEvent.KEYCODE_ENTER);
		// Blank input loads nothing, so the URL stays the same.
		assertEquals(ProgressWebView.searchUrl + "two+words", web.getUrl());
		// Once the field has lost focus, Go reloads the page instead of opening text.
		txtUrl.clearFocus();
		view("btnGo").performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
	}

	@Test
	public void inputBarHelpsWhileTheFieldHasFocus() throws Exception {
		start(A, false);
		EditText txtUrl = field("txtUrl");
		View inputBar = field("inputBar");
		assertEquals(View.GONE, inputBar.getVisibility());
		txtUrl.requestFocus();
		assertEquals(View.VISIBLE, inputBar.getVisibility());
		txtUrl.setText("");
		view("btnwww").performClick();
		txtUrl.append("example");
		view("btncom").performClick();
		view("btncn").performClick();
		assertEquals("www.example.com.cn", txtUrl.getText().toString());
		assertEquals(txtUrl.length(), txtUrl.getSelectionStart());
		view("btnprev").performClick();
		// btnprev moves the cursor one place to the left.
		assertEquals(txtUrl.length() - 1, txtUrl.getSelectionStart());
		view("urlBar").requestFocus();
		// Moving focus out of the field hides the bar again.
		assertEquals(View.GONE, inputBar.getVisibility());
	}

	@Test
	public void toolbarNavigatesSharesAndExits() throws Exception {
		start(A, false);
		// The client is called by hand to build the history A, then a page that starts B before it
		// finishes, then B, so the middle page is recorded as redirecting.
		WebViewClient engine = shadowOf(web).getWebViewClient();
		shadowOf(web).pushEntryToHistory(A);
		engine.onPageStarted(web, "http://redirect.example/", null);
		shadowOf(web).pushEntryToHistory("http://redirect.example/");
		engine.onPageStarted(web, B, null);	// before the redirecting page finished
		shadowOf(web).pushEntryToHistory(B);
		engine.onPageFinished(web, B);
		view("btnBack").performClick();
		// Back skips the redirecting page and lands on A, two steps back.
		assertEquals(A, web.getUrl());
		view("btnForward").performClick();
		// Forward is a plain step, so it does land on the redirecting page.
		assertEquals("http://redirect.example/", web.getUrl());
		view("btnRefresh").performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());
		view("btnShare").performClick();
		// Sharing goes through a chooser, whose EXTRA_INTENT holds the title, a space and the URL.
		Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" http://redirect.example/"));
		exit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void barsHideWhenIdleUnlessBusyAndAFlingBringsThemBack() throws Exception {
		start(A, false);
		View urlBar = field("urlBar");
		// The height of the shown bar, compared after each step.
		int shown = urlBar.getLayoutParams().height;
		((View) field("txtUrl")).requestFocus();	// busy while the field has focus
		// A short 100 ms count; busy holds it while the field has focus, so after 400 ms the bar
		// is still up.
		ReflectionHelpers.setStaticField(timer(), "ckSleep", 100);
		Thread.sleep(400);
		idle();
		assertEquals(shown, urlBar.getLayoutParams().height);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, t);
		touch(MotionEvent.ACTION_UP, 100, t + 50);	// a finger lifts: the timer runs again
		ReflectionHelpers.setStaticField(timer(), "ckSleep", 100);
		// Hidden means height 0, and a toast then tells how to bring the bars back.
		waitFor(() -> urlBar.getLayoutParams().height == 0);
		assertEquals("↓快速下拉↓↓，显示工具栏……", ShadowToast.getTextOfLatestToast());
		t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 100, t);
		touch(MotionEvent.ACTION_MOVE, 200, t + 10);
		touch(MotionEvent.ACTION_MOVE, 300, t + 20);
		// A fast downward drag of 300 px in 30 ms counts as a fling and restores the bar's height.
		touch(MotionEvent.ACTION_UP, 400, t + 30);
		assertEquals(shown, urlBar.getLayoutParams().height);
	}

	@Test
	public void backKeyGoesBackThenSendsTheTaskBackOnASecondPress() throws Exception {
		start(A, false);
		shadowOf(web).pushEntryToHistory(A);
		shadowOf(web).pushEntryToHistory(B);
		assertTrue(back());
		assertEquals(A, web.getUrl());
		// Once history cannot go back, a press only shows the toast, and the next press moves the
		// task to the back.
		assertTrue(back());
		assertEquals("再按一次返回键回到桌面", ShadowToast.getTextOfLatestToast());
		assertFalse(shadowOf(activity).isTaskMovedToBack());
		assertTrue(back());
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		idle();
		controller.pause().resume();	// the next resume opens the home page and clears history
		idle();
		assertEquals(pageUrl(), web.getUrl());
		assertTrue(shadowOf(web).wasClearHistoryCalled());

		// Reset so that the count below sees only toasts from the child launch.
		ShadowToast.reset();
		start(A, true);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// As a child, back finishes the activity at once and shows no toast.
		assertTrue(activity.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void volumeKeysPageWhileNoSoundPlays() throws Exception {
		start(A, false);
		// Gives the view a height of 400, so one page step is 400 px.
		web.setBottom(web.getTop() + 400);	// the engine lays its page out 400 px high
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		// Volume down scrolls by one full view height.
		assertEquals(400, web.getScrollY());
		// The key up is consumed as well.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, down));
		// The first volume up goes from 400 back to 0; the second finds nothing left to scroll,
		// because scrollUp clamps at the top.
		assertEquals(0, web.getScrollY());
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
		// While music plays, the keys are left to the system and the page does not move.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
		assertEquals(0, web.getScrollY());
	}

	@Test
	public void longPressSavesAnImageOrSaysWhyNot() throws Exception {
		start(A, false);
		imageMenu(image("/pic.png"), 0);
		// Item 0 saves the image, and the result dialog's message ends with the saved path.
		waitFor(() -> dialogMessage().startsWith("图片已保存至："));
		File saved = new File(dialogMessage().substring("图片已保存至：".length()));
		assertEquals(new File(Environment.getExternalStorageDirectory(), "KaDownloadPic"), saved.getParentFile());
		assertTrue(saved.length() > 0);
		// The saved file is announced to the media scanner by its file URI.
		Intent scan = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved), scan.getData());
		imageMenu(image("/pic?v=2"), 0);	// no '.' in the path: the name has no extension
		// When the path has no '.', the saved name is digits only, with no extension.
		waitFor(() -> dialogMessage().matches("图片已保存至：.*/KaDownloadPic/\\d+"));
		imageMenu(image("/missing.png"), 0);
		// A 404 brings up the failure message.
		waitFor(() -> dialogMessage().startsWith("保存失败！"));
	}

	@Test
	public void keyboardFoldsTheToolbarAndShowsTheInputBar() throws Exception {
		start(A, false);
		LinearLayout layout = field("layout");
		View toolBar = field("toolBar"), inputBar = field("inputBar");
		// The full screen height, and the toolbar's normal height to compare against.
		int height = app.getResources().getDisplayMetrics().heightPixels, toolbar = toolBar.getLayoutParams().height;
		((View) field("txtUrl")).requestFocus();
		// Half the screen is offered, so more than a quarter is missing: the keyboard counts as
		// shown, the toolbar folds to 0 and the input bar appears.
		layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height / 2, View.MeasureSpec.EXACTLY));
		assertEquals(0, toolBar.getLayoutParams().height);
		assertEquals(View.VISIBLE, inputBar.getVisibility());
		// 24 px short is less than a quarter, so the keyboard counts as gone and both bars return
		// to normal.
		layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height - 24, View.MeasureSpec.EXACTLY));
		assertEquals(toolbar, toolBar.getLayoutParams().height);
		assertEquals(View.GONE, inputBar.getVisibility());
	}

	@Test
	public void pauseKeepsThePageAndResumeOpensANewOne() throws Exception {
		start(A, false);
		controller.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		// Pausing keeps the current page as the intent's data, which the next resume reopens.
		assertEquals(Uri.parse(A), activity.getIntent().getData());
		// The timer is run out so that the check below can pass only if resume starts it again.
		stopTimer();
		controller.resume();
		assertEquals(A, web.getUrl());
		assertTrue(shadowOf(web).wasOnResumeCalled());
		assertTrue((Boolean) ReflectionHelpers.getStaticField(timer(), "runing"));	// the hide timer is re-armed
		startMe(app, B, false);
		// A new intent delivered while paused is loaded on resume.
		controller.pause().newIntent(shadowOf(app).getNextStartedActivity()).resume();
		assertEquals(B, web.getUrl());
	}

	@Test
	public void staticLoadUrlAndShowHtmlShowInTheOpenBrowser() throws Exception {
		start(A, false);
		// The static loadUrl and showHtml act on the view of the running activity.
		ReflectionHelpers.callStaticMethod(activity.getClass(), "loadUrl", ClassParameter.from(String.class, B));
		assertEquals(B, web.getUrl());
		ReflectionHelpers.callStaticMethod(activity.getClass(), "showHtml", ClassParameter.from(String.class, "<b>hi</b>"));
		assertEquals("<b>hi</b>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		Handler handler = field("mHandler");	// messages 1 and 2 carry the URL or HTML in their data
		Bundle data = new Bundle();
		data.putString("url", A);
		data.putString("html", "<i>hi</i>");
		// Two messages from the handler's pool, one of each kind, both carrying the same bundle.
		Message load = handler.obtainMessage(), show = handler.obtainMessage();
		load.arg1 = 1;
		load.setData(data);
		handler.sendMessage(load);
		idle();
		assertEquals(A, web.getUrl());
		show.arg1 = 2;
		show.setData(data);
		handler.sendMessage(show);
		idle();
		assertEquals("<i>hi</i>", shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void onStopReportsToTheAgent() throws Exception {
		start(A, false);
		controller.pause().stop();
		// Stopping writes a log line under this tag that ends with the activity's class name.
		assertTrue(ShadowLog.getLogsForTag("TestinAgent").stream().anyMatch(log -> log.msg.endsWith(activity.getClass().getName())));
	}
}
