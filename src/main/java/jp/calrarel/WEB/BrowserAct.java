/*
 * Runs a tabbed in-app browser inside one Activity. Each tab is a LightningV kept in mWebViews.
 * LightningVAdapter lists the tabs in a drawer, and showTab places one of them, mCurrentView, in
 * mBrowserFrame. onCreate copies the session settings out of BundleContents in getBundle,
 * registers the device for push through GAEClient, builds and wires the views in initialize, and
 * only then opens the first tab. Tabs call back through the BrowserCont methods to update the URL
 * field and progress, open new windows and file choosers, and set the calrarel opener tab.
 * onDestroy clears the clipboard, cookies, web storage and saved WebView data, and unregisters
 * push.
 */
package jp.calrarel.WEB;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteAddView;
import jp.calrarel.FAVO.FavoriteFolderActivity;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.FCM.GAEClient;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.SignOutTask;

/**
 * Serves as the BrowserCont for every tab. Many view and state fields are static and are
 * reassigned each time initialize runs, so they always point at the most recently initialized
 * instance.
 */
public class BrowserAct extends Activity implements BrowserCont {

    /**
     * Item ids for the options menu, added in onCreateOptionsMenu and dispatched by one switch in
     * onOptionsItemSelected. That switch also handles 100 and R.id.action_new_tab, so every value
     * must differ from the others and from those two.
     */
    public static final int MENU_NEW_TAB = 0;
    public static final int MENU_FORWARD = 1;
    public static final int MENU_RELOAD = 2;
    public static final int MENU_HIDE_URL_BAR = 3;
    public static final int MENU_BOOKMARKS = 4;
    public static final int MENU_ADD_BOOKMARK = 5;
    public static final int MENU_SIGN_OUT = 6;
    public static final int MENU_BACK = 7;
    public static final int MENU_SHOW_URL_BAR = 8;
    public static final int MENU_CLOSE_TAB = 9;
    public static final int MENU_TAB_LIST = 10;
    public static final int MENU_CLOSE_TAB_LIST = 11;
    /**
     * Request code for the camera permission prompt raised in onShowFileChooser.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;

    /**
     * Colour resolved from the theme attribute numberColor in initialize and used to paint tab
     * numbers in writeOnDrawable.
     */
    private static int mNumberIconColor;
    /**
     * Action bar height in pixels, raised to 48 dp when the theme value is smaller. It is also the
     * width and height of the bitmap that writeOnDrawable draws.
     */
    private static int mActionBarSize;
    /**
     * The same height in dp. writeOnDrawable uses it to choose the text size.
     */
    private static int mActionBarSizeDp;
    /**
     * Kept parallel to mWebViews: newTab appends one id per tab, and each delete path removes the
     * entry at the same index, so both lists stay the same length.
     */
    private static List<Integer> mIdList = new ArrayList<>();
    /**
     * Next tab id to hand out. It is static and initialize never resets it, so it keeps counting
     * across activity instances. newTab resumes timers only while it is still 0, which happens
     * only for the first tab in the process.
     */
    private static int mIdGenerator = 0;
    /**
     * Static reference to the current instance, set in initialize. New tabs are built with it, and
     * getActivity returns it.
     */
    private static Activity mActivity;
    private static LightningVAdapter mTitleAdapter;
    private static ProgressBar mProgress;
    private static AutoCompleteTextView mSearch;
    private static FrameLayout mBrowserFrame;
    private static ListView mDrawerList;
    private static RelativeLayout mDrawer;
    private static DrawerLayout mDrawerLayout;
    private static ActionBarDrawerToggle mDrawerToggle;
    private static ActionBar mActionBar;
    private static ClickHandler mClickHandler;
    private static final int API = android.os.Build.VERSION.SDK_INT;
    /**
     * Clear icon shown at the right of the URL field. The touch handler uses its bounds to decide
     * whether a tap hits it.
     */
    private static Drawable dRight = null;
    /**
     * newTab and drawer clicks reset this flag. The delete paths send the task to the back only
     * when it is set and the removed tab was on screen.
     */
    private static boolean mIsNewIntent = false;
    private static Context mContext;
    /**
     * Pending array callback for the current file chooser. onShowFileChooser answers an older one
     * with null before replacing it, and onActivityResult answers it once and clears it.
     */
    private static ValueCallback<Uri[]> filePathCallback;
    /**
     * Session settings copied from BundleContents in getBundle. The string flags among them are
     * compared against literals such as "HIDE", "FORBIDDEN" and "AVAILABLE".
     */
    String InitialURL;
    String IsAvailabeAttachFilePreview;
    String IsForbiddenPersonalBookMark;
    String IsHideAddressBar;
    String sUserAgent;
    String MailToString;
    String PrimaryGoogleAppsDomain;
    String sMailAddress;
    String sDomain;
    String iPosition;
    boolean IsAvailableClipboard;
    int sConnectName;
    int SignoutSeconds;
    int LockOutSecounds;
    /**
     * Push registration id, read from preference_ary_favorite_logout[1] in getBundle and again in
     * pushSignUp.
     */
    private String registerId;
    ArrayList<String> SharedBookMarkNAME;
    ArrayList<String> SharedBookMarkURL;
    /**
     * Tab currently attached to mBrowserFrame. It can be null after a long press of BACK or in the
     * last-tab branch of a delete, so several callers fall back to mWebViewsFirstView.
     */
    private LightningV mCurrentView;
    /**
     * The application object, cast to FavoriteLoadURL in onCreate. It carries the queued URL state
     * and the session values set in getBundle.
     */
    FavoriteLoadURL appState;
    private String mCameraPhotoPath;
    SignOutTask signouttask;
    /**
     * Map from host to realm, filled by setBasicData and handed out by getBasicData.
     */
    HashMap<String, String> basicData;
    /**
     * When true, deletetab shows openerTab instead of a neighbouring tab and then resets the flag.
     * It is set through CalrarelCheck(boolean, LightningV).
     */
    boolean calrarel;
    LightningV openerTab;
    SharedPreferences pref;
    /**
     * Whether the URL bar row is visible. ActionBarCheck may hide the action bar only while this
     * is false.
     */
    boolean URLBar;

    /**
     * Single-Uri callback for the chooser started by openFileChooser. onActivityResult answers it
     * and then clears it.
     */
    private static ValueCallback<Uri> mUploadMessage;
    /**
     * Custom view and its fullscreen holder. onHideCustomView removes the holder from the decor
     * view and clears both references.
     */
    private static View mCustomView;
    private static FullscreenHolder mFullscreenContainer;
    /**
     * Uri of the camera target file. onActivityResult falls back to it for the single-Uri callback
     * when no picked file comes back.
     */
    private Uri mCapturedImageURI = null;
    /**
     * The tab list. The drawer adapter is built on this same list object, so any change to it must
     * be followed by notifyDataSetChanged before the drawer shows it.
     */
    private List<LightningV> mWebViews = new ArrayList<>();

