/*
 * Runs a full-screen web browser around one shared ProgressWebView. onCreate builds a URL bar, the
 * web view, a bottom toolbar and a row of shortcut keys for typing addresses, then loads the
 * intent's URL or the home page. Touch gestures and page-load callbacks set the busy flag and
 * delay on FullScreenThread, while mHandler makes view changes on the main thread, including the
 * collapse to full screen that showToolbar undoes after a downward fling. The home page comes from
 * a saved archive while a weekly check passes, and is fetched and archived again otherwise. Back
 * walks the history, or needs two presses within three seconds before the task moves to the back.
 */
package cn.melvazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melvazo.UI.DisplayUtil;
import cn.melvazo.http.ProgressWebView;

import com.testin.agent.TestinAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class WebBrowserFullscreenActivity extends Activity implements LinearLayoutThatDetectsSoftKeyboard.Listener{
	public static LinearLayout inputBar;
	public LinearLayout layout;
	LinearLayout.LayoutParams wvlineLayout;
	public static LinearLayout urlBar, toolBar;
	public static ProgressWebView mWebView;
	public EditText txtUrl;
	public ImageButton btnGo, btnForward, btnBack, btnRefresh, btnExit, btnShare;	//buttons in navbar
	public TextView btnwww, btncom, btncn, btndot, btnslash, btnprev, btnnext;
	public static String pageUrl = "http://www.homepage.example/app/?m=Redio&a=getPage&id=kabrowser";
	public static WebBrowserFullscreenActivity self;
	/**
	 * Heights are given in dp (65 for the toolbar, 36 for the URL bar), and onCreate converts them
	 * into the Px fields used for all layout sums.
	 */
	public static int btnheightPx, btnheight = 65, urlheightPx, urlheight = 36;
	/**
	 * Full display height in pixels. It also marks the collapsed state: the web view is exactly
	 * this tall only after case 3 of mHandler, and showToolbar tests for that.
	 */
	public static int scnheight;
	public int scnwidth;
	/**
	 * Filled from KaUtil.getStatusHeight in onCreate, with 38 used when that reports zero or less.
	 */
	public static int statusBarHeight = 0;
	public static boolean isKeyboardOpen = false;
	/**
	 * Each tip toast is shown at most once per activity instance; the flag is set before the
	 * toast.
	 */
	public boolean tipslowreadShow = false;
	public boolean tiptoolbarShow = false;
	/**
	 * Set by confirmExit when the task is sent to the back, so that the next completed page (other
	 * than the empty data page) clears the history. It also stops onPause from overwriting the
	 * intent set there.
	 */
	private boolean bclearHistory = false;
	/**
	 * Set whenever the home page is fetched from the network instead of the archive; onDocComplete
	 * consumes it and starts the archive save.
	 */
	private boolean bsaveArchive = false;
	private TimeChecker timeChecker;
	/**
	 * Child mode comes from the "aschild" extra; in it, the first back press at the root falls
	 * through to the default back handling instead of showing the exit toast.
	 */
	private boolean bAsChild = false;
	/**
	 * The image address from the last long press on an image; SaveImage reads this field when it
	 * runs, not a copied value.
	 */
	private String imgurl = "";
	/**
	 * arg1 selects the action: 1 loads the data's "url", 2 shows its "html", 3 collapses to
	 * fullscreen, 4 shows the volume-key tip, 5 saves the archive. The worker threads below post 4
	 * and 5 here so that the view work runs on the main thread.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.arg1==1){
				String url = msg.peekData().getString("url");
				loadUrl(url);
			}else if(msg.arg1==2) {
				String html = msg.peekData().getString("html");
				showHtml(html);

			}else if(msg.arg1==3){
				// updated when showToolbar be called.
				ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
				// Collapsing gives the web view the whole display height and then zeroes the URL
				// bar and hides the toolbar.
				webViewParams.height = scnheight;
				mWebView.setLayoutParams(webViewParams);
				ViewGroup.LayoutParams urlBarParams = urlBar.getLayoutParams();
				// Scrolling up by the bar plus status height only when the page is scrolled at
				// least that far keeps the scroll position from going negative. showToolbar
				// scrolls by the same amount the other way.
				if(mWebView.getScrollY()>=urlBarParams.height+statusBarHeight)
					mWebView.scrollBy(0, -urlBarParams.height-statusBarHeight);	// it can not be execute in onTouch, the layout will disappear.
				urlBarParams.height = 0;
				urlBar.setLayoutParams(urlBarParams);
				toolBar.setVisibility(View.GONE);
				// Fullscreen hides the status bar, so its height is part of the space the web view
				// gains.
				self.getWindow().setFlags(
		                  WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
				if(!tiptoolbarShow){
					tiptoolbarShow = true;
					Toast.makeText(self, "↓快速下拉↓↓，显示工具栏……", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.arg1==4){
				if(!tipslowreadShow) {
					tipslowreadShow = true;
					Toast.makeText(self, "按音量键，可以翻页……^o^", Toast.LENGTH_SHORT).show();
				}
			}else if(msg.arg1==5){
				mWebView.saveArchive("SavedArchive");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); // must prior
																// setContentView

		//initial global vars.
        self = this;
		FullScreenThread.wbfa = self;
		KaUtil.context = self;
		// bexit is static and outlives an earlier instance, so both exit markers are reset for the
		// new one.
		confirmExit = 0;
		bexit = false;
	    // The web view exists before any layout is built because the listeners and the static
	    // loadUrl and showHtml all reach it through the static field.
	    mWebView = new ProgressWebView(self, null);
		mWebView.activity = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		//initial window style
	      
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	      getWindow().setFlags(            
	    		  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
	    		  WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED); 

	    // The status bar height enters every height sum below and the scroll offsets in mHandler
	    // and showToolbar.
	    statusBarHeight = KaUtil.getStatusHeight(self);
		if(statusBarHeight<=0)
			statusBarHeight = 38;

	    
		layout = new LinearLayoutThatDetectsSoftKeyboard(this, null);
		LinearLayoutThatDetectsSoftKeyboard mainLayout = (LinearLayoutThatDetectsSoftKeyboard)layout;
		mainLayout.setListener(this);
		
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.parseColor("#222222"));
		
		urlBar = new LinearLayout(this);
		urlBar.setOrientation(LinearLayout.HORIZONTAL);
		toolBar = new LinearLayout(this);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		inputBar = new LinearLayout(this);
		inputBar.setOrientation(LinearLayout.HORIZONTAL);

		WindowManager wm = getWindowManager();
		scnheight = wm.getDefaultDisplay().getHeight();
		scnwidth = wm.getDefaultDisplay().getWidth();
		//set view layout.
		btnheightPx = DisplayUtil.dip2px(this, btnheight);
		urlheightPx = DisplayUtil.dip2px(this, urlheight);
		// Web view height with bars showing. Example: display 1920, toolbar 195, URL bar 108 and
		// status 38 pixels give 1920 - 195 - 108 - 38 = 1579.
		wvlineLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				scnheight - btnheightPx - urlheightPx - statusBarHeight);
		wvlineLayout.weight = 1;
		RelativeLayout.LayoutParams lineLayout = new RelativeLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, btnheightPx);
        lineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		LinearLayout.LayoutParams llUrlBar = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, urlheightPx);
		// The URL bar is added first, so it sits above the web view in the vertical layout; the
		// toolbar and the shortcut row follow.
		layout.addView(urlBar, llUrlBar);
		
		//initial url field
		txtUrl = new EditText(self);
		txtUrl.setBackgroundColor(Color.parseColor("#333333"));
		txtUrl.setTextColor(Color.LTGRAY);
		txtUrl.setHint("输入网址或关键词搜索");
		txtUrl.setPadding(5, 0, 0, 0);
		txtUrl.setSelectAllOnFocus(true);
		txtUrl.setSingleLine(true);
		txtUrl.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only Enter is consumed; every other key returns false and reaches the EditText
				// normally.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					mWebView.openUrl(txtUrl.getText().toString());
					mWebView.closeKeyboard(self);
					handled = true;
				}
				return handled;
			}
		});
		txtUrl.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Focus on the field marks FullScreenThread as busy and shows the shortcut row;
				// losing focus hides the row again.
				if(hasFocus){
					txtUrl.setBackgroundColor(Color.WHITE);
					txtUrl.setTextColor(Color.BLACK);
					FullScreenThread.busy = true;
					inputBar.setVisibility(View.VISIBLE);
					txtUrl.setCursorVisible(true);
				}else{
					txtUrl.setBackgroundColor(Color.parseColor("#333333"));
					txtUrl.setTextColor(Color.LTGRAY);
				    inputBar.setVisibility(View.GONE);
				}
			}
		});

		urlBar.setBackgroundColor(Color.parseColor("#222222"));
		urlBar.setFocusable(true);
		urlBar.setFocusableInTouchMode(true);
		urlBar.setPadding(0, 0, 0, 5);
		urlBar.addView(txtUrl, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, urlheightPx, 3));
		txtUrl.setCursorVisible(true);
		
		//go button
		btnGo = new ImageButton(self);
		btnGo.setPadding(0, 0, 0, 0);
		btnGo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With the field focused the typed text is opened; otherwise the button acts as a
				// reload.
				if(txtUrl.isFocused())
					mWebView.openUrl(txtUrl.getText().toString());
				else
					mWebView.reload();
				mWebView.closeKeyboard(self);
				// Each toolbar action sets the FullScreenThread delay to 3000 after it runs.
				FullScreenThread.ckSleep = 3000;
			}
		});
		urlBar.addView(btnGo, new LinearLayout.LayoutParams(urlheightPx, urlheightPx, 0));

		layout.addView(mWebView, wvlineLayout);
		//navigation bar
		layout.addView(toolBar, lineLayout);
		toolBar.setBackgroundColor(Color.parseColor("#222222"));
		//initial the buttons, set images, set onclick listener.
		btnBack = new ImageButton(self);
		btnForward = new ImageButton(self);
		btnRefresh = new ImageButton(self);
		btnShare = new ImageButton(self);
		btnExit = new ImageButton(self);

		btnGo.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "enter32.png"));
		btnBack.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "left_64.png"));
		btnForward.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "right_64.png"));
		btnRefresh.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "refresh_64.png"));
		btnShare.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "share_64.png"));
		btnExit.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "exit_64.png"));
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.goBack302();
				FullScreenThread.ckSleep = 3000;
			}
		});
		btnForward.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.goForward();
				FullScreenThread.ckSleep = 3000;
			}
		});
		btnRefresh.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.reload();
				FullScreenThread.ckSleep = 3000;
			}
		});
		btnShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.sharePage();
				FullScreenThread.ckSleep = 3000;
			}
		});
		btnExit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				mWebView.beforeExitDo();
				// bexit stops a pending ShowTipTrd from posting its tip after the exit button is
				// pressed.
				bexit = true;
				WebBrowserFullscreenActivity.this.finish();
			}
		});
		// Weight 1 for every button splits the toolbar width equally among the five.
		LinearLayout.LayoutParams llbtn = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, btnheightPx, 1);
		toolBar.addView(btnExit, llbtn);
		toolBar.addView(btnRefresh, llbtn);
		toolBar.addView(btnShare, llbtn);
		toolBar.addView(btnBack,llbtn);
		toolBar.addView(btnForward, llbtn);

		layout.addView(inputBar,llUrlBar);
		inputBar.setBackgroundColor(Color.LTGRAY);
		OnClickListener inputOnClick = new OnClickListener() {
			public void onClick(View v) {
				// The trimmed label is appended, so " ← " or similar padded labels add no spaces,
				// and the cursor is then moved to the end of the text.
				txtUrl.setText(txtUrl.getText().toString()
						+ ((TextView)v).getText().toString().trim());
				txtUrl.setSelection(txtUrl.getText().toString().length());
				txtUrl.setCursorVisible(true);
			}
		};
		btnwww = new Button(self);btnwww.setText("www.");
		btncom = new Button(self);btncom.setText(".com");
		btncn = new Button(self);btncn.setText(".cn");
		btnslash = new Button(self);btnslash.setText("/");
		btndot = new Button(self);btndot.setText(".");
		btnprev = new Button(self);btnprev.setText(" ← ");
		btnnext = new Button(self);btnnext.setText(" → ");
		btnwww.setTextColor(Color.BLACK);btnwww.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btnwww.setPadding(0,0,0,0);
		btncom.setTextColor(Color.BLACK);btncom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btncom.setPadding(0,0,0,0);
		btncn.setTextColor(Color.BLACK);btncn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btncn.setPadding(0,0,0,0);
		btnslash.setTextColor(Color.BLACK);btnslash.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btnslash.setPadding(0,0,0,0);
		btndot.setTextColor(Color.BLACK);btndot.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btndot.setPadding(0,0,0,0);
		btnprev.setTextColor(Color.BLACK);btnprev.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);
		btnnext.setTextColor(Color.BLACK);btnnext.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);
		btnwww.setOnClickListener(inputOnClick);
		btncom.setOnClickListener(inputOnClick);
		btncn.setOnClickListener(inputOnClick);
		btnslash.setOnClickListener(inputOnClick);
		btndot.setOnClickListener(inputOnClick);
		btnprev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moves the cursor one place left by resetting the selection on the field's
				// Spannable text.
				CharSequence text = txtUrl.getText();  
				if (text instanceof Spannable) { 
				    Spannable spanText = (Spannable)text;  
				    Selection.setSelection(spanText, 
				    		txtUrl.getSelectionStart() - 1);
				} 
			}
		});
		btnnext.setOnClickListener(inputOnClick);
		LinearLayout.LayoutParams llbtninput = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, urlheightPx, 1);
		inputBar.addView(btnwww, llbtninput);
		inputBar.addView(btnslash, llbtninput);
		inputBar.addView(btndot, llbtninput);
		inputBar.addView(btncom, llbtninput);
		inputBar.addView(btncn, llbtninput);
		// The shortcut row stays hidden until the URL field takes focus or the keyboard opens
		// while it is focused.
		inputBar.setVisibility(View.GONE);

		setContentView(layout);
		mWebView.setOnTouchListener(new View.OnTouchListener() {
	    private GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){
	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	// Both tests need a downward drag (end Y below start Y). Example: a downward fling
	        	// at 450 px/s passes the speed test; a slow drag passes only if scrollY is at most
	        	// urlheightPx + statusBarHeight, say 100 <= 108 + 38.
	        	boolean fastFling = e2.getY()>e1.getY()&&(velocityY>300);
	        	boolean ontop = e2.getY()>e1.getY()&&(mWebView.getScrollY()<=urlheightPx+statusBarHeight);
	            // Returns what showToolbar reports, so the fling counts as handled only when the
	            // bars were actually brought back.
	            return fastFling||ontop?showToolbar():false;
	        }

			@Override
			public boolean onDown(MotionEvent event){ return false; }
			@Override
			public void onLongPress(MotionEvent event){}
			@Override
			public void onShowPress(MotionEvent event){}
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){ return false; }
			@Override
			public boolean onSingleTapUp(MotionEvent event) { return false; }
	    });
	    @Override
	    public boolean onTouch(View v, MotionEvent event) {
				// The gesture detector sees every event first; its result is what the touch
				// listener returns.
				boolean result = gestureDetector.onTouchEvent(event);
			  // On lift, and only while the bars are showing (height below scnheight),
			  // FullScreenThread is marked not busy with a 5000 delay and is started if no
			  // instance is running.
			  if(event.getAction()==MotionEvent.ACTION_UP){
				  ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
				  if(webViewParams.height<scnheight) {
					  FullScreenThread.busy = false;
					  FullScreenThread.ckSleep = 5000;
				  	if(!FullScreenThread.runing){
						new FullScreenThread().start();
					}
				}
			}else if(event.getAction()==MotionEvent.ACTION_DOWN)
				  FullScreenThread.busy = true;

			  return result;
	    }
	});
		// Registering the web view routes long presses to onCreateContextMenu, which offers the
		// image save.
		registerForContextMenu(mWebView);
		mWebView.setOnDocumentComplete(new ProgressWebView.OnDocumentComplete() {
			@Override
			public void onDocComplete() {
				FullScreenThread.busy = false;
				FullScreenThread.ckSleep = 3000;
				if(!FullScreenThread.runing){
					new FullScreenThread().start();
				}
				if(!tipslowreadShow){
					new ShowTipTrd().start();
				}

				// The empty data page is skipped so the history is cleared only once a real page
				// has loaded after the exit.
				if(bclearHistory&&!mWebView.getUrl().equals("data:text/html,")) {
					mWebView.clearHistory();
					bclearHistory = false;
				}
				if(bsaveArchive){
					bsaveArchive = false;
					new SaveArchiveTrd().start();
				}
			}
			class SaveArchiveTrd extends Thread{
				public void run(){
					try{
						// Waits until the progress bar is gone, checking every 300 ms, then 700 ms
						// more before asking the main thread to save. An interrupt ends the wait
						// early but the save message is still sent.
						sleep(300);
						while(!(mWebView.progressbar.getVisibility()==View.GONE))
							sleep(300);
						sleep(700);
					}catch (InterruptedException e){
						e.printStackTrace();
					};
					Message msg = new Message();
					msg.arg1 = 5;
					mHandler.sendMessage(msg);
				}
			}
			class ShowTipTrd extends Thread{
				public void run(){
					if(!bexit){
						try{sleep(1000);}catch (InterruptedException e){e.printStackTrace();};
						// The tip is posted only for long pages: after one second, content taller
						// than three screens of the view. Example: 3000 > 900 * 3 = 2700 posts it.
						if(mWebView.cContentHeight>mWebView.cMeasuredHeight*3&&!bexit) {
							Message msg = new Message();
							msg.arg1 = 4;
							mHandler.sendMessage(msg);
						}
					}
				}
			}
		});

		timeChecker = new TimeChecker(self);
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String aschild = intent.getStringExtra("aschild");
		// Boolean.parseBoolean turns a missing or non-"true" value into false.
		bAsChild = Boolean.parseBoolean(aschild);
		Uri data = intent.getData();

		// A "url" extra wins over the intent's data URI; with neither, the home page is shown.
		if(KaUtil.strAssigned(url))
			mWebView.openUrl(url);
		else if(data!=null)
			mWebView.openUrl(data.toString());
		else {
			// DateUtils.WEEK_IN_MILLIS is seven days. When the check passes, the stored
			// archive is shown. Otherwise the page is fetched and bsaveArchive makes onDocComplete
			// re-save it. The intent names the home page, so the first onResume finds it showing.
			setIntent(new Intent().setData(Uri.parse(pageUrl)));
			if(timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)){
				if(mWebView.loadArchive("SavedArchive"))
					;
				else{		//archive file broken?
					mWebView.loadUrl(pageUrl);
					bsaveArchive = true;
				}
			} else {
				mWebView.loadUrl(pageUrl);
				bsaveArchive = true;
			}
		}
	}

	/**
	 * Brings back the URL bar and toolbar and returns true, but only from the collapsed state;
	 * otherwise it marks FullScreenThread as busy and returns false.
	 */
	private boolean showToolbar(){
		// update when show toolbar(only toolbar).
		boolean result = false;
		FullScreenThread.busy = true;
		ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
		if(webViewParams.height==scnheight) {
			self.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

			result = true;
			// Restores the same height onCreate gave the web view, so the three parts again add up
			// to the display height.
			webViewParams.height = scnheight - btnheightPx - urlheightPx - statusBarHeight;
			mWebView.setLayoutParams(webViewParams);

			ViewGroup.LayoutParams urlBarParams = urlBar.getLayoutParams();
			urlBarParams.height = urlheightPx;
			urlBar.setLayoutParams(urlBarParams);

			toolBar.setVisibility(View.VISIBLE);
			// Scrolls down by the space the bars and status bar take up, undoing the upward scroll
			// made when collapsing.
			mWebView.scrollBy(0, urlBarParams.height + statusBarHeight);
		}
		return result;
	}
	@Override
	public void onWindowFocusChanged (boolean hasFocus){
		// FullScreenThread counts as busy whenever the window lacks focus, such as when a dialog
		// or menu is over it.
		FullScreenThread.busy = !hasFocus;
	}

	static boolean bexit = false;
	public static void loadUrl(String url) {
		mWebView.loadUrl(url);
	}
	public static void showHtml(String html) {
		mWebView.showHtml(html);
	}

	@Override
	public boolean onKeyUp (int keyCode, KeyEvent event){
		boolean handled = false;
		// Key-ups for the volume keys are consumed whenever no sound is active, matching
		// onKeyDown, which scrolls the page for them.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			handled = !mWebView.isSoundActive();
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			handled = !mWebView.isSoundActive();
		if(!handled)
		 	handled = super.onKeyUp(keyCode, event);
		return  handled;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.canGoBack()){
				WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();
				// The entry before the current one decides the case; canGoBack makes sure that
				// index is at least 0.
				String backUrl = webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex() - 1).getUrl();
				String currentUrl = mWebView.getUrl();
				// From a blank or local file page, back goes to the exit confirmation instead of
				// the history.
				if(currentUrl.equals("about:blank") || currentUrl.indexOf("file://")==0){
					if(confirmExit())
						return true;
				}else if(backUrl.equals("about:blank")){
					mWebView.loadArchive("SavedArchive");
					return true;
				}else if(backUrl.equals("data:text/html,")){
					if(confirmExit())
						return true;
				}else{
					// Otherwise a normal step back, and the URL field is emptied.
					mWebView.goBack302();
					txtUrl.setText("");
					return true;
				}
			}else if(confirmExit())
				return true;
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (!mWebView.isSoundActive()){
				mWebView.scrollDown();
				return true;
			}
		}else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (!mWebView.isSoundActive()){
				mWebView.scrollUp();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	int confirmExit = 0;
	/**
	 * Counts back presses at the root. The first shows a toast and starts ConfirmExitThrd, which
	 * sets the count to 0 after 3000 ms; a second press within that time reaches 2, sends the task
	 * to the back and points the intent at the home page for the next resume.
	 */
	private boolean confirmExit(){
		boolean result = true;
		confirmExit++;
		if(confirmExit>=2) {
			mWebView.beforeExitDo();
			confirmExit = 2; //prevent further overflow.
			setIntent(new Intent().setData(Uri.parse(pageUrl)));
			bclearHistory=true;
			moveTaskToBack(true);
		} else if(bAsChild)
			result = false;
		else{
			Toast.makeText(this, "再按一次返回键回到桌面", Toast.LENGTH_SHORT).show();
			new ConfirmExitThrd().start();
		}
		return result;
	}
	public class ConfirmExitThrd extends Thread{
		/**
		 * Resets the count only if the three-second sleep is not interrupted.
		 */
		public void run(){
			try{
				sleep(3000);
				confirmExit = 0;
			}catch (InterruptedException e){e.printStackTrace();};
		}
	}
    public static boolean startMe(Context context, String url) {
        return startMe(context, url, false);
    }

	public static boolean startMe(Context context, String url, boolean aschild){
		KaUtil.context = context;
		// onCreate reads these as the "url" and "aschild" extras; the flag is passed as "true" or
		// "false".
		return KaUtil.startActivity(WebBrowserFullscreenActivity.class, "url,aschild", url+","+Boolean.toString(aschild));
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent lets onResume, which runs after this, load the new URL.
		setIntent(intent);
	}
    @Override
    public void onPause() {
        super.onPause();
		try {
			mWebView.flashPause();
			if(!bclearHistory)
				setIntent(new Intent().setData(Uri.parse(mWebView.getUrl())));
		} catch (NullPointerException npe) {
		} catch (Exception e) {}
    }
    @Override
    public void onResume() {
        super.onResume();
		mWebView.flashResume();
		showToolbar();
		FullScreenThread.ckSleep = 3000;
		Intent intent = getIntent();
		// a URL that startMe hands on comes as the "url" extra
		Uri data = KaUtil.strAssigned(intent.getStringExtra("url")) ? Uri.parse(intent.getStringExtra("url")) : intent.getData();
		if (data != null) {
			// A URL already on screen is not reloaded; only the FullScreenThread flags are reset
			// and the thread is started if idle.
			if (!data.toString().equals(mWebView.getUrl())) {
				// The home page gets the archive-or-fetch choice from onCreate; any other address
				// is opened directly.
				if (data.toString().equals(pageUrl))
					if (timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)) {
						if(mWebView.loadArchive("SavedArchive"))
							;
						else{		//archive file broken?
							mWebView.loadUrl(pageUrl);
							bsaveArchive = true;
						}
					} else {
						mWebView.loadUrl(pageUrl);
						bsaveArchive=true;
					}
				else
					mWebView.openUrl(data.toString());
			}else{
				FullScreenThread.busy = false;
				FullScreenThread.ckSleep = 3000;
				if(!FullScreenThread.runing){
					new FullScreenThread().start();
				}
			}

		} else {
			// With neither an extra nor data, the home page is shown by the same archive-or-fetch
			// choice.
			if (timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)) {
				if(mWebView.loadArchive("SavedArchive"))
					;
				else{		//archive file broken?
					mWebView.loadUrl(pageUrl);
					bsaveArchive = true;
				}
			} else {
				mWebView.loadUrl(pageUrl);
				bsaveArchive=true;
			}
		}
    }

	@Override
	protected void onStop() {	//when this activity is hide by another one.
		super.onStop();
		TestinAgent.onStop(this);
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		// While the keyboard is open, the toolbar's height is set to 0 to free room, and
		// btnheightPx is restored when the keyboard closes.
		isKeyboardOpen = isShowing;
		if(isShowing){
			ViewGroup.LayoutParams toolBarParams = toolBar.getLayoutParams();
			toolBarParams.height = 0;
			toolBar.setLayoutParams(toolBarParams);
			if(txtUrl.isFocused())
				inputBar.setVisibility(View.VISIBLE);
		}else{
			ViewGroup.LayoutParams toolBarParams = toolBar.getLayoutParams();
			toolBarParams.height = btnheightPx;
			toolBar.setLayoutParams(toolBarParams);
			inputBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				if(item.getTitle()=="保存到手机"){
					new SaveImage().execute();
					handled = true;
				}
				return handled;
			}
		};
		// The menu entry is added only for long presses on an image or an image inside a link; the
		// image's address is stored for SaveImage.
		if(v instanceof WebView){
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if(result!=null){
				int type = result.getType();
				if(type== WebView.HitTestResult.IMAGE_TYPE||type== WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE){
					imgurl = result.getExtra();
					menu.setHeaderTitle("提示");
					menu.add(0,v.getId(),0,"保存到手机").setOnMenuItemClickListener(handler);
				}
			}
		}
	}

	private class SaveImage extends AsyncTask<String, Void, String>{
		@Override
		protected String doInBackground(String... params) {
			// Downloads imgurl into KaDownloadPic on external storage under the current time in
			// milliseconds plus the extension, for example "<millis>.png". Any exception gives a
			// failure message that includes its text.
			String result = "";
			try	 {
				String sdcard = Environment.getExternalStorageDirectory().toString();
				File file = new File(sdcard + "/KaDownloadPic");
				if (!file.exists())
					file.mkdirs();
				// The extension is taken from the last '.' of the path's last segment and includes
				// the dot. A segment with no '.' gives no extension.
				URL url = new URL(imgurl);
				String ext = KaUtil.extensionOf(url);
				file = new File(sdcard + "/KaDownloadPic/" + new Date().getTime() + ext);
				InputStream inputStream = null;
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				conn.setRequestMethod("GET");
				// The connect timeout is 20 seconds, and the copy runs in 4 KiB chunks until read
				// returns -1.
				conn.setConnectTimeout(20 * 1000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					inputStream = conn.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				inputStream.close();
				conn.disconnect();
				result = "图片已保存至：" + file.getAbsolutePath();
				KaUtil.refreshGallery(file.getAbsolutePath());
			}catch (Exception e){
				result = "保存失败！" + e.getLocalizedMessage();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so the result message, success or failure, is
			// shown there.
			KaUtil.MsgBox("提示", result);
		}
	}
}
