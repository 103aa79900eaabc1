/*
 * Wraps one WebView as a browser tab owned by a host Activity that must implement BrowserCont. The
 * constructor reads proxy and policy values, attaches the chrome, web and download clients,
 * applies settings and makes the first load; the public methods then forward lifecycle, navigation
 * and cache calls to the WebView while it exists. Navigation is filtered by two regex lists:
 * NewPattern sends matches to outside apps, Pattern blocks by the ACCEPT or DENY link-control
 * mode, and UrlCheack combines both for loadUrl, long-press tabs and popups. Page callbacks keep
 * the controller's progress, title and address current and gather the timing and query data that
 * Api sends as an access log, while policy strings gate printing, Drive requests and the
 * clipboard.
 */
package jp.calrarel.WEB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.print.PrintHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.API.WebAccessLogApplyManager;
import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.BuildConfig;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.WEBEXT.BrowserExtensionManager;

public class LightningV {
	
	/**
	 * SDK level read once; the API-gated branches in initializePreferences compare it against
	 * version codes.
	 */
	private static final int API = android.os.Build.VERSION.SDK_INT;
	static String JSRELAY = "android_calrarel_sso";
	/**
	 * Timer that closes this tab after a popup page loads; shouldOverrideUrlLoading cancels and
	 * replaces it, so at most one close is pending.
	 */
	private Timer calrarelTimer;
	private CalrarelTimerTask calrarelTimerTask;
	/**
	 * Non-null while the Drive warning dialog is up; DriveForbiddenAleart returns early in that
	 * case so repeated blocked requests do not stack dialogs, and the Close button sets it back to
	 * null.
	 */
	AlertDialog DriveForbiddenAlert;
	/**
	 * A no-argument Handler binds to the looper of the thread that runs the constructor, which
	 * also creates the WebView; background Drive checks and timer tasks post their UI work through
	 * it.
	 */
	final Handler handler = new Handler();
	
	/**
	 * Holds the latest page permission request seen by onPermissionRequest.
	 */
	PermissionRequest mPermissionRequest;
	/**
	 * Values sent with the access log.
	 */
	String sAccessUrl;
	/**
	 * Reset to the empty string after each access-log request.
	 */
	String sHttpStatus;
	String sQueryString;
	String sReferrer;
	String sTimeTaken;
	String sAgent;
	String sMethod;
	
	/**
	 * Page load timing in epoch milliseconds: onPageStarted sets start, onPageFinished and
	 * onReceivedError set stop, and sTimeTaken holds the difference as text, so start 1000 and
	 * stop 1350 give "350".
	 */
	long start;
	long stop;
	
	/**
	 * The Main WebView that current tab holds.
	 */
	private WebView mWebView;

	/**
	 * The Main Activity context.
	 */
	private final Activity mActivity;

	/**
	 * The Main BrowserController. Using the interface improves modularity.
	 */
	private final BrowserCont mBrowserController;

	/**
	 * The tab ID assigned to each tab of the app.
	 */
	private final int tabNumber;

	/**
	 * A title for a new tab.
	 */
	private final Title mTitle;

	/**
	 * Standard constructor.
	 * 
	 * @param activity
	 *            the Activity on which the WebView is created.
	 * @param url
	 *            the String containing the URL to load, null to load the
	 *            initial page.
	 * @param clearData
	 *            whether the history, cache and SSL preferences of the
	 *            WebView are cleared.
	 */
	
	public LightningV(final Activity activity, final String url, final boolean clearData) {
		
		// Proxy settings are read from the local database once per tab and kept in proxy, which
		// Api hands to every access-log request; the database is closed straight after.
		Proxydb db= new Proxydb(activity);
		proxy = db.selectAll();
		db.close();
		
		CookieManager cookieManager = CookieManager.getInstance();
		//Cookieの許可指定
		cookieManager.setAcceptCookie(true);
		
		mActivity = activity;
		mWebView = new WebView(activity);
		
		// The application object must be FavoriteLoadURL; its user agent is applied here before
		// any page loads.
		FavoriteLoadURL app = (FavoriteLoadURL)activity.getApplicationContext();
		
		//クラウドからのUserAgentを使う
		mWebView.getSettings().setUserAgentString(app.getUserAgent());
		
		// Random tab ID in 0..99999; nothing here checks it against other tabs, so two tabs can
		// share a number.
		tabNumber = new Random().nextInt(100000);
		mTitle = new Title(activity);

		// The host activity doubles as the controller; any other activity fails here with a
		// ClassCastException naming it.
		try {
			mBrowserController = (BrowserCont) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity + " must implement BrowserController");
		}
		
		
		if(!"".equals(proxy.getHost())){
		}
		
		
		mBrowserController.setBrowser(this);

		// Policy strings are copied from BundleContents once, so later reassignments there do not
		// reach this tab, while the two pattern lists are shared by reference and see later
		// changes to their contents.
		IsActiveAccesslog = BundleContents.ACCESSLOG;
		linkControl = BundleContents.LINKCONTROL;
		URLPatternUrl=BundleContents.URLPATTERNURL;
		NewWindowURLPatternURL=BundleContents.NEWWINDOWURL;
		IsAvailabeAttachFilePreview=mBrowserController.getIsAvailabeAttachFilePreview();
		IsAvailabeClipboard=mBrowserController.getIsAvailableClipboard();
		sOperatorUniqueID=BundleContents.UNIQUID;
		DriveForbidden=BundleContents.DRIVEFORBIDDEN;
		IsForbiddenPrint=BundleContents.PRINT;
		// Clients are attached before settings and before the first load so that popups,
		// navigation filtering and downloads are handled from the very first page.
		mWebView.setWebChromeClient(new LightningChromeClient(activity));
		mWebView.setWebViewClient(new LightningWebClient(mActivity));
		mWebView.setDownloadListener(new LightningDownloadListener(activity,this,IsAvailabeAttachFilePreview,mBrowserController));

		// Set here so initializePreferences finds settings already present and does not need to
		// fetch them.
		mSettings = mWebView.getSettings();

		initializePreferences(activity);
		
		// Allow third-party cookies
		if(Build.VERSION.SDK_INT> Build.VERSION_CODES.KITKAT){
		// This runs on API 20 and above; on older levels only the global cookie switch set earlier
		// applies.
		CookieManager cookie = CookieManager.getInstance();
		cookie.setAcceptThirdPartyCookies(mWebView, true);
		}
		
		// When clearData is set, history, the disk cache and remembered SSL decisions are wiped
		// before the first load.
		if (clearData) {
		mWebView.clearHistory();
		mWebView.clearCache(true);
		mWebView.clearSslPreferences();
		}		
		
		Log.d("CHINURL","CHINURL:"+url);
		if (url != null) {
			if ((!"".equals(url))) {
				loadUrl(url);
			}
		} else {
			mWebView.loadDataWithBaseURL("file:///android_asset/", mBrowserController.getInitialURL(), "text/html", "utf-8", null);
		}
		
