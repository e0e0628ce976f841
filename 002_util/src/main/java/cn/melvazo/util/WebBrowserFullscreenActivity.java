/*
 * Runs a full-screen web browser: a URL bar on top, a ProgressWebView in the middle and a
 * five-button toolbar at the bottom, plus a helper bar for typing URLs that shows while the URL
 * field has focus. The bars collapse when mHandler gets message code 3. A fast downward fling
 * calls showToolbar to bring them back. Several static FullScreenThread flags are shared across
 * the class: busy, ckSleep and runing. Touches, focus changes and finished pages set these flags,
 * and a new FullScreenThread is started when none is running. The intent names the page to show,
 * and onCreate, onPause and onResume rewrite or read it so a resumed screen either keeps its page
 * or loads the home page. The Back key walks the history and needs two presses to send the task
 * back, the volume keys page through content, and a long press on an image offers to save it.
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

public class WebBrowserFullscreenActivity extends Activity implements LinearLayoutThatDetectsSoftKeyboard.Listener {

	/**
	 * Static reference to the latest created instance, set first in onCreate. Listeners, mHandler
	 * and the helper threads use it as their Context.
	 */
	public static WebBrowserFullscreenActivity self;
	/**
	 * Set true by the exit button so a pending ShowTipTrd returns without posting its tip. It is
	 * static, so onCreate resets it to false.
	 */
	static boolean bexit=false;
	/**
	 * Home page. It is loaded when no other URL is requested, archived under "SavedArchive", and
	 * written into the intent on exit so a later resume returns to it.
	 */
	public static String pageUrl="http://www.melvazo.cn/zhangshangapp/?m=Redio&a=getPage&id=kabrowser";
	
	/**
	 * Static and replaced on every onCreate; the static loadUrl and showHtml helpers act on
	 * whichever instance is current.
	 */
	public static ProgressWebView mWebView;
	/**
	 * Screen height and the pixel heights of the toolbar and URL bar, all set in onCreate. The web
	 * view is exactly scnheight tall only while the bars are hidden, and showToolbar and the touch
	 * listener test that.
	 */
	public static int scnheight,btnheightPx,urlheightPx;
	/**
	 * Both heights are in dip and are converted to btnheightPx and urlheightPx in onCreate.
	 */
	public static int btnheight=65;  /* 单位dip */
	public static int urlheight=36;
	public static int statusBarHeight=0;
	public int scnwidth;
	/**
	 * Kept in step with the soft keyboard by onSoftKeyboardShown.
	 */
	public static boolean isKeyboardOpen=false;
	
	public EditText txtUrl;
	public ImageButton btnGo ;
	public ImageButton btnBack,btnForward,btnRefresh,btnShare,btnExit;
	
	public static LinearLayout toolBar,urlBar,inputBar;
	public TextView btnwww,btncom,btncn,btnslash,btndot,btnprev,btnnext;
	
    ViewGroup.LayoutParams mlp;
    public LinearLayout layout;
	/**
	 * Counts Back presses that reach confirmExit. ConfirmExitThrd resets it to 0 after three
	 * seconds, and a count of 2 sends the task to the back.
	 */
	int confirmExit=0;
	/**
	 * Each flag makes its toast appear at most once per activity instance.
	 */
	public boolean tipslowreadShow=false;
	public boolean tiptoolbarShow=false;
	
	/**
	 * While true, onPause also leaves the intent alone, so the home-page intent set by confirmExit
	 * survives until onResume.
	 */
	private boolean bclearHistory=false;  /* 回到桌面后，下次页面加载完成时清除历史 */
	/**
	 * Set whenever pageUrl is loaded fresh. The next onDocComplete clears it and starts
	 * SaveArchiveTrd.
	 */
	private boolean bsaveArchive=false;
	/**
	 * Read from the "aschild" extra. When true, a first Back press at the start of the history
	 * returns false from confirmExit, so the key goes to super.onKeyDown.
	 */
	private boolean bAsChild=false;
	
	/**
	 * Web view size while the bars are visible: scnheight minus both bar heights and the status
	 * bar. For example, 1920 - 195 - 108 - 75 = 1542 px.
	 */
	LinearLayout.LayoutParams wvlineLayout;
	
	private TimeChecker timeChecker;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this comes before the layout
        // is built.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE); 	/* 去掉标题栏 */
        self = this;
        // Both statics now point at this instance, so code elsewhere that uses them targets the
        // newest screen.
        FullScreenThread.wbfa=self;
        KaUtil.context=self;
        
        confirmExit=0;
        bexit=false;
        mWebView=new ProgressWebView(self,null);
        mWebView.activity=this;
        
        /* 进入界面时隐藏软键盘 */
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        /* 取消标题栏 */
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
        
        /* 开启硬件加速 */
     getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, 
    		 WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
      statusBarHeight = KaUtil.getStatusHeight(self);
      if (statusBarHeight<=0) statusBarHeight = 38;  // 状态栏高度无效时默认38
              
        
        
		// This layout reports keyboard show and hide to onSoftKeyboardShown through the listener
		// set on the next lines.
		layout =new LinearLayoutThatDetectsSoftKeyboard(this, null);
		LinearLayoutThatDetectsSoftKeyboard mainLayout = (LinearLayoutThatDetectsSoftKeyboard)layout;
        mainLayout.setListener(this);
        layout.setOrientation(LinearLayout.VERTICAL);  
        layout.setBackgroundColor(Color.parseColor("#222222"));
        
        urlBar=new LinearLayout(this);
        urlBar.setOrientation(LinearLayout.HORIZONTAL);

        toolBar=new LinearLayout(this);  
        toolBar.setOrientation(LinearLayout.HORIZONTAL);

        inputBar=new LinearLayout(this);  
        inputBar.setOrientation(LinearLayout.HORIZONTAL);
        
        WindowManager wm = this.getWindowManager();       
        // Pixel size of the default display; scnheight is the height the web view takes in
        // full-screen mode.
        scnheight = wm.getDefaultDisplay().getHeight();
        scnwidth = wm.getDefaultDisplay().getWidth();

        btnheightPx = DisplayUtil.dip2px(this,btnheight );
        urlheightPx = DisplayUtil.dip2px(this, urlheight );
        wvlineLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, scnheight-btnheightPx-urlheightPx-statusBarHeight);
        wvlineLayout.weight = 1;
      		
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, btnheightPx);
        //工具栏定位于界面底部
        rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        LinearLayout.LayoutParams llUrlBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, urlheightPx );        
        // The order of the addView calls on layout sets the vertical order: URL bar, web view,
        // toolbar, then the input bar.
        layout.addView(urlBar,llUrlBar);
        
        txtUrl=new EditText(self);
        txtUrl.setBackgroundColor(Color.parseColor("#333333"));
        txtUrl.setTextColor(Color.LTGRAY);
        txtUrl.setHint("输入网址或关键词搜索");
        txtUrl.setPadding(5, 0, 0, 0);
        
        txtUrl.setSelectAllOnFocus(true);                    // 获得焦点时自动全部选中 
        txtUrl.setSingleLine(true);                          //单行模式
        txtUrl.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Opens whatever was typed and returns true, which consumes both the down and the
                // up events of Enter.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                	mWebView.openUrl(txtUrl.getText().toString());
                	mWebView.closeKeyboard(self);
                	return true;
                }
                return false;
            }
        });
 
        /* 获得焦点时，显示输入辅助栏 */
        txtUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            	// On gaining focus the field turns white and sets FullScreenThread.busy; on losing
            	// focus it only restores colours and hides the helper bar, leaving busy as it was.
            	if (hasFocus) {
            		txtUrl.setBackgroundColor(Color.WHITE);
            		txtUrl.setTextColor(Color.BLACK); 
            		FullScreenThread.busy=true;
            		inputBar.setVisibility(LinearLayout.VISIBLE);
            		txtUrl.setCursorVisible(true);
            	} else {
            		txtUrl.setBackgroundColor(Color.parseColor("#333333"));
            		txtUrl.setTextColor(Color.LTGRAY);
            		inputBar.setVisibility(LinearLayout.GONE);
            	}
            }
        });

        
        urlBar.setBackgroundColor(Color.parseColor("#222222"));
        urlBar.setFocusable(true);
        urlBar.setFocusableInTouchMode(true);      //用于要获取焦点的同级View 
        urlBar.setPadding(0, 0, 0, 5);
        // Weight 3 against btnGo's weight 0 gives the text field all the spare width.
        urlBar.addView(txtUrl,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,  urlheightPx, 3));
        
        txtUrl.setCursorVisible(true);
        
        btnGo = new ImageButton(self);
        btnGo.setPadding(0, 0, 0, 0);
        btnGo.setOnClickListener(new View.OnClickListener() { 
        	@Override
        	public void  onClick(View v) { 
        		// Opens the typed text only while the field has focus; otherwise the same button
        		// reloads the current page.
        		if (txtUrl.isFocused()) {
        			mWebView.openUrl(txtUrl.getText().toString());
        		} else {
        			mWebView.reload();
        		}
        		mWebView.closeKeyboard(self);
        		// Sets FullScreenThread.ckSleep to 3000, as each toolbar action below also does.
        		FullScreenThread.ckSleep=3000; 
        	}
        });
        urlBar.addView(btnGo,new LinearLayout.LayoutParams(  urlheightPx, urlheightPx,0)  );
        
        layout.addView(mWebView, wvlineLayout  );

        layout.addView(toolBar ,rlp);
        toolBar.setBackgroundColor(Color.parseColor("#222222"));
        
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

        
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mWebView.goBack302();
        		FullScreenThread.ckSleep=3000;
            }
        });
        btnForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mWebView.goForward();
        		FullScreenThread.ckSleep=3000;
            }
        });
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mWebView.reload();
        		FullScreenThread.ckSleep=3000;
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	mWebView.sharePage();
        		FullScreenThread.ckSleep=3000;
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// beforeExitDo runs before bexit is set and the activity finishes, so a pending
            	// ShowTipTrd sees bexit and posts nothing.
            	mWebView.beforeExitDo();
            	bexit=true;
            	finish();
            }
        });
        
        // Weight 1 on each button splits the toolbar width equally. The order of the addView calls
        // below sets the left-to-right order.
        LinearLayout.LayoutParams llbtn = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT, btnheightPx,1);
        
        toolBar.addView(btnExit  , llbtn);
        toolBar.addView(btnRefresh , llbtn);
        toolBar.addView(btnShare , llbtn);
        toolBar.addView(btnBack  , llbtn);
        toolBar.addView(btnForward , llbtn);
        
        layout.addView(inputBar , llUrlBar);
        inputBar.setBackgroundColor(Color.LTGRAY);  
        
        
        View.OnClickListener inputOnClick = new View.OnClickListener() {
            	@Override
                public void onClick(View v) {
                    // Appends the pressed button's trimmed text and moves the cursor to the end.
                    // For example, "abc" plus ".com" gives "abc.com" with the cursor at 7.
                    txtUrl.setText(txtUrl.getText().toString() + ((TextView) v).getText().toString().trim());
                    txtUrl.setSelection(txtUrl.getText().toString().length());
                    txtUrl.setCursorVisible(true);
                }
            };
        
        btnwww = new Button(self);btnwww.setText("www.");
        btncom = new Button(self);btncom.setText(".com");
        btncn  = new Button(self);btncn.setText(".cn");
        btnslash = new Button(self);btnslash.setText("/");
        btndot = new Button(self);btndot.setText(".");
        btnprev = new Button(self);btnprev.setText(" ← ");
        btnnext = new Button(self);btnnext.setText(" → ");
        
        btnwww.setTextColor(Color.BLACK);btnwww.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btnwww.setPadding(0, 0, 0, 0);
        btncom.setTextColor(Color.BLACK);btncom.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btncom.setPadding(0, 0, 0, 0);
        btncn.setTextColor(Color.BLACK);btncn.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btncn.setPadding(0, 0, 0, 0);
        btnslash.setTextColor(Color.BLACK);btnslash.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btnslash.setPadding(0, 0, 0, 0);
        btndot.setTextColor(Color.BLACK);btndot.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);btndot.setPadding(0, 0, 0, 0);
        btnprev.setTextColor(Color.BLACK);btnprev.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);
        btnnext.setTextColor(Color.BLACK);btnnext.setTextSize(TypedValue.COMPLEX_UNIT_PX, 23);
        
    	btnwww.setOnClickListener(inputOnClick);
    	btncom.setOnClickListener(inputOnClick);
    	btncn.setOnClickListener(inputOnClick);
    	btnslash.setOnClickListener(inputOnClick);
    	btndot.setOnClickListener(inputOnClick);
        btnprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	CharSequence text = txtUrl.getText();
        		if (text instanceof Spannable) {
        			Spannable spanText = (Spannable) text;
        			// Moves the cursor one character left without changing the text.
        			Selection.setSelection(spanText, txtUrl.getSelectionStart() - 1);
        		}
            }
        });
        btnnext.setOnClickListener(inputOnClick);

        
        LinearLayout.LayoutParams llbtninput = new LinearLayout.LayoutParams(  LinearLayout.LayoutParams.WRAP_CONTENT, urlheightPx,1);
        // Only these five buttons are placed on the helper bar, each with an equal share of its
        // width.
        inputBar.addView(btnwww  , llbtninput);
        inputBar.addView(btnslash  , llbtninput);
        inputBar.addView(btndot  , llbtninput);
        inputBar.addView(btncom   , llbtninput);
        inputBar.addView(btncn   , llbtninput);
        
        // Starts hidden; the focus listener and onSoftKeyboardShown show it only while the URL
        // field is focused.
        inputBar.setVisibility(LinearLayout.GONE);
        
        setContentView(layout);
        
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            
			// Only onFling acts. The other callbacks return false or do nothing, so ordinary
			// touches still reach the web view.
			private GestureDetector gestureDetector = new GestureDetector(
            		new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onDown(MotionEvent event) {
							return false;
						}

						@Override
						public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			
							// Restores the bars on a downward fling faster than 300 px/s, or on
							// any downward fling while the page is scrolled near the top. With
							// urlheightPx 108 and statusBarHeight 75, "near the top" means scrollY
							// ≤ 183.
							if (e2.getY() > e1.getY() && velocityY>300 || (e2.getY() > e1.getY()
									&& mWebView.getScrollY()<=urlheightPx+statusBarHeight) ) {
								return showToolbar ();
							}
							return false;
						}

						@Override 
						public void onLongPress(MotionEvent event) {
						}

						@Override
						public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
							return false;
						}

						@Override
						public void onShowPress(MotionEvent event) {			
						}

						@Override
						public boolean onSingleTapUp(MotionEvent event) {
						return false;
						}
					});

			@Override
			public boolean onTouch(View v, MotionEvent event)  {
				// Returns the detector's result, which is true only when a fling actually restored
				// the bars.
				boolean result=gestureDetector.onTouchEvent(event);
				
				if (event.getAction()==MotionEvent.ACTION_UP) {
					
					ViewGroup.LayoutParams wlp=mWebView.getLayoutParams();
					// A height below scnheight means the bars are showing. Lifting the finger then
					// clears busy, sets a 5000 ckSleep and starts a FullScreenThread if none is
					// running.
					if (wlp.height<scnheight) {
						
						FullScreenThread.busy=false;
						FullScreenThread.ckSleep=5000;
						if (!FullScreenThread.runing) new FullScreenThread().start();
						
					}
				} else if(event.getAction()==MotionEvent.ACTION_DOWN){	
					FullScreenThread.busy=true;
				}
				return result;
			}
		});
        
        // Lets a long press on the web view open the menu built in onCreateContextMenu.
        registerForContextMenu(mWebView);
        
        mWebView.setOnDocumentComplete(new ProgressWebView.OnDocumentComplete() {
			@Override	
			public void onDocComplete() {
				// Each finished page clears busy and starts a FullScreenThread if none is running,
				// then starts the tip and archive threads as needed.
				FullScreenThread.busy=false;
	    		FullScreenThread.ckSleep=3000;
	    		if (!FullScreenThread.runing) new FullScreenThread().start();
				class ShowTipTrd extends Thread {
	    			@Override
	    	        public void run() {
	    				if(bexit) return;
	    		       	try {						sleep(1000);					} 
	    		       	catch (InterruptedException e) {			e.printStackTrace();		} 
	    		       	// Posts the volume-key paging tip after one second when the content is
	    		       	// more than three times the view's height. For example, 5000 > 1500 × 3
	    		       	// posts the tip.
	    		       	if (mWebView.cContentHeight>mWebView.cMeasuredHeight*3 && !bexit) {
	            			Message msg=new Message();
	                		msg.arg1=4;
	                		mHandler.sendMessage(msg);
	    		       	}    				
	    			}
	    		}
				
	    		class SaveArchiveTrd extends Thread {
	    			@Override
	    	        public void run() {
			    		try { sleep(300);   
				    		// Polls every 300 ms until the progress bar is GONE, then waits
				    		// another 700 ms. Code 5 then makes saveArchive run on the main
				    		// thread.
				    		while (mWebView.progressbar.getVisibility()!=LinearLayout.GONE)
				    			sleep(300);
		    		    	sleep(700); 
	    		    	} catch (InterruptedException e) {  e.printStackTrace();   } 
	    		    	Message msg=new Message();
		        		msg.arg1=5;
		        		mHandler.sendMessage(msg);
	    			}
	    		}
	
				if (!tipslowreadShow) new ShowTipTrd().start();
				// Clears the history once after a return from the desktop, but not while the empty
				// data page is showing, so the flag waits for a real page.
				if (bclearHistory && !mWebView.getUrl().equals("data:text/html,")) {mWebView.clearHistory();bclearHistory=false;}
						
				if (bsaveArchive) {
					bsaveArchive=false;
					new SaveArchiveTrd().start();
				}
			}
		});
               
        timeChecker=new TimeChecker(self);
        
        Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		String aschild = intent.getStringExtra("aschild");
		// parseBoolean gives false for a missing extra or any text other than "true" in any letter
		// case.
		this.bAsChild=Boolean.parseBoolean(aschild);
		Uri data = getIntent().getData();         /* 打开网址时，网址由 Uri代入 */
		// Priority: the "url" extra, then the intent data, then the saved archive if timeChecker
		// allows it. Otherwise pageUrl is loaded and marked so the next completed page is
		// archived. The intent then names the home page, so the first onResume finds it showing.
		if (KaUtil.strAssigned(url)) {
			mWebView.openUrl(url);
		} else if (data!=null) {
			mWebView.openUrl(data.toString());
		} else if (timeChecker.check("homePageBuff",DateUtils.WEEK_IN_MILLIS)) {
			setIntent(new Intent().setData(Uri.parse(pageUrl)));
			if (!mWebView.loadArchive("SavedArchive")) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive=true;
			}
		} else 	{
			setIntent(new Intent().setData(Uri.parse(pageUrl)));
			mWebView.loadUrl(pageUrl);
			bsaveArchive=true;
		}
    }
	
	/**
	 * Always sets busy. It acts only when the web view is exactly scnheight tall, the hidden-bars
	 * state: it clears full screen, shrinks the view back, restores the URL bar and toolbar, and
	 * scrolls the page by the URL bar plus status bar height so the content seems to stay put. It
	 * returns true only in that case.
	 */
	private boolean showToolbar () {
		FullScreenThread.busy=true;
		ViewGroup.LayoutParams wlp=mWebView.getLayoutParams();
		if (wlp.height==scnheight) {
			self.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			wlp.height=scnheight-btnheightPx-urlheightPx-statusBarHeight;
			mWebView.setLayoutParams(wlp);
			
			ViewGroup.LayoutParams llp=urlBar.getLayoutParams();
			llp.height=urlheightPx;
			urlBar.setLayoutParams(llp);
			toolBar.setVisibility(LinearLayout.VISIBLE);
			mWebView.scrollBy(0, llp.height+statusBarHeight);
			return true;
		}
		return false;
	}
	
	
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// busy stays true for as long as the window lacks focus, for example behind a dialog.
    	FullScreenThread.busy=!hasFocus;
    }
    
    
    /**
     * Static entry points used by mHandler codes 1 and 2; both act on the current shared mWebView.
     */
    public static void loadUrl(String url){
    	mWebView.loadUrl(url);
    }
    public static void showHtml(String html){
    	mWebView.showHtml(html);
    }
	/**
	 * Created on the main thread, so its messages run there. Background threads post here instead
	 * of touching views directly. Codes: 1 load the data's "url", 2 show its "html", 3 hide bars,
	 * 4 paging tip, 5 save archive.
	 */
	public Handler mHandler=new Handler()
    { 
    	@Override
        public void handleMessage(Message msg)   
        {	
    		if (msg.arg1==1) { 
    			// The sender must put the value under "url" in the message's data Bundle; code 2
    			// reads "html" the same way.
    			String s=msg.peekData().getString("url");
    			loadUrl(s); 
    		} else if (msg.arg1==2) { 
    			String s=msg.peekData().getString("html");
    			showHtml(s); 
    		} else if (msg.arg1==3) {	
				ViewGroup.LayoutParams wlp=mWebView.getLayoutParams();
				// Code 3 first stretches the web view to full screen height.
				wlp.height=scnheight;
				mWebView.setLayoutParams(wlp);
				
				ViewGroup.LayoutParams llp=urlBar.getLayoutParams();
				// Scrolls the content back up by the bar heights only when the page is scrolled at
				// least that far, which keeps scrollY from going below zero.
				if (mWebView.getScrollY()>=llp.height+statusBarHeight)
					mWebView.scrollBy(0, -llp.height-statusBarHeight);
				llp.height=0;
				urlBar.setLayoutParams(llp);
				toolBar.setVisibility(LinearLayout.GONE);
				self.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);  /* 隐藏标题、状态栏 */
				
				if (!tiptoolbarShow) {
					tiptoolbarShow=true;
					Toast.makeText(self, "↓快速下拉↓↓，显示工具栏……", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.arg1==4) {	
				if (!tipslowreadShow) {
					tipslowreadShow=true;
					Toast.makeText(self, "按音量键，可以翻页……^o^", Toast.LENGTH_SHORT).show();
				}    			
    		} else if (msg.arg1==5)	
    			mWebView.saveArchive("SavedArchive");
        }
    };      
 
 @Override
 public boolean onKeyUp (int keyCode,KeyEvent event ) {
	 // Consumes the volume key release whenever no sound is active, matching onKeyDown, which uses
	 // those keys to page.
	 if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {   
			if (!mWebView.isSoundActive()) return true;
	 } else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
		 	if (!mWebView.isSoundActive()) return true;
	 }
     return super.onKeyUp(keyCode, event );   
 }
    
 // 设置回退
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
        	// canGoBack means a previous entry exists, so currentIndex - 1 is a valid index for
        	// the lookup below.
        	if (mWebView.canGoBack()) {
	        	WebBackForwardList webBackForwardList = mWebView.copyBackForwardList();	        	
	        	String backUrl= webBackForwardList.getItemAtIndex(webBackForwardList.getCurrentIndex()-1).getUrl();
	        	String currentUrl=mWebView.getUrl();
	        	// Pages that are blank or local, or that have the empty data page behind them,
	        	// count as the start of the history and go to exit confirmation. A blank previous
	        	// entry loads the saved archive instead of going back.
	        	if (currentUrl.equals("about:blank") || currentUrl.indexOf("file://")==0) {
	        		// When confirmExit returns false, the Back key falls through to
	        		// super.onKeyDown.
	        		if (confirmExit()) return true;	        		
	        	} else if (backUrl.equals("about:blank")) {
	        		mWebView.loadArchive("SavedArchive");	        		
	        		return true;
	        	} else if (backUrl.equals("data:text/html,")) {
	        		if (confirmExit()) return true;
	        	} else { 
	        		mWebView.goBack302();
	        		txtUrl.setText("");
	        		return true;
	        	}
        	} else {
        		if (confirmExit()) return true;
        	}
        	
        } else if (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {   
        		// With no sound active, volume down scrolls the page down; otherwise the key
        		// changes the volume as usual.
        		if (!mWebView.isSoundActive()) {
        			mWebView.scrollDown();
        			return true;
        		}
        } else if (keyCode==KeyEvent.KEYCODE_VOLUME_UP) {
	       	 	if (!mWebView.isSoundActive()) {
	       	 		mWebView.scrollUp();
        			return true;
	       	 	}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * The first press, when not a child, shows a toast, starts the three-second reset and returns
     * true. As a child, the first press returns false. A second press within the window cleans up,
     * points the intent at pageUrl, marks the history for clearing and moves the task back.
     */
    private boolean confirmExit() {
    	confirmExit++;
		if (confirmExit>=2) {
			mWebView.beforeExitDo();
	    	// Capping the counter at 2 keeps any later presses on the exit path until
	    	// ConfirmExitThrd resets it.
	    	confirmExit=2;
	    	setIntent(new Intent().setData(Uri.parse(pageUrl)));
	    	bclearHistory=true;
	    	moveTaskToBack(true);
		} else if (!bAsChild) {
			Toast.makeText(this, "再按一次返回键回到桌面", Toast.LENGTH_SHORT).show();
			new ConfirmExitThrd().start();
			return true;
		} else {
			return false;
		}
		return true;
    }    
    
    public static boolean startMe(Context ctx, String url) {
    	return startMe( ctx, url, false);
    }
    
    
    public static boolean startMe(Context ctx, String url, boolean aschild) {
    	KaUtil.context=ctx;
    	// The key names and values are joined with commas in matching order, so the new activity
    	// can read them as the "url" and "aschild" extras.
    	return KaUtil.startActivity(WebBrowserFullscreenActivity.class, "url,aschild",url+","+Boolean.toString(aschild));
    }  
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
		// onResume runs after this and reads getIntent, so the new request replaces the old one.
		setIntent(intent);
	}
    
    public class ConfirmExitThrd extends Thread {
    	@Override
        public void run() {
	       	try {  
	    		// The three-second sleep sets how long a second Back press still counts.
	    		sleep(3000); 
	    		confirmExit=0;
	    	} catch (InterruptedException e) {  e.printStackTrace();   } 
		}
	}
    
	@Override
    public void onPause() {
        super.onPause();
        try {
            mWebView.flashPause();
            // Records the current URL so the next onResume sees it already showing and does not
            // reload it. Uri.parse throws on a null URL, and that is swallowed here.
            if (!bclearHistory) setIntent(new Intent().setData(Uri.parse(mWebView.getUrl())));
        } catch(NullPointerException e) { 
        } catch(Exception e) {  
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.flashResume();
        // Returning to the screen always brings the bars back.
        showToolbar();
		FullScreenThread.ckSleep=3000;

		Intent intent = getIntent();  // 保证intent与onNewIntent一致
		// a URL that startMe hands on comes as the "url" extra
		Uri data = KaUtil.strAssigned(intent.getStringExtra("url")) ? Uri.parse(intent.getStringExtra("url")) : intent.getData();
		if (data!=null) {
			// When the requested URL is already showing, nothing reloads; only the
			// FullScreenThread is restarted.
			if (!data.toString().equals(mWebView.getUrl())) {
				// The home page goes through the same archive-or-load choice as in onCreate; any
				// other URL is opened directly.
				if (data.toString().equals(pageUrl) ) {
					if (timeChecker.check("homePageBuff",DateUtils.WEEK_IN_MILLIS)) {
						if (!mWebView.loadArchive("SavedArchive")) {
							mWebView.loadUrl(pageUrl);
							bsaveArchive=true;				
						}
					} else {
						mWebView.loadUrl(pageUrl);
						bsaveArchive=true;						
					}	
				} else 	{
					mWebView.openUrl(data.toString());
				}
			} else {
				FullScreenThread.busy=false;
				FullScreenThread.ckSleep=3000;
				if (!FullScreenThread.runing) new FullScreenThread().start();
			}
		} else if (timeChecker.check("homePageBuff",DateUtils.WEEK_IN_MILLIS)) {
			if (!mWebView.loadArchive("SavedArchive")) {
				mWebView.loadUrl(pageUrl);
				bsaveArchive=true;				
			}
		} else 	{
			mWebView.loadUrl(pageUrl);
			bsaveArchive=true;
		}
    }
	
	@Override
    protected void onStop() {
        super.onStop();
        TestinAgent.onStop(this);
    }
	
	@Override
    public void onSoftKeyboardShown(boolean isShowing) {
		// The toolbar is collapsed to zero height while the keyboard is open and restored to
		// btnheightPx when it closes. The helper bar shows only if the URL field has focus.
		isKeyboardOpen =isShowing;
		if (isShowing) {	/* 打开输入法，隐藏工具栏 */			
			ViewGroup.LayoutParams llp=toolBar.getLayoutParams();
			llp.height=0;
			toolBar.setLayoutParams(llp);
			if (txtUrl.isFocused()) inputBar.setVisibility(LinearLayout.VISIBLE);
		} else {	/* 隐藏输入法，显示工具栏 */
			ViewGroup.LayoutParams llp=toolBar.getLayoutParams();
			llp.height=btnheightPx;
			toolBar.setLayoutParams(llp);
			inputBar.setVisibility(LinearLayout.GONE);
		}
    }
    
    /* 初始化图片链接 */
	private String imgurl="";
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
           super.onCreateContextMenu(menu, v, menuInfo);
           //创建菜单事件
           MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener(){
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getTitle()=="保存到手机") {
					   new SaveImage().execute();
					   return true;
					}
					return false;
				}
           };

           if(v instanceof WebView){
              //得到触摸的对象
              WebView.HitTestResult result =((WebView)v).getHitTestResult();

              //如果是图片类型或
              //者是带有图片链接的类型
              if(result!=null && (result.getType()==WebView.HitTestResult.IMAGE_TYPE || result.getType()==WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)){
              	//设置弹出菜单的标题
                 menu.setHeaderTitle("提示");
                 //设置弹出菜单的项目
                 menu.add(0, v.getId(), 0,"保存到手机").setOnMenuItemClickListener(handler);
                 //得到当前的图片的URL
                 imgurl=result.getExtra();
              }
           }
    }
    
 
    /**
     * Downloads imgurl into the KaDownloadPic folder on external storage. The message it returns,
     * success or failure, is shown on the main thread by onPostExecute.
     */
    private class SaveImage extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				String sdcard = Environment.getExternalStorageDirectory().toString();
				File file = new File(sdcard + "/KaDownloadPic");

				if (!file.exists()) {
					// mkdirs creates any missing parent folders as well.
					file.mkdirs();
				}
				// The extension is taken from the last '.' of the path's last segment, including
				// the dot; for example, ".../a.png?v=2" gives ".png". The file is named with the
				// current millisecond time plus that extension. A segment with no '.' gives none.
				URL url = new URL(imgurl);
				String ext = KaUtil.extensionOf(url);
				file = new File(sdcard + "/KaDownloadPic/" + new Date().getTime() + ext);
				InputStream inputStream = null;

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod("GET");
				// Allows 20 seconds to connect; only an HTTP 200 answer opens the input stream.
				conn.setConnectTimeout(20 * 1000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = conn.getInputStream();
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = new FileOutputStream(file);
				// Copies the body in chunks of up to 4096 bytes until read returns -1.
				while ((len = inputStream.read(buffer)) != -1) {
					outStream.write(buffer, 0, len);
				}
				outStream.close();
				inputStream.close();
				conn.disconnect();
				result = "图片已保存至：" + file.getAbsolutePath();
				// 通知图库更新
				KaUtil.refreshGallery(file.getAbsolutePath());
				
			} catch (Exception e) {
				// Any exception along the way turns into a failure message instead of escaping the
				// task.
				result = "保存失败！" + e.getLocalizedMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// onPostExecute runs on the main thread, so showing the dialog here is allowed.
			KaUtil.MsgBox("提示",result);
		}
	}
	
 
}
