/*
 * Hosts a full-screen in-app browser: onCreate builds a vertical stack in code, with a URL bar, a
 * ProgressWebView, a bottom toolbar and a URL-fragment input bar, then loads the URL from the
 * launching intent or a home page that may come from a saved archive. Touches, flings, focus
 * changes and page completion set FullScreenThreadSt's static busy and ckSleep fields and start
 * that thread. mHandler runs numbered UI jobs on the main thread, and showToolbar undoes the
 * collapse that code 3 performs. Many views and settings are static so other classes can reach the
 * running instance, which means onCreate must run before loadUrl, showHtml or any handler message.
 * The back key either walks history or needs two presses to send the task to the background, and
 * the share menus send the page or a downloaded image through the WeChat SDK.
 */
package cn.melvazo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.melvazo.UI.DisplayUtil;
import cn.melvazo.http.ProgressWebView;
import cn.melvazo.simlibs.R;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.testin.agent.TestinAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class WebBrowserActivity extends Activity implements LinearLayoutThatDetectsSoftKeyboard.Listener {
	/**
	 * Points at the most recently created instance and is set first in onCreate; toasts and the
	 * inner threads reach the activity through it.
	 */
	public static WebBrowserActivity self;
	/**
	 * Created again on every onCreate, so the static loadUrl and showHtml helpers act on whichever
	 * instance was built last.
	 */
	public	static ProgressWebView	mWebView;
	public	static LinearLayout		urlBar;
	public	static LinearLayout		toolBar;
	public	LinearLayout		layout;
	private TimeChecker			timeChecker;
	/**
	 * Home page address; as intent data it also tells onResume to take the home-page path (archive
	 * or live load) instead of a plain openUrl.
	 */
	public	static String				pageUrl ="http://www.browser-home.example/zhangshangapp/?m=Redio&a=getPage&id=kabrowser";
	/**
	 * Base for the set of home addresses on which the back key asks to exit instead of going back
	 * in history.
	 */
	public	static String				pageHome ="http://www.browser-home.example";
	public	static String				urlTextHint = "输入网址或关键词搜索";	
	/**
	 * Raw display height in pixels, read in onCreate; the web view's height compared against it
	 * tells whether the bars are collapsed.
	 */
	public	static int			scnheight;
	public	int					scnwidth;
	/**
	 * Heights in dp; onCreate turns them into btnheightPx and urlheightPx, and every layout
	 * calculation uses the pixel values.
	 */
	public	static int			btnheight = 65;
	public	static int			urlheight = 36;
	public	static int			btnheightPx;
	public	static int			urlheightPx;
	/**
	 * Filled from KaUtil in onCreate, with 38 used whenever the lookup returns zero or less.
	 */
	public	static int			statusBarHeight = 0;
	public	EditText			txtUrl;
    LinearLayout.LayoutParams wvlineLayout;
    ViewGroup.LayoutParams mlp;
    public	ImageButton			btnBack;
    public	ImageButton			btnForward;
    public	ImageButton			btnClose;
    public	ImageButton			btnGo;
    public	ImageButton			btnShareUrl;
    public	ImageButton			btnRefresh;
    public	ImageButton			btnShare;
    public	ImageButton			btnExit;
    public	static LinearLayout		inputBar;
    public	TextView			btnwww;
    public	TextView			btncom;
    public	TextView			btncn;
    public	TextView			btnprev;
    public	TextView			btnnext;
    public	TextView			btnslash;
    public	TextView			btndot;
    public  static boolean		isKeyboardOpen = false;
    /**
     * Counts back presses toward exit: the first press sets it to 1 and ConfirmExitThrd clears it
     * after 3 seconds, so only a second press inside that window sends the task back.
     */
    int confirmExit = 0;
	
    /**
     * One-shot flags, so each tip is acted on at most once for each activity instance.
     */
    public boolean tipslowreadShow = false;
    public boolean tiptoolbarShow = false;    
    
    /**
     * Set by confirmExit; the next completed real page then clears history, and while it is set
     * onPause does not overwrite the intent that holds pageUrl.
     */
    private boolean bclearHistory = false;
    /**
     * Set whenever the home page is loaded live; the next document-complete event starts
     * SaveArchiveTrd and clears the flag.
     */
    private boolean bsaveArchive = false;
    /**
     * Parsed from the "aschild" extra; when true the first back press in confirmExit returns
     * false, so the press goes to default handling with no toast.
     */
    private boolean bAsChild = false;
    
    /**
     * Image address taken from the last long-press hit test; SaveImage and SaveImageWechat
     * download from it.
     */
    private String  imgurl = "";
    
  	/**
  	 * Built as a field, so it binds to the main thread's looper and every case runs on the UI
  	 * thread. arg1 selects the job: 1 loads the "url" string and 2 shows the "html" string (both
  	 * need a data Bundle), 3 collapses the bars, 4 marks the long-page tip, 5 saves the archive.
  	 */
  	public Handler mHandler = new Handler(){
  		public void handleMessage(Message msg) {
  			if(msg.arg1==1){
  				String url = msg.peekData().getString("url");
		        loadUrl(url);
			} else if(msg.arg1==2) {
				String html = msg.peekData().getString("html");
				showHtml(html);
			} else if(msg.arg1==3) {
				ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
				// The web view takes the whole screen minus the status bar; showToolbar checks for
				// exactly this value before it restores the bars.
				webViewParams.height = scnheight - statusBarHeight;
	 			mWebView.setLayoutParams(webViewParams);
	 			
	            ViewGroup.LayoutParams urlBarParams = urlBar.getLayoutParams();
	            // Content is pulled back by the removed bar height only when it is scrolled at
	            // least that far, so scrollY never goes below zero. For example, with a 72 px bar
	            // and a 38 px status bar, a page at scrollY 200 moves to 90, and a page at 50
	            // stays where it is.
	            if(mWebView.getScrollY()>=urlBarParams.height+statusBarHeight) {
	            	mWebView.scrollBy(0,-urlBarParams.height-statusBarHeight);
	            }
	            // The bar is set to height 0 rather than GONE, so it stays in the layout and
	            // showToolbar only needs to restore urlheightPx.
	            urlBarParams.height = 0;
	            urlBar.setLayoutParams(urlBarParams);
	
	            toolBar.setVisibility(View.GONE);
	            
	           	if(!tiptoolbarShow) {
	           		tiptoolbarShow = true;
	           		Toast.makeText(self, "↓快速下拉↓↓，显示工具栏……", Toast.LENGTH_SHORT).show();
	           	}				
			} else if(msg.arg1==4) {
				// Only the flag is set here; ShowTipTrd sends this code for long pages, and the
				// flag keeps that thread from being started again on later pages.
				if (!tipslowreadShow) {
				tipslowreadShow = true;
				}
			} else if(msg.arg1==5) {
				// The name must match the one loadArchive reads in onCreate, onResume and
				// onKeyDown.
				mWebView.saveArchive("SavedArchive");
			}
		}
  	};		
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView, which runs at the end of
        // onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 		
		self = this;
		// The activity is registered with the static helpers before any listener below can start
		// FullScreenThreadSt or call KaUtil.
		FullScreenThreadSt.wbfa = self;
		KaUtil.context = self;
		confirmExit = 0;
		bexit = false;
		
        this.setTheme(android.R.style.Theme_DeviceDefault);   
        
        // The SDK handle is created and registered here, before any share menu can call
        // api.sendReq.
        api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);  		 
		               
        mWebView =  new ProgressWebView(self, null);    
        // Page scripts reach JsObject's annotated methods under the name webviewInfo.
        mWebView.addJavascriptInterface(new JsObject(), "webviewInfo");
        mWebView.activity = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);		

		statusBarHeight = KaUtil.getStatusHeight(self);
		if(statusBarHeight<=0) statusBarHeight = 38;
		
        // This layout reports soft-keyboard changes to onSoftKeyboardShown through the listener
        // set on the next lines.
        layout = new LinearLayoutThatDetectsSoftKeyboard(this, null);

        LinearLayoutThatDetectsSoftKeyboard mainLayout = (LinearLayoutThatDetectsSoftKeyboard) layout;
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
		// Both dimensions are raw pixels from the default display, and all the bar arithmetic
		// below uses them.
		scnheight  = wm.getDefaultDisplay().getHeight();
		scnwidth  = wm.getDefaultDisplay().getWidth();
		
		btnheightPx = DisplayUtil.dip2px(self, btnheight);
		urlheightPx = DisplayUtil.dip2px(self, urlheight);

		// The web view gets whatever height the bars and status bar leave free. For example, 1920
		// - 130 - 72 - 38 gives 1680 px, and weight 1 lets it take up any slack.
		wvlineLayout =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scnheight - btnheightPx - urlheightPx - statusBarHeight);
		wvlineLayout.weight=1; 
		RelativeLayout.LayoutParams lineLayout =new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, btnheightPx);
    	lineLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    	LinearLayout.LayoutParams llUrlBar =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, urlheightPx);
    	
		// The order of addView calls sets the vertical stack: URL bar, web view, toolbar, then
		// input bar.
		layout.addView(urlBar, llUrlBar);

		btnClose = new ImageButton(self);
		btnClose.setPadding(0, 0, 0, 0);
		btnClose.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// Setting bexit before finish stops a pending ShowTipTrd from posting to this
				// instance.
				bexit = true;
				WebBrowserActivity.this.finish();				
			}
		});		
		urlBar.addView(btnClose, new LinearLayout.LayoutParams(urlheightPx, urlheightPx, 0));
		
		txtUrl = new EditText(self);
		txtUrl.setBackgroundColor(Color.parseColor("#333333"));
		txtUrl.setTextColor(Color.LTGRAY);
		txtUrl.setHint(urlTextHint);
		txtUrl.setPadding(5, 0, 0, 0);
		txtUrl.setSelectAllOnFocus(true);
		txtUrl.setSingleLine(true);
		txtUrl.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean handled = false;
				// Only Enter is consumed: it opens the typed text and hides the keyboard, and
				// every other key goes on to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					handled = true;
					mWebView.openUrl(txtUrl.getText().toString());
					mWebView.closeKeyboard(self);
				}
				return handled;
			}
		});		
		txtUrl.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// While the field has focus, FullScreenThreadSt.busy stays true and the fragment
				// bar is shown; losing focus only restores the colours and hides the bar.
				if(hasFocus) {
					txtUrl.setBackgroundColor(Color.WHITE);
					txtUrl.setTextColor(Color.BLACK);
					FullScreenThreadSt.busy = true;
					inputBar.setVisibility(View.VISIBLE);
					txtUrl.setCursorVisible(true);
				
				} else {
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
		
		urlBar.addView(txtUrl, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, urlheightPx,3));
		txtUrl.setCursorVisible(true);     
		
		btnGo = new ImageButton(self);
		btnGo.setPadding(0, 0, 0, 0);
		btnGo.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
				// When the field is being edited the button opens the typed text; otherwise it
				// reloads the current page.
				if(txtUrl.isFocused()) {
					mWebView.openUrl(txtUrl.getText().toString());
				} else {
					mWebView.reload();
				}
				mWebView.closeKeyboard(self);	
				// In this file, user actions set ckSleep to 3000 and a touch release sets it to
				// 5000.
				FullScreenThreadSt.ckSleep = 3000;
			}
		});
		urlBar.addView(btnGo, new LinearLayout.LayoutParams(urlheightPx, urlheightPx, 0));
		
		btnShareUrl = new ImageButton(self);
		btnShareUrl.setPadding(0, 0, 0, 0);
		btnShareUrl.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View arg0) {
			showPopup(btnShareUrl);
			}
		});		

		urlBar.addView(btnShareUrl, new LinearLayout.LayoutParams(urlheightPx, urlheightPx, 0));
		 
		layout.addView(mWebView,wvlineLayout);
		layout.addView(toolBar,lineLayout);
		
		// The toolbar starts hidden, and onSoftKeyboardShown changes only its height.
		toolBar.setVisibility(View.GONE);
		toolBar.setBackgroundColor(Color.parseColor("#222222"));
		
		btnBack = new ImageButton(self);
		btnForward = new ImageButton(self);
		btnRefresh = new ImageButton(self);
		btnShare = new ImageButton(self);
		btnExit = new ImageButton(self);
        
        btnClose.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "close32.png"));
        btnGo.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "search.png"));
        btnShareUrl.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "menu32.png"));
        
        btnBack.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "left_64.png"));
        btnForward.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "right_64.png"));
        btnRefresh.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "refresh_64.png"));
        btnShare.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "share_64.png"));
        btnExit.setImageBitmap(KaUtil.getImageFromAssetsFile(self, "exit_64.png"));
        
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWebView.goBack302();
				FullScreenThreadSt.ckSleep = 3000;
			}	        	
        });
        
        btnForward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWebView.goForward();
				FullScreenThreadSt.ckSleep = 3000;
			}	        	
        });		

        btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWebView.reload();
				FullScreenThreadSt.ckSleep = 3000;
			}	        	
        });		
        
        btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mWebView.sharePage();
				FullScreenThreadSt.ckSleep = 3000;
			}	        	
        });		        
        
        btnExit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				bexit = true;
				WebBrowserActivity.this.finish();
			}	        	
        });	  
        
		// Each toolbar button has weight 1 and width WRAP_CONTENT, so the five share the bar's
		// width equally.
		LinearLayout.LayoutParams llbtn = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				btnheightPx, 1);
 
		toolBar.addView(btnExit, llbtn);
		toolBar.addView(btnRefresh, llbtn);
		toolBar.addView(btnShare, llbtn);
		toolBar.addView(btnBack, llbtn);
		toolBar.addView(btnForward, llbtn);

		layout.addView(inputBar, llUrlBar);
		inputBar.setBackgroundColor(Color.LTGRAY);
		// Appends the tapped button's trimmed text and moves the cursor to the end. For example,
		// "example" followed by ".com" gives "example.com" with the cursor at 11.
		View.OnClickListener inputOnClick = new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				txtUrl.setText(txtUrl.getText().toString() + ((TextView)v).getText().toString().trim());
				txtUrl.setSelection(txtUrl.getText().toString().length());
				txtUrl.setCursorVisible(true); 
			}
		};
		
		btnwww = new Button(self);    
		btnwww.setText("www.");  
		btncom = new Button(self);    
		btncom.setText(".com"); 
		btncn = new Button(self);    
		btncn.setText(".cn");
		btnslash = new Button(self);    
		btnslash.setText("/"); 
		btndot = new Button(self);    
		btndot.setText("."); 
		
		btnprev = new Button(self);    
		btnprev.setText(" ← ");
		btnnext = new Button(self);    
		btnnext.setText(" → "); 
		
		btnwww.setTextColor(Color.BLACK);    
		btnwww.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);
		btnwww.setPadding(0, 0, 0, 0);

		btncom.setTextColor(Color.BLACK);    
		btncom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);
		btncom.setPadding(0, 0, 0, 0);
		
		btncn.setTextColor(Color.BLACK);    
		btncn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);
		btncn.setPadding(0, 0, 0, 0);
		
		btnslash.setTextColor(Color.BLACK);    
		btnslash.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);
		btnslash.setPadding(0, 0, 0, 0);
		
		btndot.setTextColor(Color.BLACK);    
		btndot.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);
		btndot.setPadding(0, 0, 0, 0);
		
		btnprev.setTextColor(Color.BLACK);    
		btnprev.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);

		btnnext.setTextColor(Color.BLACK);    
		btnnext.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23f);

		btnwww.setOnClickListener(inputOnClick); 
		btncom.setOnClickListener(inputOnClick);
		btncn.setOnClickListener(inputOnClick);
		btnslash.setOnClickListener(inputOnClick);
		btndot.setOnClickListener(inputOnClick);
				
		btnprev.setOnClickListener(new View.OnClickListener(){ 
			@Override
			public void onClick(View v) {
				// move the cursor one position to the left
				CharSequence text = txtUrl.getText();
                if (text instanceof Spannable) { 
                    Spannable spanText = (Spannable) text;
                    // Moves the selection one place left of its current start, using the Spannable
                    // form that EditText text takes.
                    Selection.setSelection(spanText, txtUrl.getSelectionStart()-1);
                } 
			}
		});
		
		btnnext.setOnClickListener(inputOnClick);
		
		LinearLayout.LayoutParams llbtninput = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				urlheightPx, 1);
		// Only these five fragment buttons are placed on the input bar.
		inputBar.addView(btnwww, llbtninput); 
		inputBar.addView(btnslash, llbtninput);
		inputBar.addView(btndot, llbtninput);
		inputBar.addView(btncom, llbtninput);
		inputBar.addView(btncn, llbtninput);
	
		inputBar.setVisibility(View.GONE);
		// The content view is set only after every child view and listener is built.
		setContentView(layout); 
				
		mWebView.setOnTouchListener(new View.OnTouchListener(){  
			private GestureDetector	gestureDetector = new GestureDetector(new UtilGestureDetector()); 	

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// The detector sees every event, but onTouch returns its result; because onDown
				// returns false, the web view still handles its own scrolling.
				boolean result = gestureDetector.onTouchEvent(arg1);
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
		            ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
		            // When a finger lifts and the bars are showing (height below full screen), the
		            // full-screen timer restarts with a 5-second delay; a new thread starts only
		            // if none is running.
		            if(webViewParams.height<scnheight){
	 					FullScreenThreadSt.busy = false;
	 					FullScreenThreadSt.ckSleep = 5000;
	 					if(!FullScreenThreadSt.runing) {
	 						new FullScreenThreadSt().start();
	 					}
		            }
	            } else if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
	            	// A finger on the screen marks the thread busy, so the bars are not collapsed
	            	// in the middle of a gesture.
	            	FullScreenThreadSt.busy = true;
	            }				
				return result;
			}
			class UtilGestureDetector extends GestureDetector.SimpleOnGestureListener {
				/**
				 * 用户轻触触摸屏，由1个MotionEvent ACTION_DOWN触发
				 */
				 @Override
				public boolean onDown(MotionEvent e) {
					return false;
				}
				/**
				 * 用户按下触摸屏、快速移动后松开由1个MotionEvent ACTION_DOWN, 多个ACTION_MOVE, 1个ACTION_UP触发
				 * e1：第1个ACTION_DOWN MotionEvent e2：最后一个ACTION_MOVE MotionEvent velocityX：X轴上的移动速度，像素/秒
				 * velocityY：Y轴上的移动速度，像素/秒
				 */
				 @Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					 // A downward fling restores the bars when it is fast (over 300 px/s) or
					 // starts near the top. For example, with a 72 px bar and a 38 px status bar,
					 // a slow pull at scrollY 80 is enough because 80 ≤ 110.
					 if((e2.getY() > e1.getY() && velocityY > 300) || (e2.getY() > e1.getY() && mWebView.getScrollY()<=urlheightPx+statusBarHeight)){
						 return showToolbar();
					 }
					 
					return false; 
				}
				 @Override
				public void onLongPress(MotionEvent e) {
				}
				 @Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}
				 @Override
				public void onShowPress(MotionEvent e) { 
				}
				 @Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
			}
			
		});
		// Registering the context menu lets a long-press on an image reach onCreateContextMenu.
		registerForContextMenu(mWebView);

		mWebView.setOnDocumentComplete(new ProgressWebView.OnDocumentComplete() {
			@Override
			public void onDocComplete() {
				// Every finished page restarts the full-screen timer and, until the long-page tip
				// has been flagged, starts ShowTipTrd.
				FullScreenThreadSt.busy = false;
				FullScreenThreadSt.ckSleep = 3000;
				if(!FullScreenThreadSt.runing) {
					new FullScreenThreadSt().start();
				}
				if (!tipslowreadShow)
				{
					new ShowTipTrd().start();			
				}
				
				// History is cleared only once a real page finishes, not the empty data URL, so
				// the flag set by confirmExit waits for the next real page.
				if(bclearHistory && !(mWebView.getUrl().equals("data:text/html,"))) {
					mWebView.clearHistory();
					bclearHistory = false;
				}		
				if(bsaveArchive) {
					bsaveArchive = false;
					new SaveArchiveTrd().start();
				}
				
				// The share fields follow the page that finished last, so later shares send its
				// address and its title with the tag suffixes appended.
				wechatUrl = mWebView.cUrl; 
				wechatTitle = mWebView.cTitle + wechatTitleTag;
				wechatDescription = mWebView.cTitle + wechatDescriptionTag;
				txtUrl.setHint(mWebView.cTitle);
			}

			// Waits one second for the content to be measured, then sends code 4 when the content
			// is more than three times the view height. For example, a 1000 px view with 3500 px
			// of content qualifies. bexit is checked before and after the wait.
			class ShowTipTrd extends Thread {
				public void run() {
					if(!bexit) {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
						if( mWebView.cContentHeight > mWebView.cMeasuredHeight*3 && !bexit)
						{
							Message msg = new Message();
							msg.arg1 = 4;
							mHandler.sendMessage(msg);
						}
					}
				}
			}      
			
			// Polls the progress bar every 300 ms until it is GONE, then waits 700 ms more before
			// asking the UI thread for code 5. An interrupt skips the remaining waits but the
			// message is still sent.
			class SaveArchiveTrd extends Thread {
				public void run() {
					try {
						sleep(300);
						while(mWebView.progressbar.getVisibility()!=View.GONE) {
							sleep(300);
						}
						sleep(700);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					Message msg = new Message();
					msg.arg1 = 5;
					mHandler.sendMessage(msg);
				}
			}
		});		
				
		timeChecker = new TimeChecker(self);
		
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String aschild = intent.getStringExtra("aschild");
		
		// parseBoolean gives false for null, so a missing extra means the activity is not a child.
		bAsChild = Boolean.parseBoolean(aschild);
		
		Uri data = intent.getData();
		// Sources are tried in order: the "url" extra, then the intent data, then the home page.
		if (KaUtil.strAssigned(url)) {
			mWebView.openUrl(url);
		} else if(data!=null){
			mWebView.openUrl(data.toString());
		} else {
			setIntent(new Intent().setData(Uri.parse(pageUrl)));	// so the first onResume finds it showing
			// When the check returns false, the page loads live and is archived once it completes;
			// otherwise the saved archive is tried first, and a live load with archiving is the
			// fallback.
			if (!timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive = true;
			} else if(!mWebView.loadArchive("SavedArchive")) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive = true;
			}
		}
	}
	
	/**
	 * Restores the bars only when the web view is at exactly the full-screen height that code 3
	 * sets, and returns false otherwise so onFling reports the gesture as unhandled. busy is set
	 * in both cases.
	 */
	private boolean showToolbar()
	{
		boolean ret = true;
		FullScreenThreadSt.busy = true;
		ViewGroup.LayoutParams webViewParams = mWebView.getLayoutParams();
		if (webViewParams.height == scnheight - statusBarHeight) {
			 self.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 // The reverse of the collapse: for example, 1920 - 130 - 72 - 38 gives 1680 px, and
			 // the content is scrolled down by bar plus status height so the same text stays on
			 // screen.
			 webViewParams.height = scnheight - btnheightPx - urlheightPx - statusBarHeight;
			 mWebView.setLayoutParams(webViewParams);
		
			 ViewGroup.LayoutParams urlBarParams = urlBar.getLayoutParams();
			 urlBarParams.height = urlheightPx;
			 urlBar.setLayoutParams(urlBarParams);
		
			 mWebView.scrollBy(0,urlBarParams.height+statusBarHeight);
		} else {
			ret = false;
		}
		
		return ret;
	}
	
	@Override
   public void onWindowFocusChanged(boolean hasFocus)
   {
      // The full-screen thread is held busy whenever the window loses focus, for example while a
      // popup or dialog is showing.
      FullScreenThreadSt.busy = !hasFocus;    
   }
	
	public	static boolean startMe(Context ctx, String url) {
		return startMe(ctx,url, false);
	}
	
	public	static boolean startMe(Context ctx, String url, boolean aschild) {
		KaUtil.context = ctx;
		return KaUtil.startActivity(WebBrowserActivity.class,"url,aschild",url+","+Boolean.toString(aschild));
	}
	
	@Override
	protected	void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	    // The new intent replaces the old one, so the onResume that follows reads its "url" extra
	    // or data.
	    setIntent(intent);
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Stores the current page as intent data, so the next onResume finds it equal to the
			// loaded URL and does not reload. Any exception, for example when getUrl gives null,
			// leaves the intent as it was.
			mWebView.flashPause();
			if(!bclearHistory)
				setIntent(new Intent().setData(Uri.parse(mWebView.getUrl())));
		} catch(NullPointerException e){
    	} catch (Exception e) {
    	}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mWebView.flashResume();
		// Each resume brings the bars back if the activity was left in full screen.
		showToolbar();
	
		FullScreenThreadSt.ckSleep = 3000;   
		Intent intent = getIntent();
		// a URL that startMe hands on comes as the "url" extra
		Uri data = KaUtil.strAssigned(intent.getStringExtra("url")) ? Uri.parse(intent.getStringExtra("url")) : intent.getData();
		
		if(data!=null){
			// When the page asked for is already loaded, nothing reloads and only the full-screen
			// timer restarts; pageUrl takes the archive or live path, and any other address goes
			// through openUrl.
			if(!data.toString().equals(mWebView.getUrl())){
				if(data.toString().equals(pageUrl)){
					if (!timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)) {
						mWebView.loadUrl(pageUrl);
						bsaveArchive = true;
					} else if(!mWebView.loadArchive("SavedArchive")) {
						mWebView.loadUrl(pageUrl);
						bsaveArchive = true;
					}
				} else {
					mWebView.openUrl(data.toString());
				}
			} else {
				FullScreenThreadSt.busy = false;
				FullScreenThreadSt.ckSleep = 3000;
				if(!FullScreenThreadSt.runing) {
					new FullScreenThreadSt().start();
				}
			} 
		} else {
			if (!timeChecker.check("homePageBuff", DateUtils.WEEK_IN_MILLIS)) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive = true;
			} else if(!mWebView.loadArchive("SavedArchive")) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive = true;
			}
		}
	}
	
   /**
    * Both helpers act on the static web view, so they require onCreate to have run; mHandler codes
    * 1 and 2 call them on the UI thread.
    */
   public static void loadUrl(String url){
		mWebView.loadUrl(url);
    }
    
	public static void showHtml(String html){
		mWebView.showHtml(html);
	}  
	
	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed unless sound is playing, matching onKeyDown, which uses them to
        // scroll instead of changing the volume.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if(mWebView.isSoundActive()) 
                    return super.onKeyUp(keyCode, event);
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:  
                if(mWebView.isSoundActive()) 
                    return super.onKeyUp(keyCode, event);
                break;
            default:
                return super.onKeyUp(keyCode, event);
        }
        return true;
    }	
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) { // 表示按返回键
			// The back target is the history entry just before the current index; canGoBack above
			// makes sure that entry exists.
			WebBackForwardList  webBackForwardList = mWebView.copyBackForwardList();  
			String backUrl =  webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()-1).getUrl();
			String currentUrl = mWebView.getUrl();			

			// On blank, local-file or home pages the back key asks to exit instead of going back.
			// The home-page variants are compared in lower case against pageHome plus an index
			// file or a slash.
			if(currentUrl.equals("about:blank")
			|| currentUrl.indexOf("file://")==0
			|| currentUrl.equals(pageHome)
			|| currentUrl.toLowerCase().equals(pageHome + "/index.aspx")
			|| currentUrl.toLowerCase().equals(pageHome + "/index.php")
			|| currentUrl.toLowerCase().equals(pageHome + "/index.jsp")
			|| currentUrl.toLowerCase().equals(pageHome + "/index.asp")
			|| currentUrl.toLowerCase().equals(pageHome + "/")
			|| currentUrl.toLowerCase().equals(pageHome + "/index.htm")
			|| currentUrl.toLowerCase().equals(pageHome + "/index.html")
			) {
				// When confirmExit returns false, the press goes to the default back handling
				// below.
				if(confirmExit()) return true;
			} else if(backUrl.equals("about:blank")) {
				// Going back to about:blank would show an empty page, so the archived home page is
				// shown instead.
				mWebView.loadArchive("SavedArchive");
				return true;
			} else if(backUrl.equals("data:text/html,")) {
				if(confirmExit()) return true;
			} else {
	    		mWebView.goBack302();
	    		// The field is cleared so the hint, which the next document-complete event sets to
	    		// the page title, shows through.
	    		txtUrl.setText("");
				return true;
			}
		} else if(keyCode == KeyEvent.KEYCODE_BACK) {
			if(confirmExit()) return true;
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if(!mWebView.isSoundActive()) {
			    mWebView.scrollDown();
                return true;
            } 
		} else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if(!mWebView.isSoundActive()) {
                mWebView.scrollUp();
                return true;
            }  	
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The first press sets the count to 1, shows the toast and starts a 3-second reset. A second
	 * press inside that window caps the count at 2, queues the home page and a history clear, and
	 * moves the task back without finishing the activity.
	 */
	private boolean confirmExit() {
		confirmExit++;
		if (confirmExit >= 2) {
			confirmExit = 2;
			setIntent(new Intent().setData(Uri.parse(pageUrl)));
			bclearHistory = true;
			moveTaskToBack(true);
		} else {
			if (bAsChild) return false;   
			Toast.makeText(this, "再按一次返回键回到桌面", Toast.LENGTH_SHORT).show();
			new ConfirmExitThrd().start();
		}
		return true;
	}
	/**
	 * Set by the close and exit buttons and reset in onCreate; ShowTipTrd checks it so no message
	 * is posted after an exit was requested.
	 */
	static boolean	bexit = false;
	
	/**
	 * Reopens the exit window: after 3 seconds the next back press counts as a first press again.
	 */
	public class ConfirmExitThrd extends Thread {
		public void run() {
			try {
				sleep(3000);
				confirmExit = 0;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		TestinAgent.onStop(this);
	}

	public void onSoftKeyboardShown(boolean isShowing) {
		isKeyboardOpen = isShowing;
		    // While the keyboard is up, the toolbar is set to height 0 so it takes no space, and
		    // the fragment bar appears only when the URL field is focused. When the keyboard goes,
		    // both are restored.
		    if(isShowing){
		    	ViewGroup.LayoutParams toolBarParams = toolBar.getLayoutParams();
		        toolBarParams.height = 0;
		        toolBar.setLayoutParams(toolBarParams);  
		           if(txtUrl.isFocused()) {
		        	   inputBar.setVisibility(View.VISIBLE);
		           }
		    } else {
		    	ViewGroup.LayoutParams toolBarParams = toolBar.getLayoutParams();
		          toolBarParams.height = btnheightPx;
		    	  toolBar.setLayoutParams(toolBarParams);  
		          inputBar.setVisibility(View.GONE);
		    }
	}
	
    public class JsObject {
        @JavascriptInterface
        public String toString() { return "injectedObject"; }
        @JavascriptInterface
        public String webViewName() { return "AdWebActivity"; }
    }	
    
	public void showPopup(View v) {
		// Items 1 to 3 use the same ids as the options menu: share the page to the WeChat
		// timeline, to a WeChat chat, or through sharePage.
		PopupMenu popup = new PopupMenu(this, v);
		setIconEnable(popup.getMenu(),true);
		popup.getMenu().add(0,1, 1,"分享到微信朋友圈").setIcon(R.drawable.wechat);
		popup.getMenu().add(0,2, 2,"分享给微信好友或群").setIcon(R.drawable.friends);
		popup.getMenu().add(0,3, 3,"分享到更多应用…").setIcon(R.drawable.favor);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();   
				if (id == 1) { 
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = wechatUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = wechatTitle;
					msg.description = wechatDescription;
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), wechatBmpId);
					msg.thumbData = Util.bmpToByteArray(thumb, true);   
				
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					// The transaction tag is "webpage" followed by the current millisecond count,
					// so each request gets its own tag.
					req.transaction = buildTransaction("webpage");
					req.message = msg; 
					req.scene = SendMessageToWX.Req.WXSceneTimeline;
					api.sendReq(req); 
				} else if (id == 2) { 
					WXWebpageObject webpage = new WXWebpageObject();
					webpage.webpageUrl = wechatUrl;
					WXMediaMessage msg = new WXMediaMessage(webpage);
					msg.title = wechatTitle;
					msg.description = wechatDescription;
					Bitmap thumb = BitmapFactory.decodeResource(getResources(), wechatBmpId);
					msg.thumbData = Util.bmpToByteArray(thumb, true);   
				
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req); 
				} else if (id == 3) {
					mWebView.sharePage();
					FullScreenThreadSt.ckSleep = 3000;
				}
				return true;
			}
		});

		popup.show();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		setIconEnable(menu, true);
		menu.add(0,1, 1,"分享到微信朋友圈");
		menu.add(0,2, 2,"分享给微信好友或群");
		menu.add(0,3, 3,"分享到更多应用…");
        return super.onCreateOptionsMenu(menu);
	}
	private  void setIconEnable(Menu menu, boolean enable) {
		try {
			// Uses reflection on the framework's internal menu class to show item icons; if that
			// fails the exception is printed and the menu shows without icons.
			Class<?> clazz = Class.forName("com.android.internal.view.menu.MenuBuilder");
			Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
			m.setAccessible(true);
			m.invoke(menu, enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { 
		int id = item.getItemId();   
		boolean handled = false;
		if (id == 1) { 
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = wechatUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = wechatTitle;
			msg.description = wechatDescription;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), wechatBmpId);
	        msg.thumbData = Util.bmpToByteArray(thumb, true);   
		
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req); 
			handled = true;
		} else if (id == 2) { 
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = wechatUrl;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = wechatTitle;
			msg.description = wechatDescription;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(), wechatBmpId);
	        msg.thumbData = Util.bmpToByteArray(thumb, true);   
		
	        SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("webpage");
			req.message = msg;
			req.scene = SendMessageToWX.Req.WXSceneSession;
			api.sendReq(req); 
			handled = true; 
		} else if (id == 3) {
			mWebView.sharePage();
			FullScreenThreadSt.ckSleep = 3000;
			handled = true;
		}
        // Ids other than 1 to 3 go to the default handling.
        return handled || super.onOptionsItemSelected(item);
	} 
	
	private String buildTransaction(final String type) {
		// A null type gives just the millisecond count, and any other type gets the count
		// appended.
		return (type == null)? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}	
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// One listener serves all three image items and chooses its action by item title; the two
		// share items set wechatShareTimeLine before the download starts.
		MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener(){
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean handled = false;
				if (item.getTitle() == "保存到手机") {
					new SaveImage().execute();
					handled = true;
				} else if (item.getTitle() == "分享图片到朋友圈") {
					wechatShareTimeLine = true;
					new SaveImageWechat().execute();
					handled = true;
				} else if (item.getTitle() == "分享图片给好友或群") {
					wechatShareTimeLine = false;
					new SaveImageWechat().execute();
					handled = true;
				}
				return handled;
			}
		};
		
		if (v instanceof WebView) {
			WebView.HitTestResult result = ((WebView) v).getHitTestResult();
			if (null == result)
				return;
			int type = result.getType();

			// 如果是图片类型或者是带有图片链接的类型
			if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
				// Image and image-link hits store the address for the download tasks and build the
				// menu; any other hit gets no added items.
				imgurl = result.getExtra();
				menu.setHeaderTitle("提示");
				setIconEnable(menu, true);
				menu.add(0, v.getId(), 0, "保存到手机").setOnMenuItemClickListener(handler).setIcon(R.drawable.favor);
				menu.add(0, v.getId(), 0, "分享图片到朋友圈").setOnMenuItemClickListener(handler).setIcon(R.drawable.wechat);
				menu.add(0, v.getId(), 0, "分享图片给好友或群").setOnMenuItemClickListener(handler).setIcon(R.drawable.friends);
				return;
			}
		}
	}
	
    
	/**
	 * Passed to createWXAPI and registerApp in onCreate.
	 */
	public	static String APP_ID = "YOUR_WECHAT_APP_ID";
	public	IWXAPI api;
	/**
	 * Holds the 100×100 thumbnail that SaveImageWechat makes from the downloaded image before it
	 * shares.
	 */
	public	static Bitmap	wechatShareBmp;
	public	static String	wechatTitle = "我靠，就这样分享出去了！";
	public	static String	wechatTitleTag = "<(￣︶￣)>我靠，就这样分享出去了！--样例APP";
	public	static String	wechatDescription = "好牛逼的应用，看起来好屌的APP!";
	public	static String	wechatDescriptionTag = "ヽ(ˋДˊ)ノ好牛逼的应用，看起来好屌的APP!";
	public	static String	wechatUrl = "http://www.browser-home.example";
	public	static String	wechatPicPath = "wechat.png";
	public	static String	wechatPicFile = "wechat.png";
	/**
	 * Chooses timeline (true) or chat (false) for the next image share; the context-menu handler
	 * sets it.
	 */
	public	static boolean	wechatShareTimeLine = true;
	/**
	 * Resource id that the page-share paths decode for the thumbnail; shareUrlToWechat uses it
	 * only when savebmp is false.
	 */
	public	static int		wechatBmpId = 0;
	
	/**
	 * Downloads the long-pressed image to a fixed file in KaDownloadPic, deleting the copy from
	 * the last share first, records the path in wechatPicPath and refreshes the gallery. Any
	 * exception turns into a failure message that includes the exception text.
	 */
	private class SaveImageWechat extends AsyncTask <String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "fail";
			try {
				String sdcard = Environment.getExternalStorageDirectory().toString();
				File file = new File(sdcard + "/KaDownloadPic");
				
				if (!file.exists())
					file.mkdirs();
				file = new File(sdcard + "/KaDownloadPic/" + wechatPicFile);
				if(file.exists()) { 
					Log.i("PATH", file.getAbsolutePath());
					file.delete();
				}
				
				InputStream inputStream = null; 
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// The connect timeout is 20 seconds, and a stream is opened only for an HTTP 200
				// reply.
				conn.setConnectTimeout(20 * 1000); 
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream(); 
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				
				FileOutputStream outStream = new FileOutputStream(file); 
				while ((len = inputStream.read(buffer)) != -1) { 
					outStream.write(buffer, 0, len); 
				} 
				
				outStream.close();
				inputStream.close();
				conn.disconnect();
				result = "图片已保存";
				wechatPicPath = file.getAbsolutePath();
				KaUtil.refreshGallery(file.getAbsolutePath());
			} catch (Exception e) {
				result = "保存失败！" + e.getLocalizedMessage();
			} 
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// On success the saved file is shrunk to a 100×100 thumbnail and the page is shared to
			// the scene chosen in the context menu; any other result is shown in a message box.
			if(result=="图片已保存"){
				wechatShareBmp = KaUtil.getSmallBitmap(wechatPicPath, 100, 100);
				shareUrlToWechat(wechatShareTimeLine, true);
			} else KaUtil.MsgBox("提示", result);
		} 
	}

	
	/**
	 * Sends the current page link, title and description; savebmp chooses the downloaded thumbnail
	 * over the resource image, and sendToTimeLine chooses timeline over chat.
	 */
	void shareUrlToWechat(boolean sendToTimeLine,boolean savebmp) {
		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = wechatUrl;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = wechatTitle;
		msg.description = wechatDescription;
		Bitmap thumb = (savebmp)?wechatShareBmp:BitmapFactory.decodeResource(getResources(), wechatBmpId);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		req.scene = (sendToTimeLine)? SendMessageToWX.Req.WXSceneTimeline :SendMessageToWX.Req.WXSceneSession;
		
		api.sendReq(req);
	}
	
	/**
	 * Saves the long-pressed image under a new name each time: the current millisecond count
	 * followed by whatever KaUtil.extensionOf returns for the address, so earlier saves are never
	 * overwritten.
	 */
	private class SaveImage extends AsyncTask <String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "fail";
			try {
				String sdcard = Environment.getExternalStorageDirectory().toString();
				File file = new File(sdcard + "/KaDownloadPic");
				
				if (!file.exists())
					file.mkdirs();
				URL url = new URL(imgurl);
				String ext = KaUtil.extensionOf(url);
				file = new File(sdcard + "/KaDownloadPic/" + new Date().getTime() + ext);
				
				InputStream inputStream = null; 
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20 * 1000); 
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream(); 
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				
				FileOutputStream outStream = new FileOutputStream(file); 
				while ((len = inputStream.read(buffer)) != -1) { 
					outStream.write(buffer, 0, len); 
				} 
				
				outStream.close();
				inputStream.close();
				conn.disconnect();
				// The success text carries the full saved path, and onPostExecute shows it on the
				// UI thread.
				result = "图片已保存至：" + file.getAbsolutePath();
				KaUtil.refreshGallery(file.getAbsolutePath());
			} catch (Exception e) {
				result = "保存失败！" + e.getLocalizedMessage();
			} 
			
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			KaUtil.MsgBox("提示", result); 
		}
	}	
}