		//保存ダイアログ対応
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			
			// Long press clears a disallowed clipboard, then looks up the link under the finger;
			// with a link it asks whether to open it in a new tab, and without one it decides
			// whether the WebView's own long-press handling runs.
			@Override
			public boolean onLongClick(final View vs) {
				
				//クリップボード
				clearClipboard();
				
				
				// requestFocusNodeHref fills the message's data bundle with the last tapped link
				// under the key "url".
				final Message m = mWebView.getHandler().obtainMessage();
				mWebView.requestFocusNodeHref(m);
				
				String url = m.getData().getString("url");
				
				
				//CHINURL
				if(mWebView != null){
		    		
		        	if (mWebView.getHitTestResult() != null) {
		    			
		    			url = m.getData().getString("url"); 
		    			
		    			// A javascript: href is replaced by the hit-test extra, the URL of the
		    			// element itself, so the dialog shows a real address.
		    			if (URLUtil.isJavaScriptUrl(url)) {
	    					url = mWebView.getHitTestResult().getExtra();
		    			}
		    			
		    		}
		    		        	
		        	if(!"".equals(url) && url != null){
		        	
				        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
				        ad.setTitle(url);
				        ad.setMessage(CommonFunction.getLanguae(mActivity, R.string.NEW_URL_TITLE, "NEW_URL_TITLE"));
				        ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_YES, "DAIALOG_BUTTON_YES"), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(final DialogInterface dialog, final int which)
				            {

				            	// The link is looked up again when Yes is pressed and the same
				            	// javascript: substitution is applied, rather than reusing the
				            	// address shown as the title.
				            	final Message m = mWebView.getHandler().obtainMessage();
								mWebView.requestFocusNodeHref(m);
								
								String url = m.getData().getString("url");
								
								if (URLUtil.isJavaScriptUrl(url)) {
									url = mWebView.getHitTestResult().getExtra();
			    				}
			    				
			    				// UrlCheack returns true when it has already opened the URL
			    				// outside the browser or shown the blocked dialog, so a new tab
			    				// opens only on false.
			    				if(!UrlCheack(url)){
			    					
			    					mBrowserController.newTab(url, true, false, 6);
			    				
			    				}
		    					
				            }
	
				        });
				        ad.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_NO, "DAIALOG_BUTTON_NO"), new DialogInterface.OnClickListener() {
				            @Override
				            public void onClick(final DialogInterface dialog, final int which)
				            {

				            }

				        });
				        ad.setCancelable(false);
				        ad.show();
			
						// After the dialog is shown the long press is not consumed, leaving the
						// WebView's default handling in place.
						return false;
		        	}
		    	  }
			        // With no link, the press is consumed only when clipboard use is disallowed,
			        // which keeps the WebView from starting its own selection and copy handling.
			        return !IsAvailabeClipboard;
			}
		});
	}

	
	/**
	 * Initialize the preference settings for the current WebView.
	 * 
	 * @param context
	 *            The activity context
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	public synchronized void initializePreferences(final Context context) {

		// Check if the settings have been initialized
		// If not, get them
		if (mSettings == null) {
			// Settings are fetched lazily; with no WebView there is nothing to configure and the
			// method returns.
			if (mWebView != null) {
				mSettings = mWebView.getSettings();
			}
		}

		// If they can't be gotten, just return, what else can you do?
		if (mSettings == null) {
			return;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote debugging of page content follows the build type, so it is on only in debug
			// builds.
			WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
		}
		// Exposes print() to page scripts as window.CalrarelSecurityBrowser; onPageFinished
		// rewires window.print to call it, so every page print request goes through the policy
		// check in createWebPrintJob. Bridge methods run off the UI thread, which is why
		// createWebPrintJob switches threads.
		mWebView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void print() {
				createWebPrintJob();
			}
		}, "CalrarelSecurityBrowser");

		mWebView.setDrawingCacheBackgroundColor(0x00000000);
		mWebView.setFocusableInTouchMode(true);
		mWebView.setFocusable(true);
		mWebView.setAnimationCacheEnabled(false);
		mWebView.setDrawingCacheEnabled(true);
		mWebView.setBackgroundColor(mActivity.getResources().getColor(android.R.color.white));
		// setBackground exists from API 16; older levels use the deprecated setBackgroundDrawable.
		if (API > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			
			mWebView.setBackground(null);
			mWebView.getRootView().setBackground(null);
		} else {
			mWebView.getRootView().setBackgroundDrawable(null);
		}

		mWebView.setWillNotCacheDrawing(false);
		// Enable memory buffers for ui
		mWebView.setAlwaysDrawnWithCacheEnabled(true);
		mWebView.setScrollbarFadingEnabled(true);
		mWebView.setSaveEnabled(true);
		mWebView.setVerticalScrollbarOverlay(true);
		mWebView.requestFocus();
		if (API < Build.VERSION_CODES.KITKAT) {
			mSettings.setPluginState(WebSettings.PluginState.ON);
		}
		mSettings.setJavaScriptEnabled(true);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mSettings.setEnableSmoothTransition(true);
		}
		
		// Allowing script-opened and multiple windows makes the WebView call onCreateWindow, where
		// popups are routed to tabs or the controller.
		mSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		mSettings.setLoadWithOverviewMode(true);
		mSettings.setUseWideViewPort(true);
		mSettings.setGeolocationEnabled(true);
			
		mSettings.setSupportMultipleWindows(true);
		mSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

		mSettings.setDomStorageEnabled(true);

		// Setup the WebView's database storage
		mSettings.setDatabaseEnabled(true);
		mSettings.setMediaPlaybackRequiresUserGesture(false);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				mSettings.setDatabasePath(mActivity.getCacheDir().getAbsolutePath() + "/databases");
			} else {
				// Below KitKat the WebSQL database path is an app-private "localstorage" directory
				// (mode 0 is MODE_PRIVATE).
				String databasePath = mActivity.getApplicationContext().getDir("localstorage", 0).getPath();
				mSettings.setDatabasePath(databasePath);
			}
		}

		// LOAD_NO_CACHE makes every load go to the network instead of the HTTP cache.
		mSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mSettings.setGeolocationDatabasePath(mActivity.getFilesDir().toString());

		mSettings.setAllowFileAccess(true);
		mSettings.setSupportZoom(true);
		mSettings.setBuiltInZoomControls(true);
		mSettings.setDisplayZoomControls(false);
		mSettings.setAllowContentAccess(true);
		mSettings.setDefaultTextEncodingName("utf-8");
		// file: pages may load, but from API 17 on script in them cannot read other file: URLs or
		// other origins.
		if (API > Build.VERSION_CODES.JELLY_BEAN) {
			mSettings.setAllowFileAccessFromFileURLs(false);
			mSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// Form entries and passwords are not stored by the WebView.
		mSettings.setSaveFormData(false);
		
		mSettings.setSavePassword(false);

	}
	
	/**
	 * Determine if the current WebView is shown on the screen.
	 * 
	 * @return true if the WebView is visible, false otherwise
	 */
	public boolean isShown() {
		return (mWebView != null) ? mWebView.isShown() : false;
	}

	/**
	 * Pause the current WebView instance.
	 */
	public synchronized void onPause() {
		if (mWebView != null) {
			mWebView.onPause();
		}
		// After pausing, the method looks in the SecurityBrowser folder under external storage;
		// listFiles returns null when the folder is missing, which ends the method here.
		String sBasePath=CommonFunction.getExternalDirectory(mWebView.getContext())+"/SecurityBrowser";
		File sbdir =new File(sBasePath);
		File[] files = new File(sbdir.getPath()).listFiles();
		if(files==null){
			return;
		}
		// The name of the first regular file ending in .html is passed to loadUrl and the scan
		// stops.
		for (File file : files) {
		    if (file.isFile() && file.getName().endsWith(".html")) {
		    	String loadUrl = file.getName();
		    	mWebView.loadUrl(loadUrl);
		    	break;
		    }
		}
	    // File.delete removes a directory only when it is empty.
	    if(sbdir.exists()){
	    	sbdir.delete();
		}

	}

	/**
	 * Resume the current WebView instance that was previously paused.
	 */
	public synchronized void onResume() {
		if (mWebView != null) {
			mWebView.onResume();
		}
		
		//保存ダイアログ対応
		if(mBrowserController.CalrarelCheck()){
			// The controller's CalrarelCheck flag is raised by onCreateWindow; on resume the page
			// reloads once and the flag is cleared so later resumes do not reload.
			mWebView.reload();
			mBrowserController.CalrarelCheck(false, this);
		}

	}

	/**
	 * Return the progress status of the current WebView page loading progress.
	 * 
	 * @return the progress status of the current WebView loading progress
	 */
	public int getProgress() {
		// Reports 100 once the WebView is gone, so callers treat a destroyed tab as fully loaded.
		return (mWebView != null) ? mWebView.getProgress() : 100;
	}

	/**
	 * Stop all current loading actions for the WebView.
	 */
	public synchronized void stopLoading() {
		if (mWebView != null) {
			// Available since API1
			mWebView.stopLoading();
		}
	}

	/**
	 * Pause all timers for the current WebView instance.
	 */
	public synchronized void pauseTimers() {
		if (mWebView != null) {
			mWebView.pauseTimers();
		}
	}

	/**
	 * Resume all timers for the current WebView instance that were paused.
	 */
	public synchronized void resumeTimers() {
		if (mWebView != null) {
			mWebView.resumeTimers();
		}
	}

	/**
	 * Request that the current WebView instance takes the focus from the
	 * app.
	 */
	public void requestFocus() {
		if (mWebView != null) {
			if (!mWebView.hasFocus()) {
				mWebView.requestFocus();
			}
		}
	}

	/**
	 * Set the visibility of the current WebView instance.
	 * 
	 * @param visibility
	 *            the WebView visibility preference
	 */
	@SuppressWarnings("deprecation")
	public void setVisibility(final int visibility) {
		if (mWebView != null) {
			// Available since API 1
			mWebView.setVisibility(visibility);
		}
	}

	/**
	 * Clear the cache of the current WebView.
	 * 
	 * @param includeDiskFiles
	 *            if false, only the RAM cache is cleared
	 */
	@SuppressWarnings("deprecation")
	public void clearCache(final boolean includeDiskFiles) {
		if (mWebView != null) {
			mWebView.clearCache(includeDiskFiles);
		}
	}

	/**
	 * Reload the content of the current WebView.
	 */

	public synchronized void reload() {
		if (mWebView != null) {
			mWebView.reload();
		}
	}

	@SuppressLint("JavascriptInterface")
	public synchronized void onDestroy() {
		// Each key and value from the controller's basic-auth map is passed as host and realm to
		// setHttpAuthUsernamePassword with null credentials before teardown.
		if (mWebView != null) {
			
			// BASIC認証
			for (Map.Entry<String, String> e : mBrowserController.getBasicData().entrySet()) {
				System.out.println(e.getKey() + " : " + e.getValue());
				mWebView.setHttpAuthUsernamePassword(e.getKey(), e.getValue(), null, null);
			}

			// State is cleared and loading stopped while the view still exists, then it is hidden,
			// emptied and destroyed; mWebView is nulled last so the null-guarded methods do
			// nothing afterwards.
			mWebView.clearHistory();
			mWebView.clearSslPreferences();
			mWebView.clearFormData();
			mWebView.clearAnimation();
			mWebView.clearFocus();
			mWebView.stopLoading();
			mWebView.setVisibility(View.GONE);
			// Get rid of the subwindow if necessary
			mWebView.removeAllViews();
			mWebView.destroyDrawingCache();
			mWebView.destroy();
			mWebView = null;
		
		}
	}

	/**
	 * Navigate the current WebView instance back.
	 */
	public synchronized void goBack() {
		if (mWebView != null) {
			// Go to the previous page
			// Available since API 1
			mWebView.goBack();
		}
	}
	

	
	/**
	 * Adds "/" and the app version code unless the agent already carries the
	 * "/CalrarelSecurityBrowser/" token; for example agent "X" with version code 42 gives "X/42".
	 */
	public String getUserAgent(){
		
		FavoriteLoadURL app = (FavoriteLoadURL)mActivity.getApplicationContext();
		String UserAgent=app.getUserAgent();
		if(!UserAgent.contains("/CalrarelSecurityBrowser/")){
			UserAgent= UserAgent+"/"+CommonFunction.getVersionCode(mActivity);	
		}
		return UserAgent;
	}

	/**
	 * Navigate the current WebView instance forward.
	 */
	public synchronized void goForward() {
		if (mWebView != null) {
			mWebView.goForward();
		}
	}

	/**
	 * Check if the current WebView instance has navigated back.
	 * 
	 * @return true if the WebView can go back a page, false otherwise
	 */
	public boolean canGoBack() {
		return (mWebView != null) ? mWebView.canGoBack() : false;
	}

	/**
	 * Check if the current WebView instance has navigated forward.
	 * 
	 * @return true if the WebView can go forward a page, false otherwise
	 */
	public boolean canGoForward() {
		return (mWebView != null) ? mWebView.canGoForward() : false;
	}

	/**
	 * Get the current instance of this class's WebView.
	 * 
	 * @return the current WebView
	 */
	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Load the given URL.
	 * 
	 * @param url
	 *            the non null URL to pass to the WebView
	 */
	public synchronized void loadUrl(final String url) {
		// UrlCheack may open the URL externally or show the blocked dialog; the WebView loads it
		// only when it returns false.
		if (mWebView != null) {
			if (!UrlCheack(url)) {
				// Available in API 1
				mWebView.loadUrl(url);
			}
		}
	}

	public synchronized void invalidate() {
		if (mWebView != null) {
			mWebView.invalidate();
		}
	}

	/**
	 * Get the title of the current loaded page.
	 * 
	 * @return the current page's title
	 */
	public String getTitle() {
		return mTitle.getTitle();
	}

	/**
	 * Get the URL that the current WebView holds.
	 * 
	 * @return the current URL, empty string if there is no WebView
	 */
	public String getUrl() {
		// WebView.getUrl may itself return null before any page has loaded.
		return (mWebView != null) ? mWebView.getUrl() : "";

	}

	/**
	 * A class representing the title for the current WebView.
	 */
	public class Title {

		/**
		 * Starts as the localized new-tab caption; setTitle stores an empty string in place of
		 * null.
		 */
		private String mTitle;

		/**
		 * Default constructor for use when a WebView gets initialized
		 * 
		 * @param context
		 *            The context used to get the default title
		 */
		public Title(final Context context) {
			mTitle = CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB");
		}

		/**
		 * Set the title of the current WebView.
		 * 
		 * @param title
		 *            The non null String to set the title to, empty string if
		 *            the title is null.
		 */
		public void setTitle(final String title) {
			mTitle = (title != null) ? title : "";
		}

		/**
		 * Get the title of the current WebView instance.
		 * 
		 * @return returns the WebView's title
		 */
		public String getTitle() {
			return mTitle;
		}

	}

	/**
	 * The default {@link WebChromeClient}.
	 */
	public class LightningChromeClient extends WebChromeClient {
		
		Context mActivity;
		LightningChromeClient(Context mContext){
			mActivity=mContext;
		}
		// Android 5.0+: grant camera access requested by the page once the user allows it
		@Override
		public void onPermissionRequest(final PermissionRequest  permissionrequest) {
			// The request is stored, then only a video-capture resource triggers a dialog, shown
			// for the first match before returning. Yes grants just video capture even when other
			// resources were asked for, and No denies the whole request. A request with no
			// video-capture resource returns without a dialog.
			mPermissionRequest  = permissionrequest;
			String[] availableResources = permissionrequest.getResources();
			for (String resource : availableResources) {
				if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
					AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
					ad.setTitle(permissionrequest.getOrigin().toString());
					ad.setMessage(CommonFunction.getLanguae(mActivity, R.string.CAMERA_PERMISSION_MESSAGE, "CAMERA_PERMISSION_MESSAGE"));
					ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_YES, "DIALOG_BUTTON_YES"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							permissionrequest.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
						}
					});
					ad.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_NO, "DIALOG_BUTTON_NO"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							permissionrequest.deny();
						}
					});
					ad.setCancelable(false);
					ad.show();
					return;
				}
			}
		}
		
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {

			// Only the visible tab drives the shared progress bar.
			if (LightningV.this.isShown()) {
				mBrowserController.updateProgress(newProgress);
			}
		}

		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onReceivedIcon(final WebView view, final Bitmap icon) {

			// Have the tab update its icon.
			mBrowserController.update();
		}

		@Override
		public void onReceivedTitle(final WebView view, final String title) {

			mTitle.setTitle(title);
			mBrowserController.update();
		}

		@Override
		public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
			// Raising the controller's CalrarelCheck flag here makes the next onResume reload this
			// page.
			mBrowserController.CalrarelCheck(true, LightningV.this);
			
			try {
				// The target comes from the link under focus. javascript:, non-http(s) and null
				// hrefs, and any exception, go to the controller's onCreateWindow with resultMsg
				// and return true. For http(s), a URL handled by UrlCheack returns true with no
				// window, a URL starting with the current page URL also goes to the controller,
				// and any other opens in a new tab and returns false, so the WebView creates no
				// window.
				final Message result = getWebView().getHandler().obtainMessage();
				getWebView().requestFocusNodeHref(result);
				String url = result.getData().getString("url");
				if (URLUtil.isJavaScriptUrl(url)) {
					mBrowserController.onCreateWindow(isUserGesture, resultMsg);
					return true;
				}else if (URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) {
					if(!UrlCheack(url)){
						if(url.startsWith(view.getUrl())){
							mBrowserController.onCreateWindow(isUserGesture, resultMsg);
							return true;
						}
						mBrowserController.newTab(url, true, false, 6);
					}else{
						
						return true;
					}
				}else{
					mBrowserController.onCreateWindow(isUserGesture, resultMsg);
					return true;
				}
			} catch (Exception e) {
				mBrowserController.onCreateWindow(isUserGesture, resultMsg);
				return true;
			}
			return false;
		}

		@Override
		public void onCloseWindow(final WebView view) {
			super.onCloseWindow(view);
			// A page calling window.close removes this tab through the controller, passing 0 where
			// CalrarelTimerTask passes 1.
			mBrowserController.deletetab(LightningV.this,0);
		}
		
		// Android 3.0未満
		@SuppressWarnings("unused")
		public void openFileChooser(final ValueCallback<Uri> callback) {
			// All three overloads hand the single-file callback to the controller whatever accept
			// type or capture hint is given.
			mBrowserController.openFileChooser(callback);
		}

		// Android 3.0～4.0未満
		@SuppressWarnings("unused")
		public void openFileChooser(final ValueCallback<Uri> callback, final String acceptType) {
			mBrowserController.openFileChooser(callback);
		}

		// Android 4.0以上
		@Override
		public void openFileChooser(final ValueCallback<Uri> callback, final String acceptType, final String capture) {
			mBrowserController.openFileChooser(callback);
		}

		// ラリポ対応
		@Override
		public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> uriCallback, final FileChooserParams chooserParams) {
			// The controller's return value tells the WebView whether the multi-file callback will
			// be invoked.
			return mBrowserController.onShowFileChooser(webView, uriCallback, chooserParams);
		}
	}
	
	/**
	 * Return the tab ID associated with each tab.
	 * 
	 * @return This instance's tab ID
	 */
	public int gettabNumber() {
		return this.tabNumber;
	}

	@SuppressWarnings("deprecation")
	private void createWebPrintJob() {
		// Printing needs API 19; below that the call does nothing. Work moves to the UI thread
		// because the JavaScript bridge calls in on a background thread.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					
					// With printing forbidden a blocking alert appears instead; otherwise, when
					// the system supports printing, the page goes to PrintManager with its title
					// as the job name.
					if(!"FORBIDDEN".equals(IsForbiddenPrint)){
						
						if (PrintHelper.systemSupportsPrint()) {
							PrintDocumentAdapter printAdapter;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
								printAdapter = mWebView.createPrintDocumentAdapter();
								
							} else {
								printAdapter = mWebView.createPrintDocumentAdapter();
							}
							PrintManager printManager = (PrintManager) mActivity.getSystemService(Context.PRINT_SERVICE);
							printManager.print(mWebView.getTitle(), printAdapter, null);
						}
						
					}else{

				        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
				        ad.setIcon(android.R.drawable.ic_dialog_alert);
				        ad.setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"));
				        ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null);
				        ad.setCancelable(false);
				        ad.show();
					}
				}
				
			});
		}
	}

	/**
	 * Policy values copied from BundleContents in the constructor: linkControl is read by Pattern
	 * as "ACCEPT" or "DENY", the forbidden switches compare against "FORBIDDEN", and logging runs
	 * when IsActiveAccesslog is "ACTIVE".
	 */
	String linkControl,sOperatorUniqueID,DriveForbidden,IsForbiddenPrint,IsActiveAccesslog;
	ArrayList<String> URLPatternUrl,NewWindowURLPatternURL;
	boolean IsAvailabeClipboard,IsAvailabeAttachFilePreview;
	/**
	 * Placeholder until the constructor replaces it with the database result.
	 */
	ProxyInformation proxy=new ProxyInformation();
	
	//CHINURL対応
	Timer jsTimer;
	/**
	 * jsTimer and jsTimerTask drive the timed steps that fill the mail compose field after a
	 * mailto link.
	 */
	JsTimerTask jsTimerTask;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so extensions run only for a finish that
	 * follows a start in this tab.
	 */
	private boolean isPageStarted;
	
	
	
	/**
	 * A client to know when a page has started loading/finished loading.
	 */
	public class LightningWebClient extends WebViewClient {

	
		Context mActivity;
		LightningWebClient(Context mContext){
			mActivity=mContext;
			
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			// The request-based callback delegates to the string overload so both API levels share
			// one filter.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			
			// Checks run in order: mailto, market, then for URLs without "googleads" or "tel:" the
			// intent, cloud print, NewPattern, Pattern and popup checks and finally the default
			// load; "googleads" and "tel:" URLs go straight outside the browser.
			Log.d("","shouldOverrideUrlLoading:"+url);
			if (url.startsWith("mailto:")) {
				//メールアドレスを分割する
				String mailTo[] = url.split(":",0);
				if(mailTo.length==2){

					String mailto_mail[] = mailTo[1].split("\\?",0);
					
					
					mBrowserController.setMailToString(mailto_mail[0]);

					String domain = BundleContents.DOMAIN;
					String rmail_address = BundleContents.RMAILADDRESS;

					if(("".equals(domain) || domain == null) && rmail_address != null){
						domain = rmail_address.substring(rmail_address.indexOf("@")+1);
					}
					String value = CommonFunction.getLanguae(mActivity, R.string.push_mail_url, "https://mail.google.com/a/");
					value+= domain;

					Log.d("","shouldOverridemail_url:"+value);
					// The tab then loads a fixed URL through loadUrl instead of the mailto link,
					// and the link itself is consumed.
					loadUrl("https://mail.google.com/mail/u/0/x/1tvji478zotzy-/f/?&cs=b&pv=tl&eot=1&v=b");

				return true;
				}
				
				
					
			}else if (url.startsWith("market://")){
				// market: links stop loading here and go to whichever app handles them.
				view.stopLoading();
				NewWindowOpen(url,view,"");
				return true;
			}
			
			if(!(url.contains("googleads")) && (url.indexOf("tel:") == -1)){
				
				// intent: URLs first try a plain ACTION_VIEW. If that throws, the URL is parsed as
				// an intent, given the BROWSABLE category with component and selector cleared, and
				// started; an unparsable URL is dropped and a missing app leads to a store search
				// page. Every intent: URL is consumed.
				if(url.startsWith("intent:")){
					
			        try { 
			        	LightningV.this.stopLoading();
			        	view.getContext().startActivity( 
		                        new Intent(Intent.ACTION_VIEW, Uri.parse(url))); 
			            return true; 
			        } catch (Exception e) { 	
			        	try {
			                Intent intent = null;
			                // ***マーケットに接続してアプリをダウンロードさせる
			                try {
			                	intent = Intent.getIntent(url);
			                	intent.addCategory(Intent.CATEGORY_BROWSABLE);
			                	intent.setComponent(null);
			                	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			                		intent.setSelector(null);
			                	}
			                } catch (URISyntaxException | IllegalArgumentException e1) {
								e1.printStackTrace();
								return true;
			                }
			                mActivity.startActivity(intent);
			            } catch (ActivityNotFoundException anfe) {
			                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, 
			                	Uri.parse("https://play.google.com/store/search?q=")));
			            }
			            e.printStackTrace(); 
			            return true;
			        } 
				}
				
				// With printing forbidden, the cloud print page is blocked outright.
				if("FORBIDDEN".equals(IsForbiddenPrint) &&url.indexOf("www.google.com/cloudprint") != -1){
			        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			        ad.setIcon(android.R.drawable.ic_dialog_alert);
			        ad.setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"));
			        ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DAIALOG_BUTTON_CLOSE"), null);
			        ad.setCancelable(false);
			        ad.show();
					return true;
					
				}
				
				NewPattern(url);
				
				// A NewPattern match opens outside the browser; a Pattern match below shows the
				// blocked dialog instead of loading.
				if(NewPattern(url)){
					view.stopLoading();
					NewWindowOpen(url,view,"NewWindow");
					return true;
				}
				
				if(Pattern(url)){
					
			        AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			        ad.setIcon(android.R.drawable.ic_dialog_alert);
			        ad.setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"));
			        ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null);
			        ad.setCancelable(false);
			        ad.show();
					return true;
				}
				
				// Save dialog popup page: close this tab after a delay
				if((url.endsWith("/before_popup.html")||url.endsWith("/popup.html")) && mBrowserController.CalrarelCheck()){
					if(calrarelTimer != null)
						calrarelTimer.cancel();
					calrarelTimer=null;
					calrarelTimer = new Timer();
			        calrarelTimerTask = new CalrarelTimerTask();
					calrarelTimer.schedule(calrarelTimerTask, 5 * 1000);
				}
				
				// The base class returns false, so the WebView loads the URL itself.
				return super.shouldOverrideUrlLoading(view, url);
			}else{
				view.stopLoading();
				NewWindowOpen(url,view,"tel");
				return true;
			}
			
		}

		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			
			isPageStarted = true;
			
			super.onPageStarted(view, url, favicon);
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
				// The tab is shown through the controller on API 22 and above only.
				mBrowserController.showTab(LightningV.this);
			}
			mBrowserController.cahngePosisionDrawerList(LightningV.this);
			
			Uri u=Uri.parse(url);
			sQueryString=u.getQuery();

			
			String[] Accesssplit=url.split("\\?");
			sAccessUrl=Accesssplit[0];
			
			
			if (isShown()) {
				mBrowserController.updateUrl(Accesssplit[0]);
			}

			
			// Update the progress bar when page loading
			mBrowserController.update();
			start=System.currentTimeMillis();
		}

		@SuppressLint("JavascriptInterface")
		@Override
		public void onPageFinished(final WebView view, final String url) {
			
			// Captured before the flag resets so the extension check further down still knows
			// whether this finish followed a start.
			boolean wasPageStarted = isPageStarted;
			//CHINURL対応
			isPageStarted = false;
			
			//クリップボード
			clearClipboard();
			
			stop=System.currentTimeMillis();
			sTimeTaken=String.valueOf(stop-start);
			
			super.onPageFinished(view, url);
			if("ACTIVE".equals(IsActiveAccesslog)){

				if(urlCheck(url)){
					try {
						Api();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
			}

			// Title falls back from the page title to its URL and then to the localized new-tab
			// caption.
			String title = view.getTitle();
			if ((title != null) && (!title.equals(""))) {

				mTitle.setTitle(title);

			} else {

				title = view.getUrl();
				if ((title != null) && (!title.equals(""))) {

					mTitle.setTitle(title);

				} else {

					mTitle.setTitle(CommonFunction.getLanguae(mActivity, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB"));

				}

			}
			
			if (BrowserExtensionManager.isSupported() && wasPageStarted) {
				BrowserExtensionManager browserExtensionManager =
						FavoriteLoadURL.getInstance().browserExtensionManager;
				
				browserExtensionManager.checkAndExecuteExtension(url, mWebView, view,
						BrowserExtensionManager.ManifestCheckTiming.CheckTimingPageFinished);
			}
			
			//CHINURL対応
			if("".equals(mBrowserController.getMailToString()) == false ){
				// A pending mailto address is used once: on a mobile mail page it starts the
				// compose-fill timers and is cleared in the controller straight away.
				if(url.matches("http(s)?://mail.google.com/mail/mu/mp/.+")){
					setJSTimer(url, mBrowserController.getMailToString(), 0);
					mBrowserController.setMailToString("");
				}
			}
			// window.print is replaced after every load because each new page starts with a fresh
			// script context; the replacement calls the print bridge.
			if(mWebView != null){
				mWebView.loadUrl("javascript:window.print = function () {window.CalrarelSecurityBrowser.print();};");
			}else{
				view.loadUrl("javascript:window.print = function () {window.CalrarelSecurityBrowser.print();};");
			}
			
			//Deputize
			
			String jsText = LightningViewSetting.DeputizeConfigCheck(url,mActivity);
			// Deputize and default-input scripts come back as javascript: URLs, or an empty string
			// when none applies to this URL.
			if(!"".equals(jsText)){
				view.loadUrl(jsText);
			}
			
			//DefaultInput
			
			jsText = LightningViewSetting.DefaultSubstitutionInput(url);
			
			Log.e("", "jsText:"+url);
			Log.e("", "jsText:"+jsText);
			
			if(!"".equals(jsText)){
				view.loadUrl(jsText);
			}
			
		}

		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			// The request-based error callback is folded into the legacy one so both levels share
			// the dialog logic.
			onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
		}

		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {

			// A market: link that failed to load is opened outside the browser instead of
			// reporting an error.
			if (failingUrl.startsWith("market://")){
				view.stopLoading();
				NewWindowOpen(failingUrl,view,"");
				return;
			}
			// Only a failure of the URL the WebView currently shows triggers the dialog; failures
			// of other resources such as images are ignored.
			if (failingUrl.equals(view.getUrl())) {

				String errorText = "";

				// Each known error code maps to a localized message; any other code uses the
				// unknown-error text.
				if (errorCode == WebViewClient.ERROR_UNKNOWN) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
				} else if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_HOST_LOOKUP, "ERROR_HOST_LOOKUP");
				} else if (errorCode == WebViewClient.ERROR_AUTHENTICATION) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
				} else if (errorCode == WebViewClient.ERROR_PROXY_AUTHENTICATION) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
				} else if (errorCode == WebViewClient.ERROR_CONNECT) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_CONNECT, "ERROR_CONNECT");
				} else if (errorCode == WebViewClient.ERROR_IO) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_IO, "ERROR_IO");
				} else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_TIMEOUT, "ERROR_TIMEOUT");
				} else if (errorCode == WebViewClient.ERROR_REDIRECT_LOOP) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_REDIRECT_LOOP, "ERROR_REDIRECT_LOOP");
				} else if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNSUPPORTED_SCHEME, "ERROR_UNSUPPORTED_SCHEME");
				} else if (errorCode == ERROR_FAILED_SSL_HANDSHAKE) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_FAILED_SSL_HANDSHAKE, "ERROR_FAILED_SSL_HANDSHAKE");
				} else if (errorCode == ERROR_BAD_URL) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_BAD_URL, "ERROR_BAD_URL");
				} else if (errorCode == ERROR_FILE) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE, "ERROR_FILE");
				} else if (errorCode == ERROR_FILE_NOT_FOUND) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_FILE_NOT_FOUND, "ERROR_FILE_NOT_FOUND");
				} else if (errorCode == ERROR_TOO_MANY_REQUESTS) {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
				} else {
					errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN");
				}

				// Display the error message
				final StringBuilder alertDialogMessageBuilder = new StringBuilder();
				// The description is appended in parentheses, so text "T" and description "D" show
				// as "T(D)".
				alertDialogMessageBuilder.append(errorText);

				// Only add the description if we were given one
				if ((description != null) && (!description.equals(""))) {
					alertDialogMessageBuilder.append("(" + description + ")");
				}
				// Build the alert dialog
				new AlertDialog.Builder(mActivity).setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_TITLE, "ERROR_TITLE")).setMessage(alertDialogMessageBuilder.toString())
						.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							}
						}).setCancelable(false).show();
				
				// Timing is updated so sTimeTaken reflects the failed load, but no access log is
				// sent from here.
				stop=System.currentTimeMillis();
				sTimeTaken=String.valueOf(stop-start);
			}
			
			
		}

		//Drive送信対応
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// The WebView calls this off the UI thread. With Drive forbidden, a request whose URL
			// contains the drive_url string gets the stub response and a warning; an exception
			// falls back to normal loading.
			if ("FORBIDDEN".equals(DriveForbidden)) {
				try{
					if (url.contains(mActivity.getString(R.string.drive_url))) {
						DriveForbiddenAleart();
						return getResponseData();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			return super.shouldInterceptRequest(view, url);
		}
		@SuppressLint("NewApi")
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			if ("FORBIDDEN".equals(DriveForbidden)) {
				try{
					if (request.getUrl().toString().contains(mActivity.getString(R.string.drive_url))){
						DriveForbiddenAleart();
						return getResponseData();
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			} else if(BrowserExtensionManager.isSupported()){
				// Extensions may serve a response only when Drive is not forbidden; a null
				// response lets the request load normally.
				BrowserExtensionManager browserExtensionManager = FavoriteLoadURL.getInstance().browserExtensionManager;
				Uri uri = request.getUrl();
				WebResourceResponse browserExtensionResponse = browserExtensionManager.getWebResourceResponse(uri);
				
				if(browserExtensionResponse != null){
					return browserExtensionResponse;
				}
			}
			return super.shouldInterceptRequest(view, request);
		}
		
		/**
		 * Runs from the WebView's request thread, so it hops to handler before touching any
		 * dialog.
		 */
		private void DriveForbiddenAleart(){
			new Thread(new Runnable(){
				public void run() {
					handler.post(new Runnable() {
			            @Override
			            public void run() {
			                if(DriveForbiddenAlert != null){
			                	return;
			                }
			                
							AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
							builder.setTitle(
			                		CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_TITLE, "DRIVE_SAVE_FORBIDDEN_TITLE"));
							builder.setMessage(
			                		CommonFunction.getLanguae(mActivity, R.string.DRIVE_SAVE_FORBIDDEN_MESSAGE, "DRIVE_SAVE_FORBIDDEN_MESSAGE"))
			                        .setCancelable(true)
			                        .setNegativeButton(
			                        		CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"),
			                        		new DialogInterface.OnClickListener() {
									            @Override
									            public void onClick(final DialogInterface dialog, final int id) {
									            	DriveForbiddenAlert = null;
									            }
									        });
							DriveForbiddenAlert = builder.create();
			                DriveForbiddenAlert.show();
			            }
					});
				}
				}).start();
		}
		
		//Drive送信対応
		private WebResourceResponse getResponseData() throws UnsupportedEncodingException {
	        // The blocked request receives a short "Access Denied" body typed text/css rather than
	        // the real content.
	        final byte[] data = "Access Denied".getBytes(StandardCharsets.UTF_8);

	        final ByteArrayInputStream byteArrayInputStream =
	                new ByteArrayInputStream(data);

	        return new WebResourceResponse(
	        		"text/css",
	                "UTF-8",
	                byteArrayInputStream);
	    }
		
		@Override
		public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
			// Each challenge shows the login dialog; the request waits on handler until a button
			// is pressed.
			showHttpAuthDialog(handler, host, realm, null, null, null);
		}

		/**
		 * Show a dialog to prompt the user to enter credentials for the
		 * WebView's page to proceed.
		 * 
		 * @param handler
		 *            The handler to resume when credentials are entered
		 * @param host
		 *            The host you are supplying the credentials for
		 * @param realm
		 *            The realm for the credentials you are supplying
		 * @param title
		 *            not used
		 * @param name
		 *            not used
		 * @param password
		 *            not used
		 */
		private void showHttpAuthDialog(final HttpAuthHandler handler, final String host, final String realm, String title, String name, String password) {
			// Create the basic HTTP authentication dialog
			
			LayoutInflater mFactory = LayoutInflater.from(mActivity);
			
			final View namePasswordView = mFactory.inflate(R.layout.basic_dialog, null);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_TITLE, "BASIC_AUTH_TITLE")).setMessage(CommonFunction.getLanguae(mActivity, R.string.BASIC_AUTH_MESSAGE, "BASIC_AUTH_MESSAGE"))
					.setView(namePasswordView).setCancelable(false);
			
			builder.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_LOGIN, "DIALOG_BUTTON_LOGIN"), new DialogInterface.OnClickListener() {
				
				@Override
				
				public void onClick(final DialogInterface dialog, final int button) {
					
					// Host and realm are recorded with the controller; onDestroy later passes the
					// stored pairs to setHttpAuthUsernamePassword with null credentials.
					mBrowserController.setBasicData(host, realm);

					String username = ((EditText) namePasswordView.findViewById(R.id.username_edit)).getText().toString();
					EditText passwordEdit = namePasswordView.findViewById(R.id.password_edit);

					passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
					String password = passwordEdit.getText().toString();

					// proceed resumes the paused request with the typed credentials; Cancel below
					// aborts it, and the dialog cannot be dismissed any other way.
					handler.proceed(username, password);

				}

			});
			builder.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int button) {
					// Cancel the request
					handler.cancel();
				}

			});
			builder.setCancelable(false);
			// Show the dialog
			builder.create().show();

		}
		

		@Override
		public void onLoadResource(final WebView view, final String url) {
		}

		
		@Override
		public void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
			// Redraw on zoom change happens only for a visible view.
			if (view.isShown()) {
				LightningV.this.invalidate();
			}
		}
		

		/*
		 * Asks the user whether to continue when the page's own host has an
		 * SSL error.
		 */
		@Override
		public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
			// The host of the failing URL is held in originalHost and the current page host in
			// errorHost. When both parse and differ, the error comes from another host and is
			// cancelled silently; otherwise the user is asked, with the host shown in the message.
			URL originalUrl = null;
			URL errorUrl = null;
			
			try {
				errorUrl = new URL(error.getUrl());
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
				
			}	
			
			String originalHost = null;
			String errorHost = null;
			if (errorUrl != null) {
				 originalHost = errorUrl.getHost();
			
				try {
					 originalUrl = new URL(view.getUrl());
					 errorHost = originalUrl.getHost();
					 if (!originalHost.equals(errorHost)) {
						 // Resources of other hosts with SSL errors are refused
						 handler.cancel();
						 return;
					 }
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			else {
				// If the error URL cannot be parsed, the host shown comes from the page URL, or is
				// empty when that fails too.
				try {
					originalUrl = new URL(view.getUrl());
					 originalHost = originalUrl.getHost(); 
				} catch (MalformedURLException e) {
					e.printStackTrace();
					originalHost = "";
				}
			}
			
			// The message is "Error Code:" and the primary error number, a line break, then the
			// front text, the host and the behind text; error 3 on "h.example" reads "Error
			// Code:3" then front + "h.example" + behind.
			String message = "Error Code:" + error.getPrimaryError() + "\n";
			String errorText = "";
			errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT");
			message += errorText;
			message += originalHost;
			errorText = CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_MESSAGE_BEHIND, "ERROR_SSL_MESSAGE_BEHIND");
			message += errorText;
			
			
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(CommonFunction.getLanguae(mActivity, R.string.ERROR_SSL_TITLE, "ERROR_SSL_TITLE"));
			builder.setMessage(message).setCancelable(true)
			.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CONTINUE, "DIALOG_BUTTON_CONTINUE"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					handler.cancel();
				}
			});
			builder.create().show();
					
		}

	}
	

	private WebSettings mSettings;
	
	/**
	 * NewPattern is checked first, so a URL in both lists opens outside the browser rather than
	 * being blocked. A true result means the URL has been dealt with and the caller must not load
	 * it.
	 */
	public boolean UrlCheack(String url) {
		
		if (NewPattern(url)) {
			NewWindowOpen(url, mWebView, "NewWindow");
			return true;
		}else if (Pattern(url)) {
			
			AlertDialog.Builder ad = new AlertDialog.Builder(mActivity);
			ad.setIcon(android.R.drawable.ic_dialog_alert);
	        ad.setTitle(CommonFunction.getLanguae(mActivity, R.string.FORBIDDEN_URL, "FORBIDDEN_URL"));
	        ad.setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null);
	        ad.setCancelable(false);
			ad.show();
			
			return true;
		}
		return false;
	}
	
	/**
	 * Hands the URL to whichever app handles ACTION_VIEW for it; view and name do not affect the
	 * result.
	 */
	public void NewWindowOpen(String url, WebView view,String name) {
		// Open the URL outside this browser
	    Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
	  	mActivity.startActivity(i);
	}
	
	
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return type;
	}
	
	/**
	 * Check whether the URL matches one of the patterns to open in a new window.
	 * 
	 * @return true if a pattern matches
	 */
	public boolean NewPattern(final String url) {

		// An empty list never matches; empty entries are skipped, and find lets a pattern match
		// anywhere in the URL.
		int patternCount=NewWindowURLPatternURL.size();
		if(patternCount==0){
			return false;
		}
		for (int i=0;i<patternCount;i++) {
			String PatternChek=NewWindowURLPatternURL.get(i);
			if(!"".equals(PatternChek)){
				
				if(PatternChek.endsWith("+") && !PatternChek.endsWith(".+")){
					String CheckPattern = PatternChek.substring(0,PatternChek.length()-1);
				 	CheckPattern=CheckPattern+".+";
					PatternChek=CheckPattern;
				}
				
				if (java.util.regex.Pattern.compile(PatternChek).matcher(url).find()){
					return true;
				}else{
					if(1==patternCount-i){
						return false;
					}
				}
			}
		}
		return false;
	}

	
	
	
	/**
	 * Check whether the URL is forbidden by the link control patterns.
	 * 
	 * @return true if the URL is forbidden
	 */
	public boolean Pattern(final String url) {
		
		// ACCEPT maps to mode "For" and DENY to "Exc"; any other value leaves mode empty and the
		// method returns false for every URL.
		String mode;

		if("ACCEPT".equals(linkControl)){
			mode="For";
		}else if("DENY".equals(linkControl)){
			mode="Exc";
		}else{
			mode="";
		}
		
		int patternCount=URLPatternUrl.size();
		
		boolean forbidden = false;
	
		int i = 0;
		
		if("Exc".equals(mode)){
			 forbidden = true ;
		}
		for ( i=0;i<patternCount;i++) {
			
			String PatternChek=URLPatternUrl.get(i);
			if(!"".equals(PatternChek)){
				
				java.util.regex.Pattern pattern= java.util.regex.Pattern.compile(PatternChek);
				if (pattern.matcher(url).find()){
					// A match also turns off the activity's indeterminate progress indicator.
					mActivity.setProgressBarIndeterminateVisibility(false);
					
					if("For".equals(mode)){
						 forbidden = true;
						 break;
					}else if("Exc".equals(mode)){
						 forbidden = false;
						 break;
					}
							
				}else{
					
					// A miss on the last list entry means nothing matched, giving allowed in "For"
					// mode and forbidden in "Exc" mode.
					if(1==patternCount-i){
						
						if("For".equals(mode)){
							 forbidden = false;
							 break;
						}else if("Exc".equals(mode)){
							 forbidden = true;
							 break;
						}
						
					}
					
				}
				
			}
		}
		// A URL forbidden in "Exc" mode is still allowed when Matchssodevice recognises it as a
		// login page or about:blank.
		if("Exc".equals(mode) && forbidden ==true){
			if(Matchssodevice(url)){
				forbidden = false;
			}else{
				forbidden = true;
			}
		}
		return forbidden;
	}
	
	//APIをリクエストするばしょ
	public void Api() throws IOException {
	
		// An empty status is sent as "200".
		if("".equals(sHttpStatus)){
			sHttpStatus="200";
		}
		
		
		if(mWebView != null){

			FavoriteLoadURL app = (FavoriteLoadURL)mActivity.getApplicationContext();
			
			//クラウドからのUserAgent
			String UserAgent=app.getUserAgent();
			
			// The request carries the user's identity from the application, the values gathered by
			// the page callbacks and the cloud user agent, and goes through the proxy read in the
			// constructor; nothing is sent once the WebView is destroyed.
			WebAccessLogApplyManager client = new WebAccessLogApplyManager(mActivity, app.getConnextName());
			client.setUid(app.getsMailAddress(),app.getsDomain(),UserAgent);
	        client.setOperatorUniqueID(sOperatorUniqueID);
	        client.setAccessUrl(sAccessUrl);
	        client.setQueryString(sQueryString);
	        client.setReferrer(sReferrer);
	        client.setHttpStatus(sHttpStatus);
	        client.setTimeTaken(sTimeTaken);
	        client.setUserAge(sAgent);
	        if(UserAgent != null)
	        client.setUserAgent(UserAgent);
	        client.setMethod(sMethod);
	        client.setIsBehaveAsSecurityBrowser(BundleContents.ISBEHAVEASSB);
	        client.ApiRequest(proxy);

	        
	        sHttpStatus="";
			
		}
	}
	/**
	 * Substring match against six login URL string resources, plus an exact match for about:blank.
	 */
	public boolean Matchssodevice(String url) {
		
		if(!(url.indexOf(mActivity.getString(R.string.login_url_calrarel))==-1)){
			return true;
		}
		if(!(url.indexOf(mActivity.getString(R.string.login_url_accounts))==-1)){
			return true;
		}
		if(!(url.indexOf(mActivity.getString(R.string.login_url_google))==-1)){
			return true;
		}
		if(!(url.indexOf(mActivity.getString(R.string.login_url_calrarel3))==-1)){
			return true;
		}
		if(!(url.indexOf(mActivity.getString(R.string.login_url_kddi))==-1)){
			return true;
		}
		if(!(url.indexOf(mActivity.getString(R.string.login_url_education))==-1)){
			return true;
		}
		if(url.equals("about:blank")){
			return true;
		}
		return false;
	}

	
	/**
	 * Runs only when clipboard use is disallowed. A non-empty text in the first clip item is
	 * replaced with an empty plain-text clip; non-text clips are left, and any exception from the
	 * clipboard service is ignored.
	 */
	private void clearClipboard() {
		
    	// Clear the clipboard when clipboard use is not allowed
		if(IsAvailabeClipboard){ return;}
    	
    	try{
	    	ClipboardManager cm = (ClipboardManager)mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
	    	ClipData clipData1 = cm.getPrimaryClip();
	    	ClipData clipData2 = ClipData.newPlainText("","");
	    	if(clipData1 != null && clipData1.getItemCount() > 0){
	            CharSequence sq = clipData1.getItemAt(0).getText();
	            
	    	    if (sq != null && !sq.toString().equals("")) {
	                cm.setPrimaryClip(clipData2);
	    	    }
	    	}
    	} catch(Exception e){
    	}
    	
	}
	
	public void clearSslPreferences() {
		if (mWebView != null) {
			mWebView.clearSslPreferences();
		}
	}
	public void clearHistory() {
		if (mWebView != null) {
			mWebView.clearHistory();
		}
	}
	public void setWebViewClient(final WebViewClient client) {
		if (mWebView != null) {
			mWebView.setWebViewClient(client);
		}
	}
	public void removeAllViews() {
		if (mWebView != null) {
			mWebView.removeAllViews();
		}
	}
	public void destroyDrawingCache() {
		if (mWebView != null) {
			mWebView.destroyDrawingCache();
		}
	}
	
	public boolean urlCheck(final String url) {
		if (url.startsWith("https://")) {
			return true;
		} else if (url.startsWith("http://")) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Closes this tab on the UI thread when run.
	 */
	@SuppressLint("NewApi")
	public class CalrarelTimerTask extends TimerTask {

		/**
		 * Runs on the Timer thread and posts the tab removal to handler so the controller is
		 * called on the handler's thread.
		 */
		@Override
		public void run() {
			
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                mBrowserController.deletetab(LightningV.this,1);
	            }
	        });
		}

	}
	
	//CHINURL対応
	public class GoogleJsTimerTask extends TimerTask {
		String jsText;
		public GoogleJsTimerTask(String text){
			jsText = text;
		}

		/**
		 * Loads jsText through loadUrl, so UrlCheack applies, then cancels and clears jsTimer so
		 * it fires no more.
		 */
		@Override
		public void run() {
			Log.e("", "jsText:GoogleJsTimerTask");
			loadUrl(jsText);

			if(jsTimer !=null){
				jsTimer.cancel();
			}
			jsTimer = null;
		}
	}
	
	/**
	 * Two-step compose fill: load 0 replaces any running timer and schedules a JsTimerTask after
	 * 500 ms; that task loads the URL with "#co" and calls back with load 1, which cancels jsTimer
	 * and, 500 ms later, writes the address into the composeto field.
	 */
	private void setJSTimer(String url, String MailToString, int load){
		
		if(load == 1){
			if(jsTimer != null)
				jsTimer.cancel();
			jsTimer = null;
			Log.d("", "========####========");
			
			// This Handler binds to the calling thread's looper; the load-1 call comes from
			// runOnUiThread, so the delayed script runs on the UI thread. The address is read from
			// jsTimerTask and passed through LightningViewSetting.escapeJs before it goes inside
			// the single-quoted script string.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					String jsText = "javascript:document.getElementById('composeto').value = '" + LightningViewSetting.escapeJs(jsTimerTask.MailToString) + "'";
					Log.d("", "javascript:" + jsText);
					loadUrl(jsText);
				}
			}, 500);
		}else{
			if(jsTimer != null)
				jsTimer.cancel();
			jsTimer = null;
			jsTimer = new Timer();
			jsTimerTask = new JsTimerTask(url, MailToString, load);
			jsTimer.schedule(jsTimerTask, 500);
		}
	}
	
	/**
	 * Carries the page URL, the address and the step; Load 0 starts the repeating step and any
	 * other value fills the field at once.
	 */
	public class JsTimerTask extends TimerTask {
		
		String Url;
		String MailToString;
		int Load;
		
		public JsTimerTask(String url, String mailToString, int load){
			Url = url;
			MailToString = mailToString;
			Load = load;
		}
		@Override
		public void run() {
			
			if(Load == 0){
				// Reschedules on the same jsTimer with a 1000 ms period starting now; the run that
				// reaches setJSTimer with load 1 cancels jsTimer, which ends the repetition.
				jsTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								loadUrl(Url + "#co");
								setJSTimer(Url, MailToString, 1);
							}
						});
					}
				}, 0, 1000);
			}else{
				Log.d("", "========GO========");
				// Same escaped fill as the load-1 branch of setJSTimer, done directly.
				String jsText = "javascript:document.getElementById('composeto').value = '" + LightningViewSetting.escapeJs(MailToString) + "'";
				loadUrl(jsText);
			}
			
		}

	}

}
