/*
 * Wraps the platform WebView with a thin progress bar over its top edge, JavaScript turned on, and
 * two clients. The chrome client drives the bar, and the view client follows the loading URL to
 * find pages that start another page before they finish. When a page finishes, its URL, title and
 * heights are copied into public fields before the listener runs, so the listener can read them
 * there. The other methods are small helpers for the host activity: typed addresses, back
 * navigation, sharing, pausing, paging, archives and HTML.
 */
package cn.melvazo.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;

/**
 * A WebView with a thin progress bar at its top. It tells OnDocumentComplete when a page has
 * finished loading and remembers the pages that redirected on by themselves, which goBack302 skips.
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {
	/**
	 * Text that is neither a URL nor a host is URL-encoded and appended to this prefix, so the
	 * prefix must end where the query value goes.
	 */
	public static String searchUrl = "https://www.baidu.com/s?wd=";

	public interface OnDocumentComplete {
		void onDocComplete();
	}

	/**
	 * The host must set this before sharePage, which starts the chooser from it.
	 */
	public Activity activity;
	public ProgressBar progressbar;
	/**
	 * Filled in onPageFinished, so these describe the last finished page, not the one now loading.
	 */
	public String cUrl, cTitle;
	public int cContentHeight, cMeasuredHeight;
	private OnDocumentComplete onDocumentComplete;
	/**
	 * Non-null only between a page's onPageStarted and its onPageFinished or an explicit load; a
	 * new start inside that window marks a redirect.
	 */
	private String loadingUrl;
	/**
	 * Entries are only ever added, so a URL once seen redirecting stays skipped by goBack302 for
	 * the life of the view.
	 */
	private final Set<String> redirected = new HashSet<String>();

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// Pins the bar at x 0, y 0, full width and 5 px tall, over the page content.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT, 5, 0, 0));
		addView(progressbar);
		getSettings().setJavaScriptEnabled(true);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// At 100 the bar is hidden; any lower value shows it again, so a new load brings
				// the bar back.
				progressbar.setVisibility(newProgress == 100 ? GONE : VISIBLE);
				progressbar.setProgress(newProgress);
			}
		});
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// a page that starts another before it has finished has redirected on by itself
				if (loadingUrl != null && !loadingUrl.equals(url)) redirected.add(loadingUrl);
				loadingUrl = url;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Cleared so that the next onPageStarted is not taken as a redirect away from this
				// finished page.
				loadingUrl = null;
				cUrl = url;
				cTitle = view.getTitle();
				cContentHeight = view.getContentHeight();
				cMeasuredHeight = view.getMeasuredHeight();
				if (onDocumentComplete != null) onDocumentComplete.onDocComplete();
			}
		});
	}

	public void setOnDocumentComplete(OnDocumentComplete listener) {
		onDocumentComplete = listener;
	}

	@Override
	public void loadUrl(String url) {
		loadingUrl = null;	// asked for, so the page before it did not redirect
		super.loadUrl(url);
	}

	/** Opens what the address field holds: a URL, a bare host, or words to search for. */
	public void openUrl(String text) {
		String s = text.trim();
		if (s.length() == 0) return;
		if (URLUtil.isValidUrl(s) || URLUtil.isDataUrl(s)) {
			loadUrl(s);
		} else if (Patterns.WEB_URL.matcher(s).matches()) {
			loadUrl("http://" + s);
		} else {
			try {
				loadUrl(searchUrl + URLEncoder.encode(s, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so this branch is not expected to run.
				throw new IllegalStateException(e);
			}
		}
	}

	public void closeKeyboard(Activity a) {
		View focus = a.getCurrentFocus();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Falls back to this view's token when nothing has focus, since hideSoftInputFromWindow
		// needs some window token.
		imm.hideSoftInputFromWindow((focus != null ? focus : this).getWindowToken(), 0);
	}

	/** Back to the nearest earlier page that did not redirect on by itself; plain back otherwise. */
	public void goBack302() {
		WebBackForwardList list = copyBackForwardList();
		int current = list.getCurrentIndex();
		// Walks back from the entry before the current one. With history A, R, B, where R has
		// redirected and B is current at index 2, i=1 is R and is skipped, and i=0 is A, so the
		// call is goBackOrForward(-2).
		for (int i = current - 1; i >= 0; i--) {
			if (!redirected.contains(list.getItemAtIndex(i).getUrl())) {
				goBackOrForward(i - current);
				return;
			}
		}
		// Reached when every earlier entry redirected or there are none.
		goBack();
	}

	public void sharePage() {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, getTitle())
				.putExtra(Intent.EXTRA_TEXT, getTitle() + " " + getUrl());
		activity.startActivity(Intent.createChooser(send, "分享"));
	}

	public void flashPause() {
		// pauseTimers pauses the timers of every WebView in the process, not only this one, so
		// flashResume has to undo it.
		onPause();
		pauseTimers();
	}

	public void flashResume() {
		resumeTimers();
		onResume();
	}

	public boolean isSoundActive() {
		// Reports music playing anywhere on the device, not only in this page.
		return ((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).isMusicActive();
	}

	public void scrollDown() {
		scrollBy(0, getHeight());
	}

	public void scrollUp() {
		// Clamped to the current scroll so that this step stops at the top; at scrollY 250 with
		// height 400 it moves by -250.
		scrollBy(0, -Math.min(getScrollY(), getHeight()));
	}

	private File archive(String name) {
		// saveArchive and loadArchive both build the path here, so they agree on name plus .mht in
		// the app's private files.
		return new File(getContext().getFilesDir(), name + ".mht");
	}

	public void saveArchive(String name) {
		saveWebArchive(archive(name).getAbsolutePath());
	}

	public boolean loadArchive(String name) {
		File file = archive(name);
		if (!file.exists()) return false;
		// Goes through loadUrl, so opening the archive counts as a requested load and not as a
		// redirect.
		loadUrl("file://" + file.getAbsolutePath());
		return true;
	}

	public void showHtml(String html) {
		// Relative links in the HTML resolve against about:blank, and the history records
		// about:blank for this load.
		loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", "about:blank");
	}

	/** Loads the blank placeholder so that sound and video stop before the browser leaves. */
	public void beforeExitDo() {
		loadUrl("data:text/html,");
	}
}