    /**
     * Startup order matters: the data reset, then getBundle, initialize, the sign-out task and
     * finally the first tab.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context must be a FavoriteLoadURL; any other class makes this cast throw
        // ClassCastException.
        appState = ((FavoriteLoadURL) getApplicationContext());
        appState.setLockCheack(false);

        appState.setLogin(true);

        MailToString = "";

        basicData = new HashMap<String, String>();

        // Only on a fresh start: web storage and cookies are cleared, and the logout flag in
        // preference_ary_favorite_logout[0] is reset to empty. onDestroy sets that same flag to
        // "AUTOLOGOUT".
        if (savedInstanceState == null) {
            cookies();
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
            editor.commit();
        }

        // getBundle must come first because it sets pref and the sign-out seconds that SignOutTask
        // needs. initialize must come before newTab because newTab uses mTitleAdapter and
        // mDrawerList, which initialize creates.
        getBundle();
        initialize();

        signouttask = new SignOutTask(SignoutSeconds, LockOutSecounds, this, this);
        // Opens the first tab on InitialURL with clearData true and shows it right away.
        newTab(InitialURL, true, true, 0);

        calrarel = false;
        URLBar = false;

        // Unless the address bar is forced hidden, the preference_ary_urlbar[0] value decides
        // visibility. "1" makes the row INVISIBLE, so it still takes up layout space; any other
        // value shows it. UrlSet writes this same key.
        if (!("HIDE".equals(BundleContents.HIDEADDRESSBAR))) {
            String UrlSet = pref.getString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "");
            Log.d("", "UrlSet:" + UrlSet);
            if ("1".equals(UrlSet)) {
                URLBar = false;
                final LinearLayout ll = findViewById(R.id.searchLinear);
                ll.setVisibility(View.INVISIBLE);
            } else {
                URLBar = true;
                final LinearLayout ll = findViewById(R.id.searchLinear);
                ll.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies the BundleContents values into fields and appState, and registers for push in
     * between. RegisterID.getRegisterID runs before the id is read from
     * preference_ary_favorite_logout[1].
     */
    private synchronized void getBundle() {

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();

        RegisterID.getRegisterID(this);
        registerId = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");

        InitialURL = BundleContents.SSODEVICE;
        iPosition = BundleContents.USERPOSITION;
        IsAvailabeAttachFilePreview = BundleContents.FILEPREVIEW;
        sUserAgent = BundleContents.USERAGENT;
        IsHideAddressBar = BundleContents.HIDEADDRESSBAR;
        sMailAddress = BundleContents.MAILADDRESS;
        sDomain = BundleContents.DOMAIN;
        IsForbiddenPersonalBookMark = BundleContents.FORBIDDENBOOKMARK;
        sConnectName = BundleContents.CONNECTNAME;
        SignoutSeconds = BundleContents.SIGNOUTSECOND;
        LockOutSecounds = BundleContents.LOCKOUTSECOND;
        SharedBookMarkURL = BundleContents.SHAREDBMURL;
        SharedBookMarkNAME = BundleContents.SHAREDBMNAME;
        String rMail = BundleContents.RMAILADDRESS;

        // Unless clipboard use is "AVAILABLE", the window gets FLAG_SECURE, which blocks
        // screenshots and display on non-secure screens, and clearClipboard empties the clipboard
        // at each lifecycle step.
        IsAvailableClipboard = false;
        if ("AVAILABLE".equals(BundleContents.CLIPBOARD)) {
            IsAvailableClipboard = true;
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Push registration runs here, after sDomain and sMailAddress are set, because pushSignUp
        // derives the server domain from them.
        pushSignUp(editor, rMail);
        appState.setMailAddress(sMailAddress);
        appState.setsDomain(sDomain);
        appState.setsConnectName(sConnectName);
        appState.setSignoutSeconds(SignoutSeconds);
        appState.setLockOutSecounds(LockOutSecounds);

    }

    @Override
    protected void onPostResume() {
        clearClipboard();
        super.onPostResume();
    }

    @Override
    protected void onRestart() {
        if ("LOCKOUT".equals(pref.getString(getResources().getStringArray
                (R.array.preference_ary_favorite_logout)[0], ""))) ;
        clearClipboard();
        super.onRestart();
    }

    @Override
    protected void onStart() {
        clearClipboard();
        super.onStart();
    }

    @Override
    protected void onStop() {
        clearClipboard();
        super.onStop();
    }

    @Override
    protected void onResume() {
        // Runs the sign-out check and cancels the timer, resumes the current tab and loads any
        // queued URL. If no current tab exists, the layout is rebuilt.
        super.onResume();

        pref = PreferenceManager.getDefaultSharedPreferences(this);
        // SignOutCheck runs first. Only after it is CancelTimer called on signouttask.
        CommonFunction.SignOutCheck(this, this);
        if (signouttask != null) signouttask.CancelTimer();

        ActionBarCheck();

        if (mCurrentView != null) {
            mCurrentView.resumeTimers();
            mCurrentView.onResume();
            // A non-empty state from appState is loaded once into the current tab, then set to
            // empty so a later resume does not load it again.
            String state = appState.getState();
            if (!"".equals(state)) {
                Log.d("", "LoadURL:" + state);
                mCurrentView.loadUrl(state);
                appState.setState("");
            }
            // A "0" in preference_ary_pdf[1] marks a pending document URL stored in
            // preference_ary_pdf[0]. The flag is cleared first, so the URL opens only once. The
            // URL is appended to the google_docs_url string and loaded into the current tab below
            // KitKat, or into a new cleared tab from KitKat on.
            if ("0".equals(pref.getString(getResources().getStringArray(R.array.preference_ary_pdf)[1], ""))) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(getResources().getStringArray(R.array.preference_ary_pdf)[1], "");
                editor.commit();
                String url = pref.getString(getResources().getStringArray(R.array.preference_ary_pdf)[0], "");
                String GoogleDocs = mActivity.getString(R.string.google_docs_url);
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    mCurrentView.loadUrl(GoogleDocs + url);
                } else {
                    newTab(GoogleDocs + url, true, false, 7);
                }
            }
        } else {
            // With no current tab, initialize rebuilds the layout; this also empties mWebViews and
            // mIdList.
            initialize();
        }
        initializePreferences();
        // Every listed tab reapplies its preferences with this activity as context.
        if (mWebViews != null) {
            for (int i = 0; i < mWebViews.size(); i++) {
                if (mWebViews.get(i) != null) {
                    mWebViews.get(i).initializePreferences(this);
                } else {
                    mWebViews.remove(i);
                }
            }
        } else {
            initialize();
        }
    }

    /**
     * Stores rMail, picks the server domain, and registers the stored push id with the server.
     */
    private synchronized void pushSignUp(SharedPreferences.Editor editor, String rMail) {

        // rMail goes to preference_ary_favorite_logout[2] before the request, and is written there
        // again after a reply containing "200".
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], rMail);
        editor.commit();

        GAEClient client = new GAEClient(BrowserAct.this);
        // Domain choice: sDomain when non-empty, otherwise the text after '@' in sMailAddress
        // ("name@host" gives "host"; with no '@', indexOf is -1 and substring(0) keeps the whole
        // string). A non-empty preference_ary_favorite_url[0] overrides both.
        String domain = sDomain;
        if ("".equals(domain) || sDomain == null) {
            if (sMailAddress != null) {
                int num = sMailAddress.indexOf("@");
                domain = sMailAddress.substring(num + 1);
            }
        }
        PrimaryGoogleAppsDomain = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_url)[0], "");
        if (!"".equals(PrimaryGoogleAppsDomain)) {
            if (PrimaryGoogleAppsDomain != null) {
                domain = PrimaryGoogleAppsDomain;
            }
        }
        client.setDomain(domain);

        String language;
        try {
            // The request is sent only when the id read from preference_ary_favorite_logout[1] is
            // non-empty. get() waits for the reply on the calling thread, which is the main thread
            // when called from onCreate. Any exception is printed and onCreate carries on.
            if (!("".equals(registerId = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "")))) {
                if (registerId != null) {
                    language = getString(R.string.device_language);
                    if (client.execute("/gcm/register_device?use_firebase=true", registerId, rMail, language).get().contains("200")) {
                        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], rMail);
                        editor.commit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sets the content view and wires every view listener. Running it again, as onResume and
     * onRestoreInstanceState do, replaces the content view and empties mWebViews and mIdList, so
     * tabs that existed before are no longer listed.
     */
    private synchronized void initialize() {

        setContentView(R.layout.newtab_activity_main);

        // define our new style in code
        TypedValue typedValue = new TypedValue();
        // typedValue.data holds the colour value only when the numberColor attribute resolves to a
        // colour.
        this.getTheme().resolveAttribute(R.attr.numberColor, typedValue, true);
        mNumberIconColor = typedValue.data;

        mContext = this;


        // The static lists can outlive an instance, so they are cleared here rather than replaced
        // when they already exist.
        if (mIdList != null) {
            mIdList.clear();
        } else {
            mIdList = new ArrayList<Integer>();
        }

        if (mWebViews != null) {
            mWebViews.clear();
        } else {
            mWebViews = new ArrayList<>();
        }

        mActivity = this;

        // initialize listeners
        mClickHandler = new ClickHandler(this);

        // initialize layout objects
        mBrowserFrame = findViewById(R.id.content_frame);
        mProgress = findViewById(R.id.activity_bar);
        mProgress.setVisibility(View.GONE);
        android.widget.TextView new_tab_button = findViewById(R.id.new_tab_button);
        mDrawer = findViewById(R.id.drawer);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);
        mActionBar = this.getActionBar();

        // action bar size
        TypedArray abSize = mContext.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        // Example at density 2.0: an 80 px theme height gives pixelsToDp = (int)(79.5 / 2) = 39,
        // which is below 48. The size then becomes getDp(48) = 96 px, and mActionBarSizeDp =
        // (int)(95.5 / 2) = 47.
        mActionBarSize = (int) abSize.getDimension(0, 0);

        if (pixelsToDp(mActionBarSize) < 48) {
            mActionBarSize = getDp(48);
        }

        mActionBarSizeDp = pixelsToDp(mActionBarSize);

        // A TypedArray must be recycled after reading. The dimension has already been copied into
        // mActionBarSize.
        abSize.recycle();

        // initialize the adapter for the window list
        mTitleAdapter = new LightningVAdapter(this, R.layout.new_tab_list_item_xml, mWebViews);
        // The adapter was built on mWebViews itself, so the drawer rows track the tab list. Row
        // clicks switch tabs; long clicks are left unhandled.
        mDrawerList.setAdapter(mTitleAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerList.setOnItemLongClickListener(new DrawerItemLongClickListener());

        // The action bar shows the new_tab_search custom view instead of a title. The home button
        // is set up as the drawer toggle, and a transparent drawable replaces the icon.
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowCustomEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setCustomView(R.layout.new_tab_search);
        mActionBar.setDisplayUseLogoEnabled(false);
        mActionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        RelativeLayout mActionBack = findViewById(R.id.action_back);
        RelativeLayout mActionForward = findViewById(R.id.action_forward);
        // The back and forward buttons are looked up by id and null-checked before listeners are
        // attached. Back shows a toast when the tab has no history.
        if (mActionBack != null)
        {
            mActionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentView != null) {
                        if (mCurrentView.canGoBack())
                            mCurrentView.goBack();
                        else
                        {
                            showNotGoBack();
                        }
                    }
                }
            });
        }
        if (mActionForward != null)
        {
            mActionForward.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentView != null) {
                        if (mCurrentView.canGoForward())
                            mCurrentView.goForward();
                    }
                }
            });
        }

        // The URL field lives inside the action bar's custom view, so it is looked up there and
        // not in the content view.
        mSearch = mActionBar.getCustomView().findViewById(R.id.search);
        // From Lollipop on, the drawable is resolved against the activity theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
        } else {
            dRight = getResources().getDrawable(R.drawable.ic_action_delete);
        }
        mSearch.setCompoundDrawablesWithIntrinsicBounds(null, null, dRight, null);

        ActionBarCheck();

        mSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);

                    String url = mSearch.getText().toString();

                    if (!url.startsWith("https://") && !url.startsWith("http://") && !url.startsWith("market://")) {
                        url = "http://" + url;
                    }

                    if (mCurrentView != null) {
                        mCurrentView.loadUrl(url);
                        mCurrentView.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // listener for entering the URL
        mSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When the field loses focus, it is reset to the current tab's URL, discarding any
                // unsent text.
                if (!hasFocus) {
                    if (mCurrentView == null) {
                        return;
                    }
                    if (mCurrentView != null) {
                        if (mCurrentView.getProgress() < 100) {
                            setIsLoading();
                        } else {
                            setIsFinishedLoading();
                        }
                        updateUrl(mCurrentView.getUrl());
                    }
                }
            }
        });
        // listener for typing the URL
        mSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_NEXT ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    String url = v.getText().toString();

                    if (!url.startsWith("https://") && !url.startsWith("http://")) {
                        url = "http://" + url;
                    }

                    if (mCurrentView != null) {
                        mCurrentView.loadUrl(url);
                        mCurrentView.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // consume long clicks (no copy/paste menu) unless the clipboard is allowed
        mSearch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return !getIsAvailableClipboard();
            }
        });


        mSearch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On ACTION_UP, a touch whose x lies between the field's right edge minus the icon
                // width and the right padding edge, and whose y lies within the vertical padding,
                // clears the text. Changing the action to CANCEL stops the keyboard from coming
                // up.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (dRight != null) {
                        Rect bounds = dRight.getBounds();
                        final int x = (int) event.getX();
                        final int y = (int) event.getY();

                        //check to make sure the touch event was within the bounds of the drawable
                        if (x >= (mSearch.getRight() - bounds.width())
                                && x <= (mSearch.getRight() - mSearch.getPaddingRight())
                                && y >= mSearch.getPaddingTop()
                                && y <= (mSearch.getHeight() - mSearch.getPaddingBottom())) {
                            mSearch.setText("");
                            event.setAction(MotionEvent.ACTION_CANCEL);//use this to prevent the keyboard from coming up
                        }
                    }
                }
                // Index 1 of getCompoundDrawables is the top drawable, and initialize sets only
                // the right one (index 2), so this branch runs only if a top drawable is present.
                // A touch in the right padding is then consumed, and releasing it refreshes or
                // stops loading when the field lacks focus.
                if (mSearch.getCompoundDrawables()[1] != null) {
                    boolean isFocused = event.getX() > mSearch.getWidth() - mSearch.getPaddingRight();
                    if (isFocused) {
                        if (event.getAction() == MotionEvent.ACTION_UP && !mSearch.hasFocus()) {
                            refreshOrStop();
                        }
                        return true;
                    }
                }
                return false;
            }
        });

        // Any drawer other than mDrawer is closed and locked shut as soon as it slides, so only
        // the tab list can be opened.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.DIALOG_BUTTON_CLOSE,
                R.string.DIALOG_BUTTON_CLOSE) {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                if (!drawerView.equals(mDrawer)) {
                    mDrawerLayout.closeDrawer(drawerView);
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerView);
                }
            }
        };

        // The new tab button opens a blank tab (null url, data kept) and shows it at once.
        new_tab_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newTab(null, true, false, 1);
            }
        });


        // Registering the toggle as the listener keeps the home indicator in step with the drawer.
        // initializePreferences then clears fullscreen.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        initializePreferences();
    }

    /**
     * Shows a long toast with the text getLanguae returns for BROWSER_NOT_GO_BACK.
     */
    private void showNotGoBack() {
        String tab_deleteMsg = CommonFunction.getLanguae(this, R.string.BROWSER_NOT_GO_BACK, "BROWSER_NOT_GO_BACK");
        Toast.makeText(this, tab_deleteMsg, Toast.LENGTH_LONG).show();
    }

    /**
     * Clears FLAG_FULLSCREEN. It runs at the end of initialize and on every resume, so fullscreen
     * set through setFullscreen(true) does not survive either.
     */
    public void initializePreferences() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK goes back (or closes the tab) once, in onBackPressed when the key is released.
        // Passing BACK to super lets Activity start tracking the key, which is what allows
        // onKeyLongPress to fire.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds every item once, with localized titles. The hide and show URL bar items exist only
     * when the address bar is not "HIDE", and the add-bookmark item only when personal bookmarks
     * are not "FORBIDDEN". onPrepareOptionsMenu adjusts visibility on each opening.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        menu.add(Menu.NONE, MENU_NEW_TAB, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_NEW_TAB, "BROWSER_MENU_NEW_TAB"));
        menu.add(Menu.NONE, MENU_CLOSE_TAB, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_CLOSE, "BROWSER_MENU_CLOSE"));
        menu.add(Menu.NONE, MENU_TAB_LIST, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_TAB_LIST, "BROWSER_MENU_TAB_LIST"));
        menu.add(Menu.NONE, MENU_CLOSE_TAB_LIST, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_TAB_LIST_CLOSE, "BROWSER_MENU_TAB_LIST_CLOSE"));
        menu.add(Menu.NONE, MENU_BACK, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_RETURN, "BROWSER_MENU_RETURN"));
        menu.add(Menu.NONE, MENU_FORWARD, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_NEXT, "BROWSER_MENU_NEXT"));
        menu.add(Menu.NONE, MENU_RELOAD, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_RELOAD, "BROWSER_MENU_RELOAD"));
        if (!("HIDE".equals(IsHideAddressBar))) {
            menu.add(Menu.NONE, MENU_HIDE_URL_BAR, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_ADDRESSBAR_HIDDEN, "BROWSER_MENU_ADDRESSBAR_HIDDEN"));
            menu.add(Menu.NONE, MENU_SHOW_URL_BAR, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_ADDRESSBAR_DISPLAY, "BROWSER_MENU_ADDRESSBAR_DISPLAY"));
        }
        menu.add(Menu.NONE, MENU_BOOKMARKS, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_BOOKMARK, "BROWSER_MENU_BOOKMARK"));
        if (!("FORBIDDEN".equals(IsForbiddenPersonalBookMark))) {
            menu.add(Menu.NONE, MENU_ADD_BOOKMARK, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_BOOKMARK_ADD, "BROWSER_MENU_BOOKMARK_ADD"));
        }
        menu.add(Menu.NONE, MENU_SIGN_OUT, Menu.NONE, CommonFunction.getLanguae(this, R.string.BROWSER_MENU_SIGN_OUT, "BROWSER_MENU_SIGN_OUT"));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // This guard matches the one in onCreateOptionsMenu; without it, findItem would return
        // null for the URL bar items. Exactly one of hide and show is visible, chosen from the
        // row's current visibility.
        if (!("HIDE".equals(BundleContents.HIDEADDRESSBAR))) {
            LinearLayout ll = findViewById(R.id.searchLinear);
            MenuItem hideUrlBarItem = menu.findItem(MENU_HIDE_URL_BAR);
            MenuItem showUrlBarItem = menu.findItem(MENU_SHOW_URL_BAR);
            if (ll.getVisibility() != View.VISIBLE) {
                hideUrlBarItem.setVisible(false);
                showUrlBarItem.setVisible(true);
            } else {
                hideUrlBarItem.setVisible(true);
                showUrlBarItem.setVisible(false);
            }
        }
        // The tab list and close tab list items swap according to whether mDrawer is open.
        MenuItem tabListItem = menu.findItem(MENU_TAB_LIST);
        MenuItem closeTabListItem = menu.findItem(MENU_CLOSE_TAB_LIST);
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            tabListItem.setVisible(false);
            closeTabListItem.setVisible(true);
        } else {
            tabListItem.setVisible(true);
            closeTabListItem.setVisible(false);
        }

        MenuItem closeTabItem = menu.findItem(MENU_CLOSE_TAB);
        // Close tab is hidden with a single tab, because both delete paths refuse to remove the
        // last one.
        if (mWebViews.size() == 1) {
            closeTabItem.setVisible(false);
        } else {
            closeTabItem.setVisible(true);
        }
        // Back and forward start disabled and are enabled only when the current tab has history in
        // that direction.
        MenuItem backItem = menu.findItem(MENU_BACK);
        backItem.setEnabled(false);
        if (mCurrentView != null) {
            if (mCurrentView.canGoBack())
                backItem.setEnabled(true);
            MenuItem forwardItem = menu.findItem(MENU_FORWARD);
            forwardItem.setEnabled(false);
            if (mCurrentView.canGoForward())
                forwardItem.setEnabled(true);
        } else {
            MenuItem forwardItem = menu.findItem(MENU_FORWARD);
            forwardItem.setEnabled(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle sees the item first, so the home button opens or closes the drawer
        // before any id is checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case MENU_FORWARD:
                // With no current tab, the first tab stands in; with an empty tab list,
                // mWebViewsFirstView throws IndexOutOfBoundsException.
                if (mCurrentView != null) {
                    if (mCurrentView.canGoForward())
                        mCurrentView.goForward();
                } else {
                    LightningV view = mWebViewsFirstView();
                    if (view.canGoForward()) {
                        view.goForward();
                    }
                }
                break;
            case MENU_RELOAD: // refresh
                if (mCurrentView != null) {
                    mCurrentView.reload();
                } else {
                    LightningV view = mWebViewsFirstView();
                    view.reload();
                }
                break;

            // Both the hide and show items call UrlSet(true), which toggles the row.
            // onPrepareOptionsMenu makes visible only the item matching the current state, so the
            // effect follows the label.
            case MENU_HIDE_URL_BAR:
                // hidden URLBAR
                UrlSet(true);
                break;
            case MENU_SHOW_URL_BAR:
                // Display URLBAR
                UrlSet(true);
                break;
            case MENU_BOOKMARKS: // Bookmark
                openBookmarks();
                break;
            case MENU_ADD_BOOKMARK: // Add Bookmark
                // Opens FavoriteAddView with the page title and URL, TYPE "New" and iPosition. Any
                // exception is passed to GenerateLog, and the menu still reports the item as
                // handled.
                try {
                    String title1 = null;
                    String href = null;
                    if (mCurrentView != null) {
                        title1 = mCurrentView.getTitle();
                        href = mCurrentView.getUrl();
                    } else {
                        LightningV view = mWebViewsFirstView();
                        title1 = view.getTitle();
                        href = view.getUrl();
                    }
                    Log.d("MENU_SELECT_F:", "href.WebviewURL:" + href);
                    Log.d("MENU_SELECT_F:", "href.WebviewTitle:" + title1);
                    Intent intent1 = new Intent(mActivity, FavoriteAddView.class);
                    Bundle extras1 = new Bundle();
                    extras1.putString("TITLE", title1);
                    extras1.putString("URL", href);
                    extras1.putString("TYPE", "New");
                    extras1.putString("iPosition", iPosition);
                    intent1.putExtras(extras1);
                    startActivity(intent1);
                } catch (Exception e) {
                    CommonFunction.GenerateLog(e.getMessage());
                }
                break;
            // Signing out here means finishing the activity. The clean-up and the "AUTOLOGOUT"
            // flag come from onDestroy.
            case MENU_SIGN_OUT:
                // Sign out(finish)
                finish();
                break;
            case MENU_BACK:
                if (mCurrentView != null) {
                    if (mCurrentView.canGoBack())
                        mCurrentView.goBack();
                } else {
                    LightningV view = mWebViewsFirstView();
                    if (view.canGoBack()) {
                        view.goBack();
                    }
                }
                break;
            case MENU_CLOSE_TAB: // close tab
                // Closes the shown tab. deletetab finds it by its tab number, not by the drawer
                // selection.
                deletetab(mCurrentView, 0);
                break;
            case MENU_TAB_LIST: // Tab List
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case MENU_CLOSE_TAB_LIST: // close Tab List
                mDrawerLayout.closeDrawer(mDrawer);
                break;
            case MENU_NEW_TAB:
                // new Tab
                newTab(null, true, false, 3);
                break;
            case R.id.action_new_tab:
                // new Tab
                newTab(null, true, false, 8);
                break;
            // Id 100 is consumed with no action.
            case 100:
                break;
            // Unknown ids go to super, which reports them as not handled.
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * With isDisplay true, toggles the URL bar row and stores "" (visible) or "1" (hidden) in
     * preference_ary_urlbar[0], the key onCreate reads. With false, nothing changes. Both cases
     * end with ActionBarCheck, which may now hide or show the action bar.
     */
    private void UrlSet(boolean isDisplay) {
        try {
            if (isDisplay) {
                final LinearLayout ll = findViewById(R.id.searchLinear);
                if (ll.getVisibility() != View.VISIBLE) {
                    URLBar = true;
                    ll.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "");
                    editor.commit();
                } else {
                    URLBar = false;
                    ll.setVisibility(View.INVISIBLE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString(getResources().getStringArray(R.array.preference_ary_urlbar)[0], "1");
                    editor.commit();
                }
            }
            ActionBarCheck();
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * Throws IndexOutOfBoundsException when there are no tabs. Callers use it only when
     * mCurrentView is null.
     */
    private LightningV mWebViewsFirstView() {
        return mWebViews.get(0);
    }

    @Override
    public void cahngePosisionDrawerList(LightningV tab) {
        int position = mDrawerList.getCheckedItemPosition();
        for (int i = 0; mWebViews.size() > i; i++) {
            if (mWebViews.get(i).gettabNumber() == tab.gettabNumber()) {
                position = i;
                break;
            }
        }
        mDrawerList.setItemChecked(position, true);
        mDrawerList.invalidateViews();
    }


    /**
     * Skips a null tab and a tab without a WebView. The frame is emptied before adding so only one
     * WebView is attached. An IllegalStateException from addView, raised when the view still has a
     * parent, is swallowed and leaves the frame empty.
     */
    @Override
    public void showTab(LightningV tab) {
        if (tab == null)
            return;
        if (tab.getWebView() == null)
            return;
        mCurrentView = tab;
        mBrowserFrame.removeAllViews();
        updateUrl(mCurrentView.getUrl());
        mCurrentView.onResume();
        try {
            mBrowserFrame.addView(tab.getWebView());
        } catch (IllegalStateException e1) {}
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The position indexes mWebViews directly, so an out-of-range value throws. mCurrentView is
     * set again after showTab, so it changes even when showTab skips a tab without a WebView.
     */
    private void selectItem(int position) {
        mDrawerList.setItemChecked(position, true);
        showTab(mWebViews.get(position));
        mCurrentView = mWebViews.get(position);
        mDrawerLayout.closeDrawer(mDrawer);
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState makes the home indicator match the drawer's restored open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Builds a tab for url with the clearData flag and gives it the next id. The adapter is
     * notified before the add, but it reads the same list object. With show true, the new last row
     * is checked and the tab is shown. ActionBarCheck runs because the tab count affects whether
     * the action bar is hidden.
     */
    @Override
    public void newTab(String url, boolean show, boolean clearData, int from) {
        mIsNewIntent = false;
        LightningV mWebView = new LightningV(mActivity, url, clearData);
        if (mIdGenerator == 0)
            mWebView.resumeTimers();
        mIdList.add(mIdGenerator);
        mIdGenerator++;
        mTitleAdapter.notifyDataSetChanged();
        mWebViews.add(mWebView);
        if (show) {
            mDrawerList.setItemChecked(mWebViews.size() - 1, true);
            showTab(mWebView);
        }
        ActionBarCheck();
    }

    /**
     * Starts from the drawer's checked position, then replaces it with the index of the tab whose
     * number matches. When the tab is found, nowSelect equals deletePosition, so the first branch
     * is skipped. The next tab is shown before removal because its index is taken from the list
     * before it shifts. Example with three tabs, deleting index 1: index 2 is shown, then after
     * removal it sits at index 1, which is checked. A pending calrarel tab, when set, is shown
     * instead of the neighbour and the flag is reset.
     */
    @Override
    public void deletetab(LightningV tab, int fromFlg) {
        // The checked row is the fallback position when no tab number matches. An index at or past
        // the list end stops here.
        int deletePosition = mDrawerList.getCheckedItemPosition();

        if (deletePosition >= mWebViews.size())
            return;

        // 1つだったら消せない
        if (mWebViews.size() == 1) {
            String tab_deleteMsg = CommonFunction.getLanguae(this, R.string.BROWSER_NOT_DELETE_TAB, "BROWSER_NOT_DELETE_TAB");
            Toast.makeText(this, tab_deleteMsg, Toast.LENGTH_LONG).show();
            return;
        } else {
            int nowSelect = mDrawerList.getCheckedItemPosition();

            for (int i = 0; mWebViews.size() > i; i++) {
                if (mWebViews.get(i).gettabNumber() == tab.gettabNumber()) {
                    deletePosition = i;
                    nowSelect = deletePosition;
                    break;
                }
            }

            LightningV lightningV = mWebViews.get(deletePosition);
            if (lightningV == null)
                return;

            // isShown is read before removal, because the task-to-back step at the end needs it.
            boolean removeCurrent = lightningV.isShown();

            if (nowSelect > deletePosition) {
                mIdList.remove(deletePosition);
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(nowSelect - 1, true);
                lightningV.onDestroy();
            } else if (mWebViews.size() > (1 + deletePosition)) {
                mIdList.remove(deletePosition);
                if (calrarel) {
                    showTab(openerTab);
                    calrarel = false;
                } else {
                    showTab(mWebViews.get(deletePosition + 1));
                }
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(deletePosition, true);
                lightningV.onDestroy();
            } else if (mWebViews.size() > 1) {
                mIdList.remove(deletePosition);
                if (calrarel) {
                    showTab(openerTab);
                    calrarel = false;
                } else {
                    showTab(mWebViews.get(deletePosition - 1));
                }
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(deletePosition - 1, true);
                lightningV.onDestroy();
            } else {
                mIdList.remove(deletePosition);
                mWebViews.remove(deletePosition);
                if (lightningV != null) {
                    lightningV.pauseTimers();
                    lightningV.onDestroy();
                }
                mCurrentView = null;
                mTitleAdapter.notifyDataSetChanged();
                finish();
            }
            mTitleAdapter.notifyDataSetChanged();
            // When mIsNewIntent is set and the removed tab was on screen, the task moves to the
            // back; the flag is cleared so this happens once.
            if (mIsNewIntent && removeCurrent) {
                mIsNewIntent = false;
                moveTaskToBack(true);
            }
        }
        // The tab count has changed, which can decide whether the action bar is hidden.
        ActionBarCheck();
    }

    /**
     * Same as deletetab, but the position comes from the row's delete icon and the calrarel
     * override is not applied. If the checked tab lies after the deleted one, the checked index
     * moves down by one and the shown tab is kept.
     */
    private synchronized void deleteTab(int position) {
        int nowSelect = 0;

        int deletePosition = position;
        if (deletePosition >= mWebViews.size())
            return;

        // 1つだったら消せない
        if (mWebViews.size() == 1) {
            String tab_deleteMsg = CommonFunction.getLanguae(this, R.string.BROWSER_NOT_DELETE_TAB, "BROWSER_NOT_DELETE_TAB");
            Toast.makeText(this, tab_deleteMsg, Toast.LENGTH_LONG).show();
            return;
        } else {
            // The drawer's checked row is taken before anything is removed, so the index
            // comparisons below use positions from before the delete.
            nowSelect = mDrawerList.getCheckedItemPosition();

            LightningV lightningV = mWebViews.get(deletePosition);
            if (lightningV == null)
                return;

            boolean removeCurrent = lightningV.isShown();

            // Example: with tab 3 selected and tab 1 deleted, the list shifts and row 2 is
            // checked, which is the same tab as before.
            if (nowSelect > deletePosition) {
                mIdList.remove(deletePosition);
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(nowSelect - 1, true);
                lightningV.onDestroy();
            } else if (mWebViews.size() > (1 + deletePosition)) {
                mIdList.remove(deletePosition);
                showTab(mWebViews.get(deletePosition + 1));
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(deletePosition, true);
                lightningV.onDestroy();
            } else if (mWebViews.size() > 1) {
                mIdList.remove(deletePosition);
                showTab(mWebViews.get(deletePosition - 1));
                mWebViews.remove(deletePosition);
                mDrawerList.setItemChecked(deletePosition - 1, true);
                lightningV.onDestroy();
            } else {
                mIdList.remove(deletePosition);
                mWebViews.remove(deletePosition);
                if (lightningV != null) {
                    lightningV.pauseTimers();
                    lightningV.onDestroy();
                }
                mCurrentView = null;
                mTitleAdapter.notifyDataSetChanged();
                finish();
            }
            mTitleAdapter.notifyDataSetChanged();
            if (mIsNewIntent && removeCurrent) {
                mIsNewIntent = false;
                moveTaskToBack(true);
            }
        }
        ActionBarCheck();
    }

    /**
     * A long press of BACK clears the current tab's cache, destroys every tab, empties the list
     * and finishes. true is returned for every key code, so long presses of other keys are
     * consumed with no action.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (mCurrentView != null)
                mCurrentView.clearCache(true);
            mCurrentView = null;
            for (int i = 0; i < mWebViews.size(); i++) {
                if (mWebViews.get(i) != null) {
                    mWebViews.get(i).onDestroy();
                }
            }
            mWebViews.clear();
            mTitleAdapter.notifyDataSetChanged();
            finish();
        }
        return true;
    }

    /**
     * ActionBarCheck runs first. An open drawer is closed. Otherwise a tab with history goes back,
     * unless it is hidden, in which case the custom view is ended. A tab without history is closed
     * through deletetab, which refuses the last tab with a toast. With no current tab, the default
     * behaviour finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActionBarCheck();
        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
            mDrawerLayout.closeDrawer(mDrawer);
        } else {
            if (mCurrentView != null) {
                if (mCurrentView.canGoBack()) {
                    if (!mCurrentView.isShown()) {
                        onHideCustomView();
                    } else {
                        mCurrentView.goBack();
                    }
                } else {
                    deletetab(mCurrentView, 0);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Only the current tab is paused; onResume resumes the same tab.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mCurrentView != null) {
            mCurrentView.pauseTimers();
            mCurrentView.onPause();
        }
    }

    /**
     * Cancels all notifications, then sends unregister_by_id with the stored id. The domain is
     * chosen as in pushSignUp but derived from rMail. get() waits for the reply, and interruption
     * or execution failures are only printed.
     */
    private void UnregisterById(String rMail) {

        GAEClient client = new GAEClient(BrowserAct.this);

        try {
            NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationmanager.cancelAll();

            String registerid = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");
            String domain = sDomain;
            if ("".equals(domain) || sDomain == null) {
                int num = rMail.indexOf("@");
                domain = rMail.substring(num + 1);
            }
            PrimaryGoogleAppsDomain = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_url)[0], "");
            if (!"".equals(PrimaryGoogleAppsDomain)) {
                if (PrimaryGoogleAppsDomain != null) {
                    domain = PrimaryGoogleAppsDomain;
                }
            }
            client.setDomain(domain);
            client.execute("/gcm/unregister_by_id", registerid).get();

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

    }

    /**
     * Order: super, clipboard, web storage and cookies, push unregister, the "AUTOLOGOUT" flag,
     * the timer finish, then every tab scrubbed and destroyed, and finally the saved WebView
     * credentials and form data cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearClipboard();
        cookies();
        unregisterPush();

        LightningV lightningV;

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "AUTOLOGOUT");
        editor.commit();
        if (signouttask != null) signouttask.FinishTimer();
        // With no tab list, the WebView scrubbing and database clean-up below are skipped.
        if (mWebViews == null) {
            return;
        }

        // For each tab: history, cache and SSL choices are cleared, loading is stopped and the
        // client detached, and child views and the drawing cache are dropped before onDestroy.
        for (int i = 0; i < mWebViews.size(); i++) {
            lightningV = mWebViews.get(i);
            lightningV.clearHistory();
            lightningV.clearCache(true);
            lightningV.clearSslPreferences();
            lightningV.stopLoading();
            lightningV.setWebViewClient(null);
            lightningV.removeAllViews();
            lightningV.destroyDrawingCache();
            lightningV.onDestroy();
        }

        // Failures from WebViewDatabase are only logged, so the database files are still deleted
        // afterwards.
        try {
            WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();
            WebViewDatabase.getInstance(this).clearUsernamePassword();
            WebViewDatabase.getInstance(this).clearFormData();
        } catch (Exception e) {
            Log.d("", "error:" + e.getMessage());
        }
        // Both pairs of calls target the same app database directory. deleteDatabase returns false
        // when a file does not exist, so running it twice does no harm.
        deleteDatabase("webview.db");
        deleteDatabase("webviewCache.db");
        mContext.deleteDatabase("webview.db");
        mContext.deleteDatabase("webviewCache.db");
    }

    /**
     * Like UnregisterById, but the domain comes from sMailAddress and the request is not waited
     * on, so onDestroy continues right away.
     */
    private void unregisterPush() {
        GAEClient client = new GAEClient(BrowserAct.this);

        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationmanager.cancelAll();

        String registerid = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], "");
        String domain = sDomain;
        if ("".equals(domain) || sDomain == null) {
            int num = sMailAddress.indexOf("@");
            domain = sMailAddress.substring(num + 1);
        }
        PrimaryGoogleAppsDomain = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_url)[0], "");
        if (!"".equals(PrimaryGoogleAppsDomain)) {
            if (PrimaryGoogleAppsDomain != null) {
                domain = PrimaryGoogleAppsDomain;
            }
        }
        client.setDomain(domain);
        client.execute("/gcm/unregister_by_id", registerid);
    }

    // clears web storage (except Google Calendar and Gmail) and all cookies
    private void cookies() {
        // getOrigins answers through a callback, so origins are deleted after this method has
        // returned. Below Honeycomb, every entry triggers deleteAllData instead.
        WebStorage webStorage = WebStorage.getInstance();
        webStorage.getOrigins(new ValueCallback<Map>() {
            @Override
            public void onReceiveValue(Map ot) {
                for (Object key : ot.keySet()) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                        WebStorage.Origin orign = (WebStorage.Origin) ot.get(key);
                        String origSt = orign.getOrigin();
                        if (!"https://calendar.google.com/".equals(origSt) &&
                                !"https://mail.google.com/".equals(origSt)) {
                            webStorage.deleteOrigin(orign.getOrigin());
                        }
                    } else {
                        webStorage.deleteAllData();
                    }
                }
            }
        });
        // Expired and session cookies go first, then all cookies (the callback form on Lollipop
        // and later). Cookie acceptance is then switched off for the process-wide CookieManager.
        CookieManager.getInstance().removeExpiredCookie();
        CookieManager.getInstance().removeSessionCookie();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        CookieManager.getInstance().setAcceptCookie(false);
    }

    // empties the clipboard unless clipboard use is allowed
    private void clearClipboard() {
        // The clipboard is overwritten only when its first item has non-empty text. A clip whose
        // first item has null or empty text is left unchanged, and any exception is printed.
        if (IsAvailableClipboard) return;
        try {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData orgClip = clipboard.getPrimaryClip();
            ClipData clip = ClipData.newPlainText("", "");
            if (orgClip != null && orgClip.getItemCount() > 0) {
                CharSequence orgClipCont = orgClip.getItemAt(0).getText();
                if (orgClipCont != null && !orgClipCont.toString().equals("")) {
                    clipboard.setPrimaryClip(clip);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int getDp(int dp) {
        // Converts dp to pixels, rounding half up: 48 dp at density 2.0 gives (int)(96.5) = 96 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    private int pixelsToDp(int pixels) {
        // Converts pixels to dp, subtracting 0.5 and truncating: 96 px at density 2.0 gives
        // (int)(47.75) = 47, so a round trip through getDp loses one dp.
        float logicalDensity = getResources().getDisplayMetrics().density;
        return (int) ((pixels - 0.5f) / logicalDensity);
    }

    private void ActionBarCheck() {
        try {
            boolean hasMenuButton = ViewConfiguration.get(BrowserAct.this).hasPermanentMenuKey();
            // The bar is shown first, so any other case ends with it visible. Errors while
            // querying the menu key are printed and ignored.
            showActionBar();
            // with a menu key, a single tab and a hidden URL bar the action bar is not needed
            if (hasMenuButton && mWebViews.size() == 1 && !URLBar) {
                hideActionBar();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws drawableId as text, centred in a square bitmap mActionBarSize pixels wide, in
     * mNumberIconColor. The text is taken before the cap at 99, so the cap only affects the size.
     * Below 50 dp, a single digit uses 9/10 of the size and larger numbers 3/4; otherwise the size
     * is always 3/4.
     */
    public BitmapDrawable writeOnDrawable(int drawableId) {

        Bitmap bm = Bitmap.createBitmap(mActionBarSize, mActionBarSize, Bitmap.Config.ARGB_8888);

        String text = drawableId + "";

        Paint paint = new Paint();
        paint.setTextAlign(Paint.Align.CENTER);

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mNumberIconColor);
        if (drawableId > 99) drawableId = 99;

        if (mActionBarSizeDp < 50) {
            if (drawableId > 9) {
                paint.setTextSize(mActionBarSize * 3 / 4);
            } else {
                paint.setTextSize(mActionBarSize * 9 / 10);
            }
        } else {
            paint.setTextSize(mActionBarSize * 3 / 4);
        }

        Canvas canvas = new Canvas(bm);
        // Vertical centring subtracts the mean of descent and ascent from the middle. Example with
        // a 96 px bitmap: x = 48, and the baseline sits half the glyph height below 48.
        canvas.drawText(text, canvas.getWidth() / 2, (int) (canvas.getHeight() / 2 - ((paint.descent() + paint.ascent()) / 2)), paint);

        return new BitmapDrawable(getResources(), bm);
    }

    public static String getDomainName(String url) throws URISyntaxException {
        String domain = new URI(url).getHost();
        if (domain == null) {
            return url;
        }
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }


    //implement BrowserCont

    @Override
    public void updateUrl(String url) {

        if (url == null) {
            return;
        }
        String finalUrl = url.replaceFirst("http://", "");
        if (finalUrl.startsWith("file:///")) { // ローカルファイルは表示しない
            finalUrl = "";
        }
        mSearch.setText(finalUrl);
    }

    @Override
    public void updateProgress(int progress) {
        // The bar is visible while progress is below 100 and hidden once it reaches 100.
        mProgress.setVisibility(View.VISIBLE);
        mProgress.setProgress(progress);
        if (progress == 100) {
            mProgress.setVisibility(View.GONE);
            setIsFinishedLoading();
        } else {
            setIsLoading();
        }
    }

    private void openBookmarks() {
        // Opens FavoriteFolderActivity with the shared bookmark names and URLs, iPosition, and a
        // FORBIDDEN extra that is either "FORBIDDEN" or empty. Failures go to GenerateLog.
        try {
            Intent intent = new Intent(mActivity, FavoriteFolderActivity.class);
            Bundle extras = new Bundle();
            if ("FORBIDDEN".equals(IsForbiddenPersonalBookMark)) {
                extras.putString("FORBIDDEN", "FORBIDDEN");
            } else {
                extras.putString("FORBIDDEN", "");
            }
            extras.putStringArrayList("SharedBookMarkNAME", SharedBookMarkNAME);
            extras.putStringArrayList("SharedBookMarkURL", SharedBookMarkURL);
            extras.putString("iPosition", iPosition);
            intent.putExtras(extras);
            startActivity(intent);
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    @Override
    public void update() {
        // Redraws the drawer rows so titles reflect the tabs' current state.
        mTitleAdapter.notifyDataSetChanged();
    }

    @Override
    public void OpenFileChooser(ValueCallback<Uri[]> uploadMsg) {
        BrowserAct.filePathCallback = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, "File Chooser"), 1);
    }

    private File createImageFile() throws IOException {
        // Names the file JPEG_ plus the local time to the second, in the public Pictures
        // directory. Only the File object is built here; nothing is written to disk.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(storageDir, "JPEG_" + timeStamp + ".jpg");
    }

    /**
     * Any earlier pending callback is answered with null first, so it is ended before being
     * replaced.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        if(BrowserAct.filePathCallback != null) {
            BrowserAct.filePathCallback.onReceiveValue(null);
        }
        BrowserAct.filePathCallback = filePathCallback;

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent cameraIntent = null;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The permission is requested, but the chooser below starts without waiting for the
            // answer.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_CODE);
        }

        PackageManager packageManager = getApplicationContext().getPackageManager();
        // Without FEATURE_CAMERA, the capture intent is still offered, but without EXTRA_OUTPUT.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this, "Cannot Open File Chooser:" + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // Before N the camera gets a file Uri. Later versions get a FileProvider Uri with
                // authority "<package>.fileprovider" plus read and write grants.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    // This "file:" path is what onActivityResult returns when the result carries
                    // no data.
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(photoFile));
                    mCapturedImageURI = Uri.fromFile(photoFile);
                } else {
                    mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", photoFile));
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    Bitmap bitmap = BitmapFactory.decodeFile(mCameraPhotoPath);

                    if (bitmap == null)
                    {
                        Log.d("", "image file invalid !!!");
                        photoFile.delete();
                    }
                }
                cameraIntent = takePictureIntent;
            }
        } else {
            cameraIntent = takePictureIntent;
        }

        // Filesystem.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The content picker is the main intent, and the camera is added as an initial intent when
        // one was built. Request code 1 is shared by all three chooser paths.
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        contentSelectionIntent.setType("*/*");

        // Chooser of filesystem options.
        Intent chooserIntent;
        Intent[] intentArray;
        if(cameraIntent != null) {
            intentArray = new Intent[]{cameraIntent};
        } else {
            intentArray = new Intent[0];
        }
        chooserIntent = new Intent(Intent.ACTION_CHOOSER);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
        startActivityForResult(chooserIntent, 1);
        return true;
    }

    /**
     * Legacy single-file chooser. It creates the Pictures directory if needed and targets a file
     * named IMG_ plus the current milliseconds, addressed by a file Uri. It then offers the camera
     * alongside a content picker; the result arrives in onActivityResult.
     */
    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {

        mUploadMessage = uploadMsg;
        File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        if (!imageStorageDir.exists()) {
            imageStorageDir.mkdirs();
        }
        File file = new File(imageStorageDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        mCapturedImageURI = Uri.fromFile(file);
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = Intent.createChooser(i, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});

        startActivityForResult(chooserIntent, 1);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("Activity","onActivityResult:" + data);
        // The legacy chooser (openFileChooser) gets the picked file, or the photo when no file comes back.
        if (requestCode == 1 && mUploadMessage != null) {
            // Trace: a cancelled result gives null; OK with a data Uri gives that Uri; OK with no
            // data gives mCapturedImageURI.
            mUploadMessage.onReceiveValue(resultCode != RESULT_OK ? null : data != null && data.getData() != null ? data.getData() : mCapturedImageURI);
            mUploadMessage = null;
        }
        // Other request codes, or a missing array callback, go to super.
        if (requestCode != 1 ||  filePathCallback == null)
        {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        else
        {
            Uri[] resultUri = null;
            // A result other than OK leaves resultUri null. Up to Android Q, any data intent means
            // a picked file, even one with a null data string, and null data means the camera
            // photo. Above Q, data without a data string also counts as the photo, and
            // mCameraPhotoPath is then cleared.
            if (resultCode == RESULT_OK)
            {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    // Take File System Photo
                    if (data == null) {
                        if (mCameraPhotoPath != null)
                            resultUri = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    } else {
                        String uniString = data.getDataString();
                        if (uniString != null)
                            resultUri = new Uri[]{Uri.parse(uniString)};
                    }
                } else {
                    // camera result
                    if(data == null || data.getDataString() == null) {
                        if(mCameraPhotoPath!=null)
                            resultUri = new Uri[]{Uri.parse(mCameraPhotoPath)};
                        mCameraPhotoPath = null;
                    }
                    //file
                    else {
                        String uniString = data.getDataString();
                        if(uniString != null)
                            resultUri = new Uri[]{Uri.parse(uniString)};
                    }
                }
            }

            // Callback Received
            filePathCallback.onReceiveValue(resultUri);
            // Remove Callback
            filePathCallback = null;
        }
    }

    @Override
    public void onLongPress() {

        // Requests the href of the focused node in the current WebView; the reply is delivered as
        // a message to ClickHandler. mCurrentView must not be null.
        if (mClickHandler == null) {
            mClickHandler = new ClickHandler(mContext);
        }
        Message msg = mClickHandler.obtainMessage();
        if (msg != null) {
            msg.setTarget(mClickHandler);
        }
        mCurrentView.getWebView().requestFocusNodeHref(msg);
    }

    @Override
    public void longClickPage(final String url) {

    }

    @Override
    public void onHideCustomView() {
        // Returns when no custom view is shown. Otherwise the tab is made visible again and the
        // holder removed from the decor view, but only while mCurrentView is set; without a
        // current tab the custom view stays.
        if (mCustomView == null) {
            return;
        }
        if (mCurrentView != null) {
            mCurrentView.setVisibility(View.VISIBLE);
            mCustomView.setKeepScreenOn(false);

            FrameLayout decor = (FrameLayout) getWindow().getDecorView();
            if (decor != null) {
                decor.removeView(mFullscreenContainer);
            }
            mFullscreenContainer = null;
            mCustomView = null;
        }
    }

    /**
     * Sets the bar length, thickness and gap after super.draw, so each frame is drawn with the
     * values set during the frame before.
     */
    public class HamburgerDrawable extends DrawerArrowDrawable {

        public HamburgerDrawable(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            setBarLength(30f);
            setBarThickness(5f);
            setGapSize(5f);
        }

    }

    /**
     * Black container for fullscreen custom views. onTouchEvent returns true, so touches never
     * reach the views beneath it.
     */
    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN on the window attributes. When disabling, the system UI is
     * made visible through the custom view if one exists, otherwise through the browser frame.
     */
    public void setFullscreen(boolean enabled) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_FULLSCREEN;
        if (enabled) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
            if (mCustomView != null) {
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                mBrowserFrame.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        win.setAllowEnterTransitionOverlap(false);
        win.setAttributes(winParams);
    }

    @Override
    public void onCreateWindow(boolean isUserGesture, Message resultMsg) {
        // Opens a blank tab, which showTab makes current, then hands its WebView to the transport
        // and sends the message, so the new window the page asked for loads in that tab.
        if (resultMsg == null) {
            return;
        }
        newTab("", true, false, 4);

        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(mCurrentView.getWebView());
        resultMsg.sendToTarget();
    }

    /**
     * A row click clears mIsNewIntent and switches to that tab, closing the drawer.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mIsNewIntent = false;
            selectItem(position);
        }
    }

    /**
     * Returns false, so long clicks on a row are not consumed.
     */
    private class DrawerItemLongClickListener implements ListView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            return false;
        }
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public void hideActionBar() {
        // The isShowing checks keep repeated calls from ActionBarCheck from hiding or showing the
        // bar again.
        if (mActionBar.isShowing()) mActionBar.hide();
    }

    @Override
    public void showActionBar() {
        if (!mActionBar.isShowing()) mActionBar.show();
    }

    public void setIsLoading() {
        mSearch.hasFocus();
    }

    public void setIsFinishedLoading() {
        mSearch.hasFocus();
    }

    public void refreshOrStop() {
        // Stops a tab that is still loading (progress below 100) and reloads one that has
        // finished. Without a current tab, the first tab is used.
        if (mCurrentView != null) {
            if (mCurrentView.getProgress() < 100) {
                mCurrentView.stopLoading();
            } else {
                mCurrentView.reload();
            }
        } else {
            LightningV view = mWebViewsFirstView();
            if (view.getProgress() < 100) {
                view.stopLoading();
            } else {
                view.reload();
            }
        }
    }

    @Override
    public String getMailToString() {
        return MailToString;
    }

    @Override
    public void setMailToString(String mail) {
        MailToString = mail;
    }

    @Override
    public boolean isActionBarShowing() {
        if (mActionBar != null)
            return mActionBar.isShowing();
        else
            return false;
    }

    @Override
    public String getInitialURL() {
        return "<html><head><p>" + CommonFunction.getLanguae(this, R.string.BROWSER_NEW_PAGE, "BROWSER_NEW_PAGE") + "</p></head><body></body></html>";
    }

    @Override
    public boolean getIsAvailabeAttachFilePreview() {
        return "AVAILABLE".equals(IsAvailabeAttachFilePreview);
    }

    @Override
    public boolean getIsAvailableClipboard() {
        return IsAvailableClipboard;
    }

    @Override
    public void setBasicData(String host, String realm) {
        if (basicData != null) {
            basicData.put(host, realm);
        }
    }

    @Override
    public HashMap<String, String> getBasicData() {
        return basicData;
    }

    @Override
    public boolean CheckView(LightningV view) {
        if (view == mCurrentView)
            return true;
        else
            return false;
    }

    @Override
    public boolean CalrarelCheck() {
        return calrarel;
    }

    @Override
    public void CalrarelCheck(boolean check, LightningV tab) {
        calrarel = check;
        openerTab = tab;
    }

    @Override
    public void setBrowser(LightningV webview) {
        mCurrentView = webview;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> WebViewsURL = new ArrayList<String>();
        int nowtab = 0;
        for (int i = 0; i < mWebViews.size(); i++) {
            if (mWebViews.get(i) != null) {
                WebViewsURL.add(mWebViews.get(i).getUrl());
            }
            if (mWebViews.get(i) == mCurrentView) {
                nowtab = i;
            }
        }
        Bundle extras = CommonFunction.SaveInstanceState(outState);
        extras.putStringArrayList("URLARRAY", WebViewsURL);
        extras.putInt("WEBVIEWPOSITION", nowtab);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        CommonFunction.RestoreInstanceState(savedInstanceState);

        ArrayList<String> newsavedTabsList = savedInstanceState.getStringArrayList("URLARRAY");
        int tabsPosition = savedInstanceState.getInt("WEBVIEWPOSITION");

        getBundle();
        initialize();

        appState.setMailAddress(BundleContents.MAILADDRESS);
        appState.setsDomain(BundleContents.DOMAIN);
        appState.setsConnectName(BundleContents.CONNECTNAME);
        appState.setSignoutSeconds(BundleContents.SIGNOUTSECOND);
        appState.setLockOutSecounds(BundleContents.LOCKOUTSECOND);

        signouttask = new SignOutTask(SignoutSeconds, LockOutSecounds, this, this);

        for (int i = 0; i < newsavedTabsList.size(); i++) {
            newTab(newsavedTabsList.get(i), true, true, 5);
        }

        selectItem(tabsPosition);
        CommonFunction.SignOutCheck(this, this);
    }

    /**
     * Posts a notification titled with the app name. From Jelly Bean on it is built with
     * Notification.Builder, including sound, lights, vibration and a delete intent. Older systems
     * call setLatestEventInfo through reflection, and nothing is posted if that lookup fails.
     * Posting again with the same id replaces the earlier notification.
     */
    private void PushNotificationRegister(CharSequence text, CharSequence subtext, PendingIntent pending, Uri uri, int id, PendingIntent deleteintent) {
        long when = System.currentTimeMillis();

        NotificationManager notificationmanager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            Notification notification = new Notification.Builder(BrowserAct.this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(text)
                    .setSubText(subtext)
                    .setSmallIcon(R.drawable.calrarel)
                    .setWhen(when)
                    .setContentIntent(pending)
                    .setAutoCancel(true)
                    .setSound(uri)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setDeleteIntent(deleteintent)
                    .build();

            notificationmanager.notify(id, notification);
        } else {

            Notification notification = new Notification(R.drawable.calrarel, text, when);
            Context context = getApplicationContext();
            Class<?> notificationClass = notification.getClass();
            Method detailIntent;
            try {
                detailIntent = notificationClass.getMethod("setLatestEventInfo",
                        Context.class, CharSequence.class, CharSequence.class, PendingIntent.class);
                detailIntent.invoke(notification, context, getString(R.string.app_name), text, pending);
            } catch (Exception e) {
                Log.w("", "Method not found", e);
                return;
            }
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.sound = uri;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notificationmanager.notify(id, notification);
        }
    }

    /**
     * Renders one drawer row per tab, showing its title and a delete icon. data is the activity's
     * mWebViews list.
     */
    public class LightningVAdapter extends ArrayAdapter<LightningV> {

        Context context;
        int layoutResourceId;
        List<LightningV> data = null;

        public LightningVAdapter(Context context, int layoutResourceId,
                                 List<LightningV> data) {
            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.context = context;
            this.data = data;
        }

        @Override
        public View getView(int position, final View convertView, ViewGroup parent) {
            View row = convertView;
            LightningVHolder holder;

            // Rows are recycled through the holder, so the position tag and click listener on the
            // delete icon are set again on every bind.
            if (row == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new LightningVHolder();
                holder.txtTitle = row.findViewById(R.id.text1);
                holder.exit = row.findViewById(R.id.delete1);
                row.setTag(holder);
            } else {
                holder = (LightningVHolder) row.getTag();
            }
            holder.exit.setTag(position);

            holder.exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the position the row shows now.
                    Integer number = (Integer) v.getTag();
                    // The tag holds the position bound last, and deleteTab uses it to remove that
                    // row.
                    deleteTab(number);
                }
            });

            // The title is read from the tab on each bind, so update() is enough to refresh it.
            LightningV WebViewC = data.get(position);
            holder.txtTitle.setText(WebViewC.getTitle());

            return row;
        }

        class LightningVHolder {

            android.widget.TextView txtTitle;
            ImageView exit;
        }
    }

}
