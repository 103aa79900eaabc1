/*
 * Drives the login screen: GetPref loads the account flagged as default from Userdb into string
 * fields, and the login button sends those fields to the login API through
 * LoginApplicationPreparation, LoginClicked and LoginAPI on a worker thread. Each worker posts its
 * result back through the shared handler, and there the result code picks the next step: a
 * password, two-factor, expired-password or client-certificate dialog, an error dialog, or, on
 * success, filling BundleContents and starting BrowserAct or an external viewer. Device
 * registration (run on this Runnable), client-certificate request and installation, a
 * four-character app lock kept in shared preferences and a proxy credential dialog use the same
 * fields and the same post-back pattern. Worker threads and dialogs share mutable state such as
 * user, sPassword, stopClientPoling and PushLoginTime, so GetPref refreshes the fields before most
 * requests and is skipped while certificate polling or a camera return is pending.
 */
package jp.calrarel.SSO;

import static jp.calrarel.SSO.CommonFunction.DeleteProgressDialog;
import static jp.calrarel.SSO.CommonFunction.GenerateLog;
import static jp.calrarel.SSO.CommonFunction.getErrStatusCode;
import static jp.calrarel.SSO.CommonFunction.getExternalDirectory;
import static jp.calrarel.SSO.CommonFunction.getLanguae;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import jp.calrarel.API.AccessApplyManager;
import jp.calrarel.API.ClientCertChangeStatusAPI;
import jp.calrarel.API.ClientCertRequestAPI;
import jp.calrarel.API.ClientCertificateApplyManager;
import jp.calrarel.API.LoginAccessApplyManager;
import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.FAVO.FavoriteLoop;
import jp.calrarel.SSO.Info.InfoView;
import jp.calrarel.SSO.camera.CameraActivity;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEB.CustomUncaughtExceptionHandler;
import jp.calrarel.WEB.RegisterID;
import jp.calrarel.WEBEXT.BrowserExtension;
import jp.calrarel.WEBEXT.BrowserExtensionManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ログイン画面のメイン<br>
 * @description
 *
 */
public class MainActivity extends Activity implements OnClickListener, LocationListener, Runnable , statusCheckCon {

	/**
	 * Assigned to this activity in onCreate and read later by worker threads, OkHttp callbacks and
	 * the WebView client. It stays null if onCreate returns early for a brought-to-front launch.
	 */
	Context context;																	//クラスの自分自身の値
	/**
	 * Rebuilt on every GetPref call and closed in onPause; each update of the default account
	 * during a login, registration or certificate flow goes through the instance current at that
	 * moment.
	 */
	private Userdb helpers;
	SharedPreferences pref;
    public static final String PREF_NAME = "CalrarelSecurityBrowser";
	/**
	 * Rebuilt by GetPref from helpers.selectAll; the login worker thread walks it again to pick
	 * the default account, so an entry with getCheack() of 1 must be present for a login to carry
	 * credentials.
	 */
	private List<UserInformation> userlist;
	/**
	 * Loaded by ProxyRefresh from Proxydb and handed to each API manager; ProxySetting edits this
	 * same object before saving it.
	 */
	ProxyInformation proxy;
	Proxydb proxydb;																	//プロキシ情報のデータベース
    /**
     * Key in the PREF_NAME preferences under which a stack trace is looked up; onCreate shows a
     * stored trace once and then removes the key.
     */
    public static final String EX_STACK_TRACE = "exStackTrace";                         //予期していないエラーのメッセージコード

    Button btnLogin;																	//ログインボタン
	Button btnDetailRegist;																//登録情報ボタン

	TextView textMailAddress;															//メールアドレス表示用テキストビュー
	TextView textDeviceRegist;															//登録状態表示用テキストビュー
	TextView textError;																	//エラー表示用テキストビュー

	LocationManager locationManager;													//ロケーションマネージャー
	boolean defaultcheck;																//デフォルトかどうか
	boolean clientCheck;																//クライアント証明があるかどうか
	boolean clientPassCheck;															//クライアント証明書利用時にパスワード入力を求めるかどうか
	/**
	 * Read from the default account; when 0 the stored encrypted password is put into sPassword,
	 * any other value leaves sPassword empty so the password dialog is shown.
	 */
	int PasswordCheck;																	//パスワード使用チェック(1:使用しない 0:使用する)
    /**
     * Request code for the KeyChain install intent started by importCertificate; onActivityResult
     * uses it to report the installation to the server.
     */
    private static int REQUESTCODE_CLIENTCERTINSTALL = 1200;                            //クライアント証明書処理用リクエスト値
    /**
     * Static and not final: it is set to 1001 right before CameraActivity is started, and the next
     * GetPref call sees 1001, resets it to 1000 and returns at once, so that one refresh is
     * skipped.
     */
    private static int RESULT_CAMERA = 1000;                                            //カメラの結果取得用

	/**
	 * Created in onResume and again after a failed login, and cancelled in onPause and before it
	 * is replaced, so at most one timer is started from here at a time.
	 */
	StatusCheckTimer checkTimer;														//申請画面からの戻り情報取得タイマー
	/**
	 * Recreated on the main thread right before each worker thread starts; workers post every
	 * dialog and view update through it, so the methods that create it must run on the main
	 * thread.
	 */
	Handler handler;																	//ハンドラ
	Thread thread;																		//スレッド

	ProgressDialog progressDialog;														//プログレスダイアログのインスタンス
    /**
     * These three values tell ProxySetting which action to retry after the proxy credentials are
     * saved: 0 retries login, 1 retries device registration, 2 only shows the completion dialog.
     */
    private static final int Login_Proxy_Setting   = 0;                                 //プロキシ(ログインボタン)
    private static final int Application_proxy_Setting = 1;                             //プロキシ(アプリケーション)
    private static final int Menu_Proxy_Setting  = 2;                                   //プロキシ(メニュー)
    /**
     * Set true while getClientCertificate polls for the certificate result; the polling loop runs
     * while it is true and GetPref returns early while it is true. The cancel button, each final
     * poll result, onCreate and a new login press set it false.
     */
    private boolean stopClientPoling = false; //クライアント証明書ポーリング停止用のフラグ

	/**
	 * Both dialogs are built by onCreateDialog (ids 0 and 1) and their positive buttons get a
	 * click listener only after showDialog has shown them.
	 */
	AlertDialog dlgComment;																//コメント入力用ダイアログ
	AlertDialog dlgRequestCode;															//リクエストコード入力用ダイアログ
	EditText etd;
	EditText editComment;																//コメント入力用
	EditText tbxRequestCode;															//リクエストコード入力用

	ClientCertRequestAPI requestClientCert;												//クライアント証明書発行申請用クラスのインスタンス
	ClientCertChangeStatusAPI changeStatusClientCert;									//クライアント証明書ステータス変更用クラスのインスタンス

	UserInformation user;																//ユーザー情報クラスのインスタンス
	AccessApplyManager accessApplyManager;												//アクセス申請用クラスのインスタンス
	LoginAccessApplyManager loginApi;
	/**
	 * Time of the first login attempt not yet finished; LoginApplicationPreparation ignores new
	 * attempts that come within about two seconds of it, and LoginAPI or a failed LoginClicked
	 * resets it to null.
	 */
	Calendar PushLoginTime;																//連打チェック用時間値
	/**
	 * Text typed in the last login password dialog; after a successful login it refills sPassword
	 * when GetPref left sPassword empty.
	 */
	String passWordStr;
	/**
	 * Server text that PasswordExpire appends under its message; result code 0 clears it and code
	 * 1 fills it from the login API.
	 */
	String ErrorMassage;
	/**
	 * Value of preference_ary_security_code[0]; an empty value means no app lock is set.
	 */
	String securityCode;																//アプリロックのセキュリティコード

	//check sendData
	String sSSOUrl;
	/**
	 * Holds the account's mail address, or the employee id when the account has no address, as
	 * GetPref chooses it.
	 */
	String sMailAddress;
	String sPassword;
	String sNewPassword;
	/**
	 * Latitude and longitude start as empty strings and are filled by the first location update,
	 * so requests sent before a fix carry empty coordinates.
	 */
	String sLatitude;
	String sLongitude;
	String sAccessKey;
	String sAccessKeyId;
	String sDeviceId;
	String sDomain;
	/**
	 * "AUTO" when LoginPass sends the stored password without asking, empty when the password came
	 * from the dialog.
	 */
	String sAuto_Login;
    /**
     * Code typed in the TwoAuth dialog; cleared on every login press so a new attempt does not
     * resend an old code.
     */
    String Two_Auth_Code;																//2段階認証のコード
    String Two_Auth_Kind;																//2段階認証

	/**
	 * Code typed in the request-code dialog and posted as request_code to the certificate install
	 * API.
	 */
	String sRequestCode;																//クライアント証明書情報取得用コード
	String sApplyComment;																//申請コメント
	/**
	 * These four certificate values are filled only after getClientCertificate reports success and
	 * are cleared on each login press.
	 */
	String sCommonName;																	//共通名（ログインAPI）
	String sSubject;																	//サブジェクト（ログインAPI）
	String sSubjectKey;																	//サブジェクトキー（ログインAPI）
	String sThumbprint;																	//拇印（ログインAPI）
	/**
	 * Set to "ACTIVE" only when getClientCertificate was called with authFlag "1"; otherwise it
	 * stays empty for the request.
	 */
	String sClientAuthCheck;															//クライアント証明書認証チェック（ログインAPI）
    /**
     * Base64 of the PNG taken by CameraActivity, sent as the face data of the login request.
     */
    String faceBase64String;                                                            //2段階認証の顔写真のBase64データ
	/**
	 * Built once in onCreate from the WebView's default User-Agent and reused for every API
	 * request and for the uahash value.
	 */
	String sUserAgent;																	// User-Agent

	int UserNumber;																		//ユーザテーブルのID
	/**
	 * Connect value of the default account; the install flow maps 1, 2 and 3 to different server
	 * URL resources and anything else to root_url.
	 */
	int sConnectName;																	//接続先情報
	/**
	 * Marker of the default account: GetPref and the login worker use the first entry whose value
	 * is 1.
	 */
	int sDefault;																		//デフォルトユーザーの判定用

	/**
	 * True after a password-failed result (code 2), which makes the worker use the typed password
	 * instead of the stored one and the dialog show the auto-login message.
	 */
	boolean sAuto_Login_Again;															//自動ログイン失敗の場合再パスワード入力を求める(パスワードチェック用）
	/**
	 * Set when the server forbids auto login, so the next password dialog shows the same
	 * auto-login message.
	 */
	boolean PasswordMessage;															//パスワード有効期限失敗時用

	ImageView _HeaderImageView;															//ImageViewクラスのインスタンス（ヘッダー画像用）

	/**
	 * getClientCertificate hides this layout and the footer and shows clientWebViewLinearLayout
	 * while the certificate page is open, then reverses the switch when polling ends.
	 */
	LinearLayout topLinearLayout;														//通常ログインやSSOログイン画面を制御するためのレイアウト
	LinearLayout clientWebViewLinearLayout;												//クライアント証明書の取得を制御するためのレイアウト
	LinearLayout footerLinearLayout;													//バージョン表示を制御するためのレイアウト
	/**
	 * Only compared in onActivityResult; the permission request itself is sent with request code
	 * 112.
	 */
	private final static int POST_NOTIFICATION_PERMISSION_REQUEST_CODE = 123;           //パーミッションの番号

    /**
     * Passed to TextView.setHeight, so it is a height in pixels for the proxy dialog labels.
     */
    private static final int TextView_Height = 60;														//テキストビューの高さ

	/***************************************************************************************************************/
	/**
	 * 画面初期化処理メソッド
	 * @description		画面描画後に1度だけ実行される
	 *
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Every step of setup runs inside this try; an exception only logs its message, so any
		// step after the failing one is left undone.
		try {
            super.onCreate(savedInstanceState);
            // The action-bar feature is requested before setContentView because window features
            // cannot be requested after content has been added.
            getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            setContentView(R.layout.main);
            Resources resources = getResources();
            Configuration config = resources.getConfiguration();

            RelativeLayout _BackView = findViewById(R.id.a1_top_main_layout);
            TextView version = findViewById(R.id.a1_textVersion);
            TextView maileaddress = findViewById(R.id.a1_textMailAddress);
            TextView devicid = findViewById(R.id.a1_textDeviceRegist);
            TextView errortextview = findViewById(R.id.a1_textError);
            TextView arealayout = findViewById(R.id.text);
            // The whole uiMode value, type bits and night bits together, is compared: a normal
            // phone in dark mode has 0x20|0x01 and matches the third case, while the same phone in
            // light mode has 0x11 and falls to default, which also gives white and black.
            switch (config.uiMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    _BackView.setBackgroundColor(Color.WHITE);
                    version.setTextColor(Color.BLACK);
                    maileaddress.setTextColor(Color.BLACK);
                    arealayout.setTextColor(Color.BLACK);
                    devicid.setTextColor(Color.BLACK);
                    errortextview.setTextColor(Color.BLACK);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    _BackView.setBackgroundColor(Color.DKGRAY);
                    version.setTextColor(Color.WHITE);
                    maileaddress.setTextColor(Color.WHITE);
                    arealayout.setTextColor(Color.WHITE);
                    devicid.setTextColor(Color.WHITE);
                    errortextview.setTextColor(Color.WHITE);
                    break;
                case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                    _BackView.setBackgroundColor(Color.DKGRAY);
                    version.setTextColor(Color.WHITE);
                    maileaddress.setTextColor(Color.WHITE);
                    arealayout.setTextColor(Color.WHITE);
                    devicid.setTextColor(Color.WHITE);
                    errortextview.setTextColor(Color.WHITE);
                    break;
                default:
                    _BackView.setBackgroundColor(Color.WHITE);
                    version.setTextColor(Color.BLACK);
                    maileaddress.setTextColor(Color.BLACK);
                    arealayout.setTextColor(Color.BLACK);
                    devicid.setTextColor(Color.BLACK);
                    errortextview.setTextColor(Color.BLACK);
                    break;
            }

            // Given to AccessApplyManager statically here so it is set before any request built
            // later in this activity.
            AccessApplyManager.setContentResolver(getContentResolver());

            // 未処理の例外を捕まえる
            Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler(getApplicationContext()));

            // The same preferences file is read that the crash key is stored under; commit writes
            // the removal at once so the trace is shown only once.
            SharedPreferences sp = getApplicationContext().getSharedPreferences(PREF_NAME,
                    Activity.MODE_PRIVATE);
            //未処理例外の発生を検出
            String exStackTrace = sp.getString(EX_STACK_TRACE, null);
            // A non-empty trace is shown in a plain error dialog and then removed; an empty or
            // missing value shows nothing.
            if (!TextUtils.isEmpty(exStackTrace)) {
                //ログ出力
                AlertDialog.Builder ad = new AlertDialog.Builder(MainActivity.this);
                ad.setMessage(exStackTrace)
                        .setTitle("error")
                        .setIcon(android.R.drawable.ic_dialog_alert);
                ad.show();
                sp.edit().remove(EX_STACK_TRACE).commit();
            }
            // For a launch that only brought an existing task to the front, the rest of the setup
            // is skipped and onResume then finishes this instance.
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                return;
            }
            // リソースの読み込み
            resources = getResources();
            // SharedPreferenceの取得
            pref = PreferenceManager.getDefaultSharedPreferences(this);
            // The security code and the unlock state come from preference_ary_security_code
            // entries 0 and 1; entry 1 equal to "RELEASE" means the lock was passed.
            context = this;
            // セキュリティコードの取得
            securityCode = pref.getString(resources.getStringArray(R.array.preference_ary_security_code)[0], "");
            // ロック解除状態の取得
            String securityCodeCheck = pref.getString(resources.getStringArray(R.array.preference_ary_security_code)[1], "");
            // SSLエラー継続フラグの初期化
            Editor editor = pref.edit();
            // Entry 2 of preference_ary_proxy is cleared on each launch; SSLSetting writes "1"
            // there when the user chooses to continue past an SSL error.
            editor.putString(resources.getStringArray(R.array.preference_ary_proxy)[2], "");
            editor.commit();
            // main.xmlに定義したコンポーネントのインスタンスを取得
            btnLogin = findViewById(R.id.a1_btnLogin);
            btnDetailRegist = findViewById(R.id.a1_btnDetailRegist);
            // Hidden until GetPref finds an approval comment for the default account.
            btnDetailRegist.setVisibility(View.GONE);
            String btnDetailRegistLabel = getLanguae(this, R.string.MAIN_BTN_DETAIL_REGIST, "MAIN_BTN_DETAIL_REGIST");
            Spannable mBtnDetailRegistText = Spannable.Factory.getInstance().newSpannable(btnDetailRegistLabel);
            UnderlineSpan underlineSpan = new UnderlineSpan();
            // The underline spans the whole label, from index 0 to its length.
            mBtnDetailRegistText.setSpan(underlineSpan,
                    0,
                    btnDetailRegistLabel.length(),
                    mBtnDetailRegistText.getSpanFlags(underlineSpan));
            btnDetailRegist.setText(mBtnDetailRegistText, TextView.BufferType.SPANNABLE);
            //バージョン表示
            TextView textVersion = findViewById(R.id.a1_textVersion);
            textMailAddress = findViewById(R.id.a1_textMailAddress);
            textDeviceRegist = findViewById(R.id.a1_textDeviceRegist);
            textError = findViewById(R.id.a1_textError);
            _HeaderImageView = findViewById(R.id.a1_imageHeader);
            topLinearLayout = findViewById(R.id.a1_top_linearlayout);
            clientWebViewLinearLayout = findViewById(R.id.a1_client_webview_linearlayout);
            footerLinearLayout = findViewById(R.id.a1_footer_linearlayout);
            //通知権限要求
            boolean isTargetSdk = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2;
            // On API 33 and above the notification permission is requested here as part of
            // startup.
            if (isTargetSdk && !shouldShowRequestPermissionRationale("112")) {
                //通知権限を要求
                getNotificationPermission();
            }
            // Firebase setup has its own try so a failure there is logged and the rest of onCreate
            // still runs; the push token is requested only after initializeApp returned.
            try {
                String firebaseApiKey = "YOUR_FIREBASE_API_KEY";
                String firebaseApplicationId = "YOUR_FIREBASE_APPLICATION_ID";
                FirebaseOptions.Builder builder = new FirebaseOptions.Builder()
                        .setApplicationId(firebaseApplicationId)
                        .setApiKey(firebaseApiKey);
                FirebaseApp.initializeApp(getApplicationContext(), builder.build());
                //Pushトークンの設定
                RegisterID.getRegisterID(this);
    		} catch (Exception e) {
	    		e.printStackTrace();
                Log.e("", "error:" + e.toString());
            }
		    // お気に入りURL設定
            Resources mFvResources = getResources();
            FavoriteLoop mFvlLoop = new FavoriteLoop();
            // Favorites are registered only when FavoriteCheack returns true for this context.
            if(mFvlLoop.FavoriteCheack(this)){
                mFvlLoop.FavoriteLoopSignUp(this, pref, mFvResources);
            }
            // セキュリティコードがある場合アプリロック画面の表示
            if(!"".equals(securityCode)&& securityCode != null && securityCode.length() != 0 && !"RELEASE".equals(securityCodeCheck)){
                // Reached when a security code is stored and the unlock state is not "RELEASE";
                // the login controls stay hidden until LockCodeCheck accepts the code.
                appLock();
                // ログインボタンとメールアドレストテキストの非表示
                btnLogin.setVisibility(View.GONE);
                textMailAddress.setVisibility(View.GONE);
                textDeviceRegist.setVisibility(View.GONE);
                textError.setVisibility(View.GONE);
            }else{
                // ログインボタンとメールアドレストテキストの表示
                btnLogin.setVisibility(View.VISIBLE);
                // Without a lock, or once unlocked, the login controls are shown straight away.
                textMailAddress.setVisibility(View.VISIBLE);
                textDeviceRegist.setVisibility(View.VISIBLE);
                textError.setVisibility(View.VISIBLE);
            }
            // クリックリスナーの登録
            btnLogin.setOnClickListener(this);
            btnDetailRegist.setOnClickListener(this);
            // Only versionName is used; GET_ACTIVITIES is the flag passed with the lookup.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            textVersion.setText(getString(R.string.app_version) + " " + packageInfo.versionName);
            // Empty coordinates until onLocationChanged stores the first fix.
            sLatitude = "";
            sLongitude = "";
            // ロケーションマネージャの取得
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // User-Agentを作成
            WebView webview = new WebView(this);
            // The User-Agent is rebuilt token by token from a throwaway WebView's default string,
            // split on single spaces.
            sUserAgent = "";
            String webuser = webview.getSettings().getUserAgentString();
            String []tokens = webuser.split(" ", -1);
            int tokenCount = tokens.length;
            // Example: "... Build/X; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0
            // Chrome/80 Mobile Safari/537.36" becomes "... Build/X; ) AppleWebKit/537.36 (KHTML,
            // like Gecko) Chrome/80 Mobile Safari/537.36 ": the "wv" token turns into ") " and the
            // Version token is dropped.
            for (int t = 0; t<tokenCount; t++) {
                String token = tokens[t];
                if (token.startsWith("wv")) {
                    sUserAgent += ") ";
                    continue;
                } else if (token.startsWith("Safari")) {
                    // A fixed Chrome token is put in front of Safari only when the original string
                    // has neither Chrome nor Mobile, and in front of Mobile only when it has no
                    // Chrome, so the result always names Chrome once at most.
                    if (webuser.indexOf("Chrome") == -1 && webuser.indexOf("Mobile") == -1) {
                        sUserAgent += "Chrome/50.0.2661.89 " + token + " ";
                    } else {
                        sUserAgent += token + " ";
                    }
                    continue;
                } else if (token.startsWith("Mobile")) {
                    if (webuser.indexOf("Chrome") == -1) {
                        sUserAgent += "Chrome/50.0.2661.89 " + token + " ";
                    } else {
                        sUserAgent += token + " ";
                    }
                    continue;
                }else if (token.startsWith("Version")) {
                    continue;
                }else {
                    sUserAgent += token + " ";
                }
            }
            // The marker segment with the version code is added only when it is not already
            // present, so a rebuilt string never carries it twice.
            if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
                sUserAgent += "/CalrarelSecurityBrowser/" + CommonFunction.getVersionCode(context);
            }

            // User-Agentの設定
            FavoriteLoadURL mFavo = (FavoriteLoadURL) getApplicationContext();
            // Requires the application object to be a FavoriteLoadURL; a ClassCastException would
            // end onCreate through the outer catch.
            mFavo.setUserAgent(sUserAgent);
            String macAddress = CommonFunction.getMacAddress(this);
            // True below API 24.
            boolean beforeNougat = Build.VERSION_CODES.N > Build.VERSION.SDK_INT;
            // Wi-Fi有効化
            if ("".equals(macAddress) && beforeNougat) {
                // Only when no MAC address is found on API below 24 and Wi-Fi is not enabled,
                // Wi-Fi is switched on and straight off again.
                WifiManager wM = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wM.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    wM.setWifiEnabled(true);
                    wM.setWifiEnabled(false);
                }
            }
            //プロキシ状態チェック
            ProxyRefresh();
            // A forced-termination flag on the application object shows the notice dialog.
            if(mFavo.getForced()){
                //端末が強制終了されていた場合の表示
                ForcedTerminalDialog();
            }
            // クライアント証明書ポーリング停止を解除
            stopClientPoling = false;
        } catch (Exception throwable) {
            // Only the message is logged; the stack trace is not kept.
            GenerateLog(throwable.getMessage());
        }
	}

	/**
	 * Requests POST_NOTIFICATIONS with code 112 on API 33 and above; on lower levels it does
	 * nothing.
	 */
	public void getNotificationPermission() {
        try {
            boolean isTargetSdk = Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2;
            if (isTargetSdk) {
                //通知権限要求
                String[] permissions = { "android.permission.POST_NOTIFICATIONS" };
                int requestCode = 112;
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }catch (Exception throwable) {
            GenerateLog(throwable.getMessage());
        }
    }
    /***************************************************************************************************************/
	/**
	 * onResumeメソッド
	 * @description		画面表示または、他画面から戻ってきた時
	 *
	 */
	@Override
	public void onResume() {

		super.onResume();
		// Matches the early return in onCreate: an instance started only to bring the task forward
		// closes itself here before using any field onCreate would have set.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}
		// The SecurityBrowser folder under the external directory is deleted on every resume.
		File fDrawable = new File(getExternalDirectory(MainActivity.this) + "/SecurityBrowser");
        CommonFunction.PathDelete(fDrawable);
        try {
            // 通知をすべて消去
            NotificationHelper mNotification = new NotificationHelper(this);
            // All notifications posted through NotificationHelper are cleared whenever this screen
            // comes back.
            mNotification.cancelAll();
            // 位置情報のリスナーを開始
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // The manager is fetched again because onPause sets it to null.
            if (locationManager != null) {
                // Network location with 0 ms and 0 m limits; onLocationChanged removes the
                // listener after the first fix, so only one position is taken per resume.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            }
            // Cache Delete
            trimCache(this);
        } catch (SecurityException se) {
            // Thrown when location permission is missing; the cache is then not trimmed because
            // the call after requestLocationUpdates is skipped.
            GenerateLog(se.getMessage());
        } catch (Exception he) {
            GenerateLog(he.getMessage());
        }
		// ユーザ情報を取得
		GetPref();
		// ステータス確認タイマーを開始
		checkTimer = new StatusCheckTimer(this, UserNumber, sUserAgent,btnDetailRegist,textDeviceRegist,helpers,user);
        // Removes a leftover progress dialog from a flow that did not finish before the screen was
        // left.
        if( progressDialog != null ){
            DeleteProgressDialog();
        }
        // The header and footer sizes are applied again for the current orientation.
        setLayout(getResources().getConfiguration());
	}

	/***************************************************************************************************************/
	/**
	 * onStartメソッド
	 * @description		アプリ開始
	 *
	 */
	@Override
	public void onStart() {
		// Only the framework callback runs here.
		super.onStart();

	}

	/***************************************************************************************************************/

	/**
	 * onStopメソッド
	 * @description		画面停止時
	 *
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/***************************************************************************************************************/
	/**
	 * onPauseメソッド
	 * @description		画面非表示または、他画面に遷移時
	 *
	 */
	@Override
	protected void onPause() {
		// The early-return launch set up no listener or timer, so nothing is torn down for it.
		super.onPause();
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			return;
		}
		// 位置情報のリスナーを停止
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			// Nulled so the next onResume fetches a fresh manager.
			locationManager = null;
		}
		// ステータス確認のタイマーを停止
		if (checkTimer != null) {
			// タイマーを停止
            checkTimer.CancelTimer();

        }
		// SharedPreferenceの取得
		Editor editor = pref.edit();
		// ロック解除状態を初期化
		editor.putString(getResources().getStringArray(R.array.preference_ary_security_code)[1], "");
		// Clearing entry 1 of the security code array means the app lock is asked again the next
		// time onCreate runs.
		editor.commit();
		// The database opened by the last GetPref is closed; onResume opens a new one through
		// GetPref.
		helpers.close();
	}

	/**
	 * onDestroyメソッド
	 * @description		画面破棄時
	 *
	 */
	@Override
	protected void onDestroy() {
		// Nothing else is released here; listeners and the timer are stopped in onPause.
		super.onDestroy();
	}

	/***************************************************************************************************************/
	/**
	 * onCreateOptionsMenuメソッド
	 * @description		メニューボタンの表示設定
	 *
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// メニュー、menu.xmlからインフレート
		getMenuInflater().inflate(R.menu.menu, menu);
		// true makes the inflated menu shown.
		return true;
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No extra state is saved; the fields are rebuilt by GetPref in onResume.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Called only when the activity handles the configuration change itself; the layout is
	 * adjusted without a restart.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 画面の向きに合わせてレイアウトを設定
		setLayout(newConfig);

		super.onConfigurationChanged(newConfig);
	}

    /**
     * Sets the header image height from the window height: landscape uses one fifth and hides the
     * footer, portrait uses one third and shows it. Example: a 1920 px tall portrait window gives
     * 640 px, a 1080 px landscape window gives 216 px. Other orientation values leave both
     * unchanged.
     */
    private void setLayout(Configuration conf){
        //Configローテーションチェック
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The image's current layout params are changed in place and then set back so the view
        // lays out again.
        ViewGroup.LayoutParams imageViewLayoutParams = _HeaderImageView.getLayoutParams();
        switch (conf.orientation) {
            //横画面
            case Configuration.ORIENTATION_LANDSCAPE:
                // 端末の画面サイズの取得
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // 画面の高さの1/5に設定
                imageViewLayoutParams.height = displayMetrics.heightPixels / 5;
                // 設定を反映
                _HeaderImageView.setLayoutParams(imageViewLayoutParams);
                footerLinearLayout.setVisibility(View.GONE);
                break;

            //縦画面
            case Configuration.ORIENTATION_PORTRAIT:
                // 端末の画面サイズの取得
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // 画面の高さの1/3に設定
                imageViewLayoutParams.height = displayMetrics.heightPixels / 3;
                // 設定を反映
                _HeaderImageView.setLayoutParams(imageViewLayoutParams);
                footerLinearLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
	/***************************************************************************************************************/
	/**
	 * onPrepareOptionsMenuメソッド
	 * @description		メニューを表示する前に実行される
	 *
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// For the brought-to-front instance the menu is left unchanged.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			return true;
		}
		// SharedPreferenceからセキュリティーコードを取得
		securityCode = pref.getString(getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
		// With no security code only the lock-delete item is hidden; the other items keep the
		// state they had from menu.xml or an earlier call.
		if (("".equals(securityCode)) || (securityCode == null) || securityCode.length() == 0) {
			// Without a stored code there is nothing to remove, so the delete item is hidden.
			menu.findItem(R.id.a1_menu_lock_delete).setVisible(false);
		} else {
			// メニューの表示
			// アカウントリスト
			menu.findItem(R.id.a1_menu_account_list).setEnabled(true);
			// 端末登録
			menu.findItem(R.id.a1_menu_device_regist).setEnabled(true);
			// クライアント証明書発行申請
			menu.findItem(R.id.a1_menu_request_clientcert).setEnabled(true);
			// クライアント証明書インストール
			menu.findItem(R.id.a1_menu_install_clientcert).setEnabled(true);
			// MACアドレス
			menu.findItem(R.id.a1_menu_account_mac).setEnabled(true);
			// アプリロック
			menu.findItem(R.id.a1_menu_lock).setEnabled(true);
			// アプリロック解除
			menu.findItem(R.id.a1_menu_lock_delete).setVisible(true);
			// Each item is made visible and enabled again, because an earlier call may have hidden
			// lock-delete.
			menu.findItem(R.id.a1_menu_lock_delete).setEnabled(true);
			// 資格情報の表示
			menu.findItem(R.id.a1_menu_info).setVisible(true);
			menu.findItem(R.id.a1_menu_info).setEnabled(true);
			// プロキシ設定
			menu.findItem(R.id.a1_menu_proxy_auth).setVisible(true);
			menu.findItem(R.id.a1_menu_proxy_auth).setEnabled(true);
            // アプリ設定画面に遷移
            menu.findItem(R.id.a1_menu_app_setting_transition).setVisible(true);
            menu.findItem(R.id.a1_menu_app_setting_transition).setEnabled(true);
		}

		// true lets the menu be displayed.
		return true;
	}

	/***************************************************************************************************************/
	/**
	 * onOptionsItemSelectedメソッド
	 * @description		メニューを選択時に実行される
	 *
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 選択したメニュー項目により処理を分岐
		switch (item.getItemId()) {
		// アカウントリスト
		case R.id.a1_menu_account_list:
			// Each menu id maps to one handler; ids not listed fall through to the superclass
			// call.
			AccountListClicked();
			break;
		// 端末登録
		case R.id.a1_menu_device_regist:
			DeviceRegistClicked();
			break;
		// クライアント証明書発行申請
		case R.id.a1_menu_request_clientcert:
			RequestClientCertClicked();
			break;
		// クライアント証明書インストール
		case R.id.a1_menu_install_clientcert:
			InstallClientCertClicked();
			break;
		//MacAddressの確認
		case R.id.a1_menu_account_mac:
			MacAddress();
			break;
				// アプリロック
		case R.id.a1_menu_lock:
			createLockCode();
			break;
				// アプリロック解除
		case R.id.a1_menu_lock_delete:
			deleteLockCode();
			break;
		// 登録情報の表示
		case R.id.a1_menu_info:
			InfoSetting();
			break;
		case R.id.a1_menu_proxy_auth:
			// The menu path passes Menu_Proxy_Setting so saving only shows the completion dialog
			// and retries nothing.
			ProxySetting(Menu_Proxy_Setting);
			break;
        // アプリ設定画面に遷移
        case R.id.a1_menu_app_setting_transition:
            AppSettingTransition();
            break;

		}
		// The superclass call runs for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

	/***************************************************************************************************************/
	/**
	 * GetPrefメソッド
	 * @description		データベースよりログイン情報の取得
	 *
	 */
	private void GetPref() {

        Log.d("", "GetPref()");
        // A value of 1001 means CameraActivity was just opened for face authentication; this one
        // refresh is skipped and the value set back to 1000, so the login fields stay as they are
        // for that resume.
        if( RESULT_CAMERA == 1001 ){
            RESULT_CAMERA = 1000;
            return;
        }
        // A leftover progress dialog is removed before the fields are reloaded.
        if( progressDialog != null ){
            DeleteProgressDialog();
        }
        // While certificate polling runs, the fields are not reset, because the poll result still
        // needs the loaded account.
        if( stopClientPoling ) {
            return;
        }
		// A new database helper is opened on every refresh and kept in helpers for later updates.
		helpers = new Userdb(this);
		// The old list is cleared and dropped before a new one is filled.
		if (userlist != null) {
			userlist.clear();
			userlist = null;
		}
		userlist = new ArrayList<UserInformation>();
		// All stored accounts are read; the default one is found further below.
		userlist.addAll(helpers.selectAll(this));

		/////////////////////////////////////////////////////
		//文字列の暗号化
		try {
			// Checks the stored passwords of every account against PassEncryption; a crypto
			// exception is only printed and the finally block still refreshes the screen.
			PassEncryption PassCheck = new PassEncryption(MainActivity.this);
			PassCheck.PassWordEncryptionCheck(userlist,helpers);
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchPaddingException
				| NoSuchAlgorithmException | IllegalBlockSizeException | InvalidAlgorithmParameterException
				| BadPaddingException e) {
			e.printStackTrace();
		} finally {
			// Everything from here runs even if the encryption check threw, so the screen is
			// always refreshed.
			pref = PreferenceManager.getDefaultSharedPreferences(this);

			// All login fields are reset first, so with no default account they stay empty and the
			// screen shows the empty-account text.
			sMailAddress = "";
			sPassword = "";
			sDeviceId = "";
			sDomain = "";
			sAccessKeyId = "";
			sAccessKey = "";
			UserNumber = 0;
			sAuto_Login_Again = false;
			defaultcheck = false;
			clientCheck = false;
			int resultApprovalStatus = 0;
			String resultClientCertApprovalStatus = "";
			// A blank UserInformation stands in until a default account is found, so later code
			// that reads user does not meet null.
			user = new UserInformation(MainActivity.this);
			// データを検索
			for (int i = 0; i < userlist.size(); i++) {

				// The loop stops at the first entry with the value 1, so if several are flagged
				// only the first is used.
				sDefault = userlist.get(i).getCheack();  //デフォルトの取得

				// デフォルトのところだけ取得
				if (sDefault == 1) {
					//userの全取得
					user = userlist.get(i);
					// メールアドレスの取得（無ければ職員IDとドメイン）
					sMailAddress = user.getAddress();
					// An account with no mail address is identified by its employee id and domain;
					// sDomain is set only in this case and stays empty otherwise.
					if ("".equals(sMailAddress)) {
						sMailAddress = user.getEmployeeid();
						sDomain = user.getDomain();
					}
					// パスワードを使用する場合は暗号化パスワードを取得
					PasswordCheck = user.getPasscheack();
					// Only a value of 0 loads the saved encrypted password; otherwise sPassword
					// stays empty and LoginPass shows the password dialog.
					if(PasswordCheck == 0) {
						sPassword = user.getEncryptionPassword();
					}
					// デバイス識別ID
					sDeviceId = user.getsDeviceId();
					// アクセスキーID
					sAccessKeyId = user.getAccessKeyId();
					// アクセスキー
					sAccessKey = user.getAccessKey();
					// 接続先名
					sConnectName = user.getConnect();
					//ユーザーポジション
					UserNumber = user.getNumber();
					// The id is copied onto the object so later helpers.update(user) calls write
					// back to this row.
					user.setId(UserNumber);
					// デフォルトにチェックを入れる
					defaultcheck = true;
					resultApprovalStatus = user.getApprovalStatus();
					resultClientCertApprovalStatus = user.getClientCertApprovalStatus();
					//申請情報が無ければ、コメント表示を消す
					if((user.getApprovalComment()!= null && !"".equals(user.getApprovalComment())) || (user.getClientCertApprovalComment()!= null && !"".equals(user.getClientCertApprovalComment()))){
						if(btnDetailRegist != null){
							btnDetailRegist.setVisibility(View.VISIBLE);
						}
					} else {
						if(btnDetailRegist != null){
							btnDetailRegist.setVisibility(View.GONE);
						}
					}

					// クライアント証明があるかどうか
					if (user.getClientCheack() == 1) {
						// A value of 1 marks the account for certificate login, which changes what
						// the login button does.
						clientCheck = true;
					}
					break;
				}
			}

			// デフォルトが作られていない
			if ("".equals(sMailAddress)) {
				// No default account or an empty address both show the empty-account text.
				textMailAddress.setText(getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"));
				// The status line is cleared because there is no account to describe.
				textDeviceRegist.setText("");
			} else {
				// メールアドレスを表示
				textMailAddress.setText(sMailAddress);
				// デバイス登録がされていない場合
				if ("".equals(sDeviceId) || "".equals(sAccessKeyId) || "".equals(sAccessKey)) {
					// テキストビューのデバイス情報の表示は未登録
					textDeviceRegist.setText("");
					// 登録されている場合
				} else {
					// Marks the approval status as -1 when the access key is empty before the
					// message is built.
					if("".equals(sAccessKey)){
						resultApprovalStatus = -1;
					}
					// The status text is built from both the device approval status and the
					// certificate approval status.
					String statusMessage = CommonFunction.getApprovalStatusMessage(resultApprovalStatus,resultClientCertApprovalStatus,this);
					// ステータスの表示
					textDeviceRegist.setText(statusMessage);
				}
			}
			// ユーザー登録されていない時
			if (userlist.size() == 0) {
				// メールアドレスを初期化
				textMailAddress.setText(getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"));
				//ログインボタンを無効化
				btnLogin.setEnabled(false);
			} else {
				// ログインボタンを有効化
				btnLogin.setEnabled(true);
			}
			// The error text from an earlier attempt is cleared on every refresh.
			textError.setText("");
            Editor editor = pref.edit();
			// Entry 2 of preference_ary_favorite_logout is cleared and the application object is
			// marked logged out on each refresh.
			editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[2], "");
			editor.commit();
			FavoriteLoadURL mFavo = (FavoriteLoadURL) getApplicationContext();
			// setLogin(true) is set again only on the success path just before BrowserAct starts.
			mFavo.setLogin(false);
		}
	}

	/***************************************************************************************************************/
	/**
	 * onClickメソッド
	 * @description		ボタンをクリックした時
	 *
	 */
	@Override
	public void onClick(View v) {
		try {
				// ログインボタン、登録情報の表示ボタンを押した時
				switch (v.getId()) {
			case R.id.a1_btnLogin:
				// ログインボタンが押された時の処理
                Log.d("","ApiRequest:onClick:");
                // All per-attempt state is reset before GetPref so a new login does not reuse an
                // old code, certificate, face image or retry flag.
                sAuto_Login_Again = false;
                PasswordMessage = false;
                Two_Auth_Code = "";
				sCommonName = "";
				sSubject = "";
				sSubjectKey = "";
				sThumbprint = "";
				sClientAuthCheck = "";
                stopClientPoling = false;
                clientPassCheck = false;
                faceBase64String = "";
                Two_Auth_Kind = "";
				// Fresh account fields are loaded so the choice between certificate login and
				// password login below uses the current default account.
				GetPref();
				//クライアント証明書によって処理を分ける
				if(clientCheck){
					// sCommonName was cleared just above, so for a certificate account this branch
					// always opens the certificate WebView and asks for the password again
					// afterwards.
					if("".equals(sCommonName)) {
                        clientPassCheck = true;
						sNewPassword ="";
						getClientCertificate("1");
					}
				} else {
					// Accounts without certificate login go straight to the stored-password or
					// password-dialog path.
					LoginPass();
				}
				break;
			case R.id.a1_btnDetailRegist:
				// Shows the stored approval comments of the default account.
				btnDetail();
				break;
			}
		} catch (Exception e) {
            // Any exception from the login path is logged and the button press ends there.
            GenerateLog(e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 123 the notification permission is requested again, but only when
		// drawing over other apps is allowed.
		if (requestCode == POST_NOTIFICATION_PERMISSION_REQUEST_CODE) {
			// オーバーレイ表示が許可されているとき通知権限を要求する。
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(this)) {
					getNotificationPermission();
				}
			}
		}
		// Both camera request codes are accepted, as RESULT_CAMERA is 1001 while face
		// authentication is pending.
		if( requestCode == 1000 || requestCode == 1001 ){
			if( resultCode == RESULT_OK ){
                try {
                    // The captured picture comes back as a Bitmap extra named BitmapImage; PNG is
                    // lossless, so the quality argument 100 has no effect.
                    Bitmap bitmap = data.getParcelableExtra("BitmapImage");
                    ByteArrayOutputStream bos;
                    bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    // Base64.DEFAULT inserts line breaks every 76 characters; the text is sent as
                    // is with the next login request.
                    faceBase64String = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
                    // The login is sent again now that the face image is ready.
                    LoginApplicationPreparation();
                } catch (Exception e) {
                    // A missing extra or bitmap ends the result handling silently, without a
                    // message.
                    return;
                }
            }
        }
		// After KeyChain reports a successful install, the server is told the certificate status
		// is INSTALL.
		if (requestCode == REQUESTCODE_CLIENTCERTINSTALL && resultCode == RESULT_OK) {

			// クライアント証明書インストール処理の場合
			if (REQUESTCODE_CLIENTCERTINSTALL == requestCode) {

				// ダイアログ表示
				CommonFunction.CreateProgressDialog(LayoutInflater.from(context),getLanguae(this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"),this);
				// ハンドラー作成
				handler = new Handler();
				// The status change call blocks on the network, so it runs on its own thread while
				// the progress dialog is shown.
				final Thread tr = new Thread(new Runnable() {
					public void run() {
							try {
								// クライアント証明書ステータス変更用クラスのインスタンス作成
 								changeStatusClientCert = new ClientCertChangeStatusAPI(sConnectName,MainActivity.this);
								// アカウント情報を設定
 								changeStatusClientCert.setUid(sMailAddress, sDomain, sUserAgent);
 								// ステータスを設定
 								changeStatusClientCert.setStatus("INSTALL");
								// クライアント証明書ユニークID設定
								changeStatusClientCert.setUniqueID(user.getClientCertUniqueID());
 								// Location and User-Agent are sent with the status change just as
 								// with the other requests.
 								changeStatusClientCert.setLatitude(sLatitude);
 								changeStatusClientCert.setLongitude(sLongitude);
 								changeStatusClientCert.setUserAgent(sUserAgent);

								// クライアント証明書のステータス変更
								final String[] strResult = changeStatusClientCert.ApiRequest(proxy);
	 							// Result "0" needs no further action, so nothing is posted.
	 							if ("0".equals(strResult[0])) {
	 								// Request ClientCert Success
	 							} else {
	 								handler.post(new Runnable() {
	 									public void run() {
	 										Log.d("","ApiRequest:strResult[0]:"+strResult[0]);
	 										// 407 opens the proxy dialog and 1565 the SSL dialog;
	 										// every other code reloads the account and shows the
	 										// API's error text.
	 										if("407".equals(strResult[0])){
	 											ProxySetting(Application_proxy_Setting);
	 										}else if ("1565".equals(strResult[0])) {
												// SSLSetting treats errorNo 1 as a login retry, so
												// continuing from here leads to LoginPass.
												SSLSetting(strResult[1],Application_proxy_Setting);
											}else {
	 										GetPref();
	 										textErrorMessage(
	 												getLanguae(MainActivity.this, R.string.MAIN_MENU_INSTALL_CLIENTCERT, "MAIN_MENU_INSTALL_CLIENTCERT"),
													getLanguae(MainActivity.this, R.string.CHANGESTATUS_CLIENTCERT_API_FAILED, "CHANGESTATUS_CLIENTCERT_API_FAILED")
	 													+ " " + changeStatusClientCert.getErrorMessage());
											AlertMessage("Result:"+ strResult[0],strResult[1]);
	 										}
	 									}
	 								});
	 							}
 							} catch (Exception e) {
 								// The progress dialog is still removed after an exception, because
 								// the removal follows the catch.
 								GenerateLog(e.getMessage());
 							}
						// ダイアログ削除
						DeleteProgressDialog();
					}
				});
				// onActivityResult returns right away; the result of the status change reaches the
				// screen only through the handler.
				tr.start();
			}
		}
  }
	private void btnDetail() {
		// Joins the device and certificate approval comments with the platform line separator.
		// Example: "A" and "B" give "A" + separator + "B"; only "B" gives "B"; neither gives no
		// dialog.
		String resultComment = user.getApprovalComment();
		String resultCertComment = user.getClientCertApprovalComment();
		if(resultCertComment != null && !"".equals(resultCertComment)){
			if(resultComment != null && !"".equals(resultComment)){
				resultComment += System.getProperty("line.separator") + resultCertComment;
			}else{
				resultComment = resultCertComment;
			}
		}
		// With nothing to show the method returns without a dialog.
		if("".equals(resultComment) || resultComment == null){
			return;
		} else {
			// アラートダイアログ表示設定
			AlertDialog.Builder DialogDetailRegist = new AlertDialog.Builder(this);
			DialogDetailRegist.setTitle(getLanguae(this, R.string.DEVICE_REGISTERED_DETAIL_MESSAGE_TITLE, "DEVICE_REGISTED_DETAIL_MESSAGE_TITLE"));
			DialogDetailRegist.setMessage(resultComment);
			// The dialog has only a close button with no action.
			DialogDetailRegist.setNegativeButton(getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"),null);
			// アラートダイアログ表示
			DialogDetailRegist.show();
		}
	}

	/***************************************************************************************************************/

	/**
	 * LoginPassメソッド
	 * @description		ログインのダイアログ表示
	 * 					パスワード未設定の場合パスワード入力用のダイアログを表示しログインを実行
	 *
	 */
	private void LoginPass() {
			// 保存しているパスワードが無い場合
        if (("".equals(sPassword) && !clientCheck) || clientPassCheck) {
            // Asks for a password when none is saved and the account is not a certificate account,
            // or when clientPassCheck forces a new entry.
            LoginPassWordDialog();
        } else {
            // With a saved password the login is sent at once, marked "AUTO", and no new password
            // is requested.
            sNewPassword = "";
            // ログイン申請
            sAuto_Login = "AUTO";
            LoginApplicationPreparation();
        }
	}

	/***************************************************************************************************************/
	/**
	 * LoginPassWordDialogメソッド
	 * @description		ログイン用パスワード入力ダイアログの作成
	 *
	 */
	private void LoginPassWordDialog() {
		// アラートダイアログ表示設定
		AlertDialog.Builder DialogLoginPassWordDialog = new AlertDialog.Builder(this);

		// タイトル表示設定
		DialogLoginPassWordDialog.setTitle(getLanguae(this, R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE"));
		// メッセージ表示設定
		if (sAuto_Login_Again || PasswordMessage) {
			// The auto-login message is added only after an auto login failed or the server
			// forbade auto login.
			DialogLoginPassWordDialog
					.setMessage(getLanguae(this, R.string.AUTO_LOGIN_MESSAGE, "AUTO_LOGIN_MESSAGE"));
		}
		// TextView表示
		View inputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
		// Kept in the etd field because the login worker reads the typed text from it later on its
		// own thread.
		etd = inputView.findViewById(R.id.editText);
		//テキストビューのタイプを書き変え
		etd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The password is masked by the input type set on this field.
		DialogLoginPassWordDialog.setView(inputView);
		// OKボタンのコンテンツと処理の実装
		DialogLoginPassWordDialog.setPositiveButton(
				getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 入力されたパスワードを取得
						passWordStr = etd.getText().toString();
						// A typed password marks the attempt as not automatic and clears any new
						// password from an earlier expiry dialog.
						sAuto_Login = "";
						sNewPassword ="";
						// An empty entry reopens the dialog rather than sending an empty password.
						if ("".equals(passWordStr)) {
							LoginPassWordDialog();
						} else {
							LoginApplicationPreparation();
						}
					}
				});

		// NOボタンのコンテンツと処理の実装
		DialogLoginPassWordDialog.setNegativeButton(
				getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), null);

		// Back cannot dismiss the dialog; Cancel simply closes it and no login is sent.
		DialogLoginPassWordDialog.setCancelable(false);
		// アラートダイアログ表示
		DialogLoginPassWordDialog.show();

	}

	/***************************************************************************************************************/
	/**
	 * LoginApplicationPreparationメソッド
	 * @description		この関数を実行することでログイン申請が出される。（ロック解除後やユーザーの権限チェックの時に実行）
	 */
	private void LoginApplicationPreparation() {
		// 連打防止処理
		//有効期間の計算
        if( PushLoginTime == null ){
            // The first attempt records its start time. Example: a press at 0 s records the time;
            // a press 1.5 s later gives 1500 / 1000 = 1, which is not above 2, so it is dropped; a
            // press 3.2 s later gives 3 and goes through without moving the recorded time.
            PushLoginTime = Calendar.getInstance();
        }else {
            Calendar calendar = Calendar.getInstance();
            long difference = calendar.getTimeInMillis() - PushLoginTime.getTimeInMillis();
            long betweentime = difference / 1000;
            if (betweentime <= 2) {
                // A second press within the window is ignored entirely, with no dialog and no
                // message.
                return;
            }
        }
        // ログインボタンを無効化
		btnLogin.setEnabled(false);

        // ダイアログ表示
		String message;
        // A pending new password shows the password-change progress text, otherwise the sign-in
        // text.
        message = "".equals(sNewPassword) ? getLanguae(this, R.string.PROGRESS_BER_SIGN_IN, "PROGRESS_BER_SIGN_IN") : getLanguae(this, R.string.PROGRESS_BER_PASSWORD, "PROGRESS_BER_PASSWORD");
        // The progress dialog stays up until LoginAPI or the error path in LoginClicked removes
        // it.
        CommonFunction.CreateProgressDialog(LayoutInflater.from(context), message, this);
        // ハンドラー作成
		handler = new Handler();

		// The account is read again on this thread and the request is sent from it, keeping
		// network calls off the main thread.
		Thread tr = new Thread(new Runnable() {
			public void run() {

				// Walks the list to the first default entry and takes its device id, access keys
				// and number; if none is flagged, the fields keep their current values.
				for (int i = 0; i < userlist.size(); i++) {
					user = userlist.get(i);
					sDefault = user.getCheack();  //デフォルトの取得

					// デフォルトのところだけを取得
					if (sDefault == 1) {
						PasswordCheck = user.getPasscheack();
						// The saved password is used only when one is kept and no re-entry was
						// forced; if the saved value is empty, the last typed text is used
						// instead.
						if(PasswordCheck == 0 && !sAuto_Login_Again){
						sPassword = user.getEncryptionPassword();
						if(("".equals(sPassword)) && (etd != null)){
								// etd holds whichever password dialog was inflated last, so its
								// text can come from an earlier dialog in the same session.
								sPassword = etd.getText().toString();
							}
						} else if (etd != null){
							// 入力されたパスワードを利用
							sPassword = etd.getText().toString();
						}  else {
							// 設定されていない場合はパスワードは空白
							sPassword = "";
						}
						// デバイス識別ID
						sDeviceId = user.getsDeviceId();

						sAccessKeyId = user.getAccessKeyId();

						sAccessKey = user.getAccessKey();

						UserNumber = user.getNumber();
						// The id is set so a later helpers.update(user) writes to this account's
						// row.
						user.setId(UserNumber);
						break;
					}
				}
				// LoginClicked runs on this same worker thread and goes on into LoginAPI.
				LoginClicked();
			}
		});
		tr.start();
	}

	/***************************************************************************************************************/

	/**
	 * LoginClickedメソッド
	 * @description		アクセス申請情報の設定とSSO URLの取得
	 *
	 */
	private void LoginClicked() {
		// Builds the SSO URL with the same credentials as the login request; sSSOUrl is opened
		// only after a successful login.
		Log.e("","ApiRequest:LoginClicked:");
		try {
			// 接続先の取得
			sConnectName = user.getConnect();
			//アクセス申請管理用クラスのインスタンス作成
			accessApplyManager = new AccessApplyManager(MainActivity.this, sConnectName,proxy);

			// アカウント情報を設定
			accessApplyManager.setUid(sMailAddress, sDomain, sUserAgent);
			//パスワードを設定
			if("".equals(sNewPassword)){
				// A pending new password replaces the current password for the SSO URL.
				accessApplyManager.setPassword(sPassword);
			} else {
				accessApplyManager.setPassword(sNewPassword);
			}
			// デバイス識別IDを設定
			accessApplyManager.setDeviceDistinguishId(sDeviceId);
			// アクセスキーIDを設定
			accessApplyManager.setAccessKeyID(sAccessKeyId);
			// アクセスキーを設定
			accessApplyManager.setAccessKey(sAccessKey);
			// 緯度を設定
			accessApplyManager.setLatitude(sLatitude);
			// 経度を設定
			accessApplyManager.setLongitude(sLongitude);
			// 共通名を設定
			accessApplyManager.setCommonName(sCommonName);
			//サブジェクト
			accessApplyManager.setSubject(sSubject);
			//サブジェクトキー
			accessApplyManager.setSubjectKey(sSubjectKey);
			//拇印
			accessApplyManager.setThumbprint(sThumbprint);
			//クライアント証明書の確認
			accessApplyManager.setClientCertificate(sClientAuthCheck);
			// getSSOUrl builds the URL from the values set above, so every setter must be called
			// before it.
			sSSOUrl=accessApplyManager.getSSOUrl();

			// ログインAPIを発行
			LoginAPI();
		} catch (Exception throwable) {
            // On any failure the throttle is released, the progress dialog removed and the login
            // button enabled again on the main thread.
            GenerateLog(throwable.getMessage());
			// 連打防止解除とログインボタンの有効化
			PushLoginTime = null;
			// Removed from the worker thread, as is done on the other worker paths.
			DeleteProgressDialog();
			// View changes must happen on the main thread, so the button is enabled through the
			// handler.
			handler.post(new Runnable() { public void run() { btnLogin.setEnabled(true); } });
		}
	}

	/***************************************************************************************************************/

	/**
	 * LoginAPIメソッド
	 * @description		ログインAPIの発行と結果の処理
	 *
	 */
    private void LoginAPI() {
		// Sends the login request and turns its result code into the next screen step; it runs on
		// the login worker thread.
		Log.e("","ApiRequest:LoginAPI:");
		try {

 			// Kept in a field because the posted result handlers and setBundleContents read its
 			// parsed response later.
 			loginApi = new LoginAccessApplyManager(MainActivity.this, sConnectName,proxy);

			// アカウント情報を設定
 			loginApi.setUid(sMailAddress, sDomain, sUserAgent);
			// パスワードを設定
			loginApi.setPassword(sPassword);
			// デバイス識別IDを設定
 			loginApi.setDeviceDistinguishId(sDeviceId);
			// 緯度を設定
 			loginApi.setLatitude(sLatitude);
			// 経度を設定
 			loginApi.setLongitude(sLongitude);
 			// UserAgentの設定
 			loginApi.setUserAgent(sUserAgent);
 			// アクセスキーIDを設定
 			loginApi.setAccessKeyID(sAccessKeyId);
 			// アクセスキーを設定
 			loginApi.setAccessKey(sAccessKey);
 			//新規パスワードを設定
			loginApi.setNewPassword(sNewPassword);
			//自動ログイン対応
			loginApi.setAutoLogin(sAuto_Login);
            //2段階認証に使用するデータ
            loginApi.setTwoAuthCode(Two_Auth_Code);
            // 共通名を設定
            loginApi.setCommonName(sCommonName);
            //サブジェクト
            loginApi.setSubject(sSubject);
            //サブジェクトキー
            loginApi.setSubjectKey(sSubjectKey);
            //拇印
            loginApi.setThumbprint(sThumbprint);
            //Faceの認証
            loginApi.setFace(faceBase64String);

            //クライアント証明書の確認
            loginApi.setClientCertificate(sClientAuthCheck);

            // Every value is set before ApiRequest; empty strings are sent for steps not taken in
            // this attempt.
            loginApi.setTwoAuthKind(Two_Auth_Kind);
            // ログインAPIを発行
 			final String[] strResult = loginApi.ApiRequest();
 			// Code "1" is a failure whose reason comes from getErrorMessage and is handled on the
 			// main thread.
 			if ("1".equals(strResult[0])) {

                // Result handling runs on the main thread because it shows dialogs and changes
                // views.
                handler.post(new Runnable() {

	 									// Without either a MAC address or a UUID the error is
	 									// shown as a device-identifier error instead of the
	 									// server's reason.
	 									public void run() {
	 											// ログインに失敗コード出力
                                            if (!"".equals(CommonFunction.getMacAddress(context)) || !"".equals(CommonFunction.getUUID(context))) {
	 											// The status timer is restarted for the current
	 											// account after a failed login.
	 											if (checkTimer != null) checkTimer.CancelTimer();
	 											// The new timer gets the same views and helper as
	 											// the one started in onResume.
	 											checkTimer = new StatusCheckTimer(MainActivity.this, UserNumber, sUserAgent,btnDetailRegist,textDeviceRegist,helpers,user);
	 											// ユーザデータを取得
	 											GetPref();
												// The reason is read after GetPref, so it is mapped
												// against the freshly loaded clientCheck.
												String resultCode = loginApi.getErrorMessage();
                                                //エラーコードのPASSWORD_FAILEDを取得して、パスワード再入力
                                                if (clientCheck && "PASSWORD_FAILED".equals(loginApi.IsResultErrorCode())) {
                                                    //パスワード再入力
                                                    resultCode = "7";
                                                }

												// A list of more than one two-factor kind (a comma
												// in it) opens a chooser, unless the reason is 4, 5,
												// 6, 9 or a TOTP failure. Example: kinds "FACE,TOTP"
												// with reason "3" show two choices; with reason "4"
												// the code dialog with an error opens instead.
												if (loginApi.getAvailableTwoFactorAuthKinds().contains(",") && !"4".equals(resultCode)
														&& loginApi.getAvailableTwoFactorAuthKinds().contains(",") && !"9".equals(resultCode)
														&& loginApi.getAvailableTwoFactorAuthKinds().contains(",") && !getLanguae(context, R.string.API_ERR_TWO_FACTOR_AUTH_FAILED_TOTP, "API_ERR_TWO_FACTOR_AUTH_FAILED_TOTP").equals(resultCode)
														&& !"5".equals(resultCode) && !"6".equals(resultCode)) {
                                                    // Labels are added in the fixed order face, TOTP,
                                                    // sub-mail address, and only for kinds named in the
                                                    // list.
                                                    ArrayList<String> authKindLabels = new ArrayList<String>();
                                                    if (loginApi.getAvailableTwoFactorAuthKinds().contains("FACE")) {
                                                        authKindLabels.add(getLanguae(context, R.string.API_TWO_FACTOR_AUTH_FACE, "API_TWO_FACTOR_AUTH_FACE"));
                                                    }
                                                    if (loginApi.getAvailableTwoFactorAuthKinds().contains("TOTP")) {
                                                        authKindLabels.add(getLanguae(context, R.string.API_TWO_FACTOR_AUTH_TOTP, "API_TWO_FACTOR_AUTH_TOTP"));
                                                    }
                                                    if (loginApi.getAvailableTwoFactorAuthKinds().contains("SUBMAILADDRESS")) {
                                                        authKindLabels.add(getLanguae(context, R.string.API_TWO_FACTOR_AUTH_SUBMAILADDRESS, "API_TWO_FACTOR_AUTH_SUBMAILADDRESS"));
                                                    }

                                                    AlertDialog.Builder authKindDialog = new AlertDialog.Builder(MainActivity.this);
                                                    authKindDialog.setTitle(getLanguae(context, R.string.DIALOG_BUTTON_LOGIN, "DIALOG_BUTTON_LOGIN"));
                                                    // The picked label is matched back by comparing
                                                    // localized text, so each label must be distinct.
                                                    authKindDialog.setItems(authKindLabels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i) {
                                                            if (getLanguae(context, R.string.API_TWO_FACTOR_AUTH_FACE, "API_TWO_FACTOR_AUTH_FACE").equals(authKindLabels.get(i))) {
                                                                // Face authentication sets RESULT_CAMERA to 1001 so
                                                                // the resume after the camera skips GetPref, then
                                                                // starts CameraActivity with that request code.
                                                                Two_Auth_Kind = "FACE";
                                                                RESULT_CAMERA = 1001;
                                                                int cameraId = getFrontCameraId();
                                                                // Without a front camera only a short message is
                                                                // shown and the login stops.
                                                                if (cameraId == -1) {
                                                                    Toast.makeText(getApplicationContext(), "Front Camera Not Detected", Toast.LENGTH_SHORT).show();
                                                                } else {
                                                                    Intent mIntent = new Intent();
                                                                    mIntent.setClass(context, CameraActivity.class);
                                                                    startActivityForResult(mIntent, RESULT_CAMERA);
                                                                }
                                                            } else if (getLanguae(context, R.string.API_TWO_FACTOR_AUTH_TOTP, "API_TWO_FACTOR_AUTH_TOTP").equals(authKindLabels.get(i))) {
                                                                // TOTP and sub-mail address both ask for a code in
                                                                // the same dialog; only Two_Auth_Kind differs.
                                                                Two_Auth_Kind = "TOTP";
                                                                TwoAuth("");
                                                            } else if (getLanguae(context, R.string.API_TWO_FACTOR_AUTH_SUBMAILADDRESS, "API_TWO_FACTOR_AUTH_SUBMAILADDRESS").equals(authKindLabels.get(i))) {
                                                                Two_Auth_Kind = "SUBMAILADDRESS";
                                                                TwoAuth("");
                                                            }

                                                        }
                                                    });

                                                    // Picking an item closes the chooser; nothing is
                                                    // sent if it is dismissed without a choice.
                                                    authKindDialog.show();
                                                }else if ("0".equals(resultCode)) {
	 												// Reason "0" asks for a new password without a
	 												// server message; reason "1" adds the server's
	 												// password error text.
	 												ErrorMassage = "";
	 												PasswordExpire();
 												} else if ("1".equals(resultCode)) {
	 												ErrorMassage = loginApi.PassChangeerror();
	 												PasswordExpire();
 												} else if ("2".equals(resultCode)) {
 													// Reason "2" drops the password and forces the
 													// dialog, and the worker then uses the typed value
 													// instead of the saved one.
 													sPassword = "";
	 												sAuto_Login_Again= true;
	 												LoginPassWordDialog();
 												} else if ("3".equals(resultCode)) {
 													// Reason "3" asks for the two-factor code; reason
 													// "4" asks again with an error line.
 													TwoAuth("");
 												} else if ("4".equals(resultCode)) {
 													TwoAuth(getLanguae(MainActivity.this, R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE, "API_ERR_TWO_AUTH_ERROE_MESSAGE"));
 												} else if ("5".equals(resultCode)) {
 													// Reasons "5" and "6" open certificate selection
 													// with authFlag "0" or "1" if no certificate was
 													// chosen yet; if one was, they show the certificate
 													// error.
 													if("".equals(sCommonName)){
 														getClientCertificate("0");
 													} else {
 														ClientCertificateError();
 													}
 												} else if ("6".equals(resultCode)) {
 													if("".equals(sCommonName)){
 														getClientCertificate("1");
 													} else {
 														ClientCertificateError();
 													}
                                                } else if ("7".equals(resultCode)) {
                                                    //パスワード再入力
                                                    clientPassCheck = true;
                                                    // Reason "7" sets clientPassCheck so LoginPass
                                                    // always shows the password dialog.
                                                    LoginPass();
                                                } else if ("8".equals(resultCode)) {
                                                    // Reason "8" goes straight to the camera without a
                                                    // chooser, in the same way as the face choice.
                                                    RESULT_CAMERA = 1001;
                                                    int cameraId = getFrontCameraId();
                                                    if (cameraId == -1) {
                                                        Toast.makeText(getApplicationContext(), "Front Camera Not Detected", Toast.LENGTH_SHORT).show();
                                                    } else {
                                                        Intent mIntent = new Intent();
                                                        mIntent.setClass(context, CameraActivity.class);
                                                        startActivityForResult(mIntent, RESULT_CAMERA);
                                                    }
                                                }else {
	 												// AlertDialog
	 												textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"),
															loginApi.getErrorMessage());
	 												// AlertMessage has an empty body, so this call shows
	 												// nothing.
	 												AlertMessage("Result:"+ strResult[0],strResult[1]);
 												}
	 										} else {
	 											// Shown when neither a MAC address nor a UUID is
	 											// found on the device.
	 											String result = getLanguae(MainActivity.this, R.string.MAC_ADDRESS_MESSAGE_ERROR, "MAC_ADDRESS_MESSAGE_ERROR");
	 											textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), result);
	 										}
	 								}
	 							});
	 			} else if ("9".equals(strResult[0])) {
	 				// Code "9" means the device is not registered; the server text is appended on
	 				// a new line.
	 				handler.post(new Runnable() {
	 									public void run() {

	 										// 端末がDeviceに登録されていない場合
	 										// 申請を出してくださいの表示
	 										GetPref();

	 										// The localized not-registered text comes first, then
	 										// the detail from strResult[1].
	 										String resultMessage = getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST") + "\n" + strResult[1];
											Log.e("","ApiRequest:message:"+resultMessage);
	 										// AlertDialog
	 										textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), resultMessage);
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 									}
	 								});
	 			} else if ("0".equals(strResult[0])) {
	 				// ログイン成功時
	 				handler.post(new Runnable() {
	 									// Code "0" is success; the rest of the flow depends on the
	 									// browser mode the server returned.
	 									public void run() {
											if(!"".equals(sNewPassword)){
                                                // A changed password is encrypted through
                                                // PassEncryption and set on user before GetPref
                                                // reloads the account.
                                                sNewPassword = new PassEncryption(MainActivity.this).PassNewEncrypt(sNewPassword,user,helpers,false);
                                                user.setPassword(sNewPassword);
											}
	 										//ユーザデータを再取得
	 										GetPref();
											// GetPref leaves sPassword empty when the password is
											// not saved, so the typed one is restored for later
											// use.
											if("".equals(sPassword)){
												sPassword = passWordStr;
											}
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 										//WEBビューの使用
											String browserMode = loginApi.IsUseWebViewMode();
											//プログレスダイアログの終了
											DeleteProgressDialog();
											// With no browser mode in the response nothing more
											// happens; the progress dialog was already removed.
											if(browserMode == null){
												return;
											}else {
												// アプリケーションの使用可否判断
												if ("USE".equals(browserMode)) {
													// Only the "USE" mode opens a browser; any other
													// value shows the not-allowed error.
													try {
														//Passの全削除
														WebViewDatabase passDb = WebViewDatabase.getInstance(MainActivity.this.context);
														// Saved HTTP-auth and form credentials and form data
														// are cleared, so the browser starts without entries
														// from an earlier session.
														passDb.clearHttpAuthUsernamePassword();
														passDb.clearUsernamePassword();
														passDb.clearFormData();
													} catch (Exception e) {
														Log.d("","error:"+e.getMessage());
													}
													// WebViewのキャッシュの削除
													context.deleteDatabase("webview.db");
													// The WebView database files are deleted by name
													// through the context.
													context.deleteDatabase("webviewCache.db");
													// クッキーの破棄
													CookieSyncManager.createInstance(context);
													CookieManager cookieManager = CookieManager.getInstance();
													// All cookies are removed before the new session
													// opens.
													cookieManager.removeAllCookie();
													// When the server forbids auto login, the saved
													// password is wiped and the password-use flag set to
													// 1, so the next GetPref will not load it and the
													// dialog will ask again.
													if("FORBIDDEN".equals(loginApi.IsForbiddenAutoLogin())){
														//自動ログイン禁止の場合
														PasswordMessage = true;
														user.setId(UserNumber);
														user.setAutoLogin(1);
														user.setPassword("");
														user.setPasscheack(1);
													}else {
														// 自動ログイン対応
														user.setId(UserNumber);
														// Otherwise auto login is marked as allowed for this
														// account.
														user.setAutoLogin(0);
                                                    }
                                                    // A returned apply key is stored only when it is
                                                    // non-empty and differs from the stored access key.
                                                    String sApplyKey = loginApi.IssApplyKey();
                                                    //DBアクセスキーを更新
                                                    if (!"".equals(sApplyKey) && !user.getAccessKey().equals(sApplyKey)) {
                                                        user.setApplyKey(sApplyKey);
                                                    }
                                                    // All account changes from this response are written
                                                    // in one update.
                                                    helpers.update(user);

                                                    ArrayList<String> mNewWindows = loginApi.NewWindowURLPatternURL();
                                                    // A copy is taken so the pattern check does not work
                                                    // on the list held by loginApi.
                                                    ArrayList<String> newWindowUrlPattern = new ArrayList<String>(mNewWindows);

                                                    String signOutSecond = loginApi.IsSignoutSeconds();
                                                    String lockOutSecond = loginApi.IsLockOutSeconds();
                                                    String mGoogleApps = loginApi.IsPrimaryGoogleAppsDomain();

                                                    int forceLogoutSeconds = 0;
                                                    int forceLockSeconds = 0;
                                            		//強制ログアウト
													if("".equals(signOutSecond) || signOutSecond == null){
                                                        // An empty or missing value means no forced logout.
                                                        forceLogoutSeconds = 0;
													}else {
														// Negative values are clamped to 0; text that is not
														// a number makes parseInt throw.
														forceLogoutSeconds = Integer.parseInt(signOutSecond);
														if (forceLogoutSeconds < 0) forceLogoutSeconds = 0;
													}
                                            		//ロックアウト処理
													if("".equals(lockOutSecond) || lockOutSecond == null){
                                                        forceLockSeconds = 0;
													}else {
														// A lockout time turns off the forced logout.
														// Example: logout "600" with lockout "300" gives
														// logout 0 and lock 300; lockout "" gives lock 0 and
														// logout 600.
														forceLockSeconds = Integer.parseInt(lockOutSecond);
														if (forceLockSeconds < 0) forceLockSeconds = 0;
														// ロックアウト設定時は強制ログアウトを無効化
														forceLogoutSeconds = 0;
													}
                                                    //個人用Gmailのドメイン取得
                                                    if (mGoogleApps == null) mGoogleApps = "";
                                                    // The primary Google Apps domain is stored in entry
                                                    // 0 of preference_ary_favorite_url, with null stored
                                                    // as an empty string.
                                                    Editor mPref = pref.edit();
                                                    mPref.putString( getResources().getStringArray(R.array.preference_ary_favorite_url)[0], mGoogleApps );
                                                    mPref.commit();
                                                    // 新しく開くURLチェック・新しいタブで開くかどうかの判断
                                                    if(newWindowUrlPattern.size() != 0 && NewPattern(newWindowUrlPattern,sSSOUrl)){
                                                        // A URL that matches a new-window pattern is handed
                                                        // to another app with ACTION_VIEW; BrowserAct is not
                                                        // started and BundleContents is not filled.
                                                        Uri mUri = Uri.parse(sSSOUrl);
                                                        Intent mintNewTab = new Intent(Intent.ACTION_VIEW, mUri);
                                                        startActivity(mintNewTab);
                                                        DeleteProgressDialog();
                                                    }else {
                                                        // 設定パターンに一致しないためWebViewで表示
                                                        // User-Agentのハッシュを付加
														String userAgent = sUserAgent + getString(R.string.md5_key);
														try {
															String hash = MD5.digestMd5(userAgent);
															// The hash is URL-encoded; without MD5 the URL goes
															// on without the parameter.
															sSSOUrl += "&uahash=" + CommonFunction.URLEncode(hash,"utf-8");
														} catch (NoSuchAlgorithmException e) {
														}
                                                        // The static values must be filled before BrowserAct
                                                        // starts, as it reads them from BundleContents.
                                                        setBundleContents(forceLogoutSeconds,forceLockSeconds);
                                                        Intent mIntent = new Intent(MainActivity.this, BrowserAct.class);
                                                        Bundle mBun = new Bundle();
                                                        // SSOMEMORY is passed as "0" in the extras.
                                                        mBun.putString( "SSOMEMORY", "0");
                                                        mIntent.putExtras(mBun);
														Editor mPrefEdit = pref.edit();
														FavoriteLoadURL mFavo = (FavoriteLoadURL) getApplicationContext();
														// The application object is marked logged in and its
														// state reset before the browser opens.
														mFavo.setState("");
														mFavo.setLogin(true);
                                                        //拡張機能判定&セット
                                                        if (BrowserExtensionManager.isSupported()){
                                                            // Browser extensions are loaded only where
                                                            // BrowserExtensionManager reports support.
                                                            FavoriteLoadURL FavoriteLoadURLInstance;
                                                            FavoriteLoadURLInstance = FavoriteLoadURL.getInstance();
                                                            ArrayList<BrowserExtension> browserExtensions = loginApi.getBrowserExtensions();
                                                            // A new manager replaces any earlier one on the
                                                            // shared instance, with the extensions from this
                                                            // response.
                                                            FavoriteLoadURLInstance.browserExtensionManager = new BrowserExtensionManager(browserExtensions);
                                                            FavoriteLoadURLInstance.browserExtensionManager.loadAndUpdateExtensions();
                                                        }
                                                    	// With no lockout time the browser opens directly;
                                                    	// with one, an app lock code is required first.
                                                    	if(forceLockSeconds == 0){
															// アプリロックがない場合
															startActivity(mIntent);
                                                        }else {
                                                            // アプリロックの有無チェック
                                                            securityCode = pref.getString( getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
                                                            // An existing code is written back unchanged and the
                                                            // browser opens; without one, LockPasssSet asks for
                                                            // a new code before opening it.
                                                            if (!"".equals(securityCode)&& securityCode != null && securityCode.length() != 0) {
                                                                //アプリロックあり。セキュリティコードの登録
                                                                mPrefEdit.putString(getResources().getStringArray(R.array.preference_ary_security_code)[0], securityCode );
                                                                // Commit writes the value at once, before the
                                                                // activity starts.
                                                                mPrefEdit.commit();
                                                                // ブラウザー画面へ遷移
                                                                startActivity(mIntent);
                                                            } else {
                                                                //アプリロックなし。セキュリティコードの新規作成
                                                                LockPasssSet(mIntent, "");
                                                            }
                                                    	}
													}
												}else {
													// 使用可否判断で利用禁止の場合
													// AlertDialog
						 							textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), getLanguae(MainActivity.this, R.string.ERROR_NOT_SECURITYBROWSER, "ERROR_NOT_SECURITYBROWSER"));
												}
											}

	 									}

                                    });
                } else {
	 				// Any other code reloads the account first, then decides between the proxy
	 				// dialog, the SSL dialog and an error dialog.
	 				handler.post(new Runnable() {
	 									public void run() {
	 										GetPref();
	 										// 407の場合は別処理
	 										if ("407".equals(strResult[0])) {
	 											// After proxy credentials are saved this path
	 											// retries through LoginPass.
	 											ProxySetting(Login_Proxy_Setting);
	 										}else if ("1565".equals(strResult[0])) {
												// errorNo 1 makes SSLSetting retry through LoginPass
												// when the user continues.
												SSLSetting(strResult[1],1);
											}else {
	 										// AlertDialog
	 										textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"),
													getErrStatusCode(strResult[0], MainActivity.this.getBaseContext()));
	 										// The error text comes from getErrStatusCode for the
	 										// numeric code.
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 										}
	 									}
	 								});
	 			}

 			} catch (Exception throwable) {
                // Only the message is logged; no dialog is posted for an exception here.
                GenerateLog(throwable.getMessage());
 			}
			// 連打防止解除
			PushLoginTime = null;

			// The throttle is released and the progress dialog removed right after the result is
			// posted, whatever the code was.
			DeleteProgressDialog();
	}

    //フロントカメラIDの取得
    int getFrontCameraId() {
        // Returns the index of the first front-facing camera, or -1 when none is found; the legacy
        // Camera API is used for the lookup.
        Camera.CameraInfo ci = new Camera.CameraInfo();
        for (int i = 0 ; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, ci);
            if (ci.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) return i;
        }
        return -1; // No front-facing camera found
    }

	/***************************************************************************************************************/
	/**
	 * textErrorMessageメソッド
	 * @description		タイトルとメッセージのアラートダイアログを表示
	 *
	 */
	private void textErrorMessage(String title, String message) {
		// A non-cancelable dialog with one close button; all callers in the worker paths reach it
		// through handler.post because dialogs need the main thread.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null)
				.setCancelable(false).show();
	}

	/***************************************************************************************************************/

	/**
	 * setBundleContentsメソッド
	 * @description		静的変数に値を格納
	 *
	 */
	private void setBundleContents(int signOutSecond,int lockOutSecond) {
		// local変数の内容を各static変数に反映させる
		BundleContents.SSODEVICE = this.sSSOUrl;
		// Copies the session values into static fields for BrowserAct; most come from loginApi, so
		// this is only valid after a successful login response.
		BundleContents.USERPOSITION = UserNumber + "";
		BundleContents.FORBIDDENBOOKMARK = loginApi.IsForbiddenPersonalBookMark();
		BundleContents.HIDEADDRESSBAR = loginApi.IsHideAddressBar();
		BundleContents.USERAGENT = sUserAgent;
		BundleContents.LINKCONTROL = loginApi.IsType();
		BundleContents.UNIQUID = loginApi.IsOperatorUniqueid();
		BundleContents.MAILADDRESS = sMailAddress;
		BundleContents.FILEPREVIEW = loginApi.IsAvailableAttachFilePreview();
		BundleContents.CLIPBOARD =  loginApi.IsAvailableClipboard();
		BundleContents.ACCESSLOG =  loginApi.IsActiveAccesslog();
		BundleContents.ISBEHAVEASSB =  loginApi.IsBehaveAsSecurityBrowser();
		BundleContents.DOMAIN  =  this.sDomain;
		BundleContents.RMAILADDRESS  =  loginApi.IsReturnMailAddress();
		BundleContents.CONNECTNAME = sConnectName;
		// The seconds arrive already clamped to 0 or more, and the logout value is already 0 when
		// a lockout is set.
		BundleContents.SIGNOUTSECOND = signOutSecond;
		BundleContents.LOCKOUTSECOND = lockOutSecond;
		// Both the new-window patterns and the general URL patterns are passed on as given by the
		// server.
		BundleContents.NEWWINDOWURL = loginApi.NewWindowURLPatternURL();
		BundleContents.URLPATTERNURL = loginApi.URLPatternUrl();
		BundleContents.SHAREDBMNAME = loginApi.SharedBookMarkName();
		BundleContents.SHAREDBMURL = loginApi.SharedBookMarkUrl();
		BundleContents.DRIVEFORBIDDEN = loginApi.IsDriveForbidden();
		BundleContents.PRINT = loginApi.IsForbiddenPrint();
		// The deputize configuration array is copied in the same way as the other response values.
		BundleContents.DEPUTIZECONFIGARRAY = loginApi.DeputizeConfigArray();
	}

	/**
	 * LockPasssSetメソッド
	 * @description		アプリロックのセキュリティコード設定画面の表示及び遷移処理
	 */
	private void LockPasssSet(final Intent mIntent, String errorMessage){
		// Asks for a new four-character lock code before the browser opens; an error from an
		// earlier try is shown under the message.
		String dialog_login_message = getLanguae(MainActivity.this, R.string.LOCK_MESSAGE_LOGIN, "LOCK_MESSAGE_LOGIN");
		String placeResultMessageString = "";
		if (!"".equals(errorMessage)) {
			// Example: "Enter code" with error "Too short" becomes "Enter code" followed by a
			// blank line and "*Too short".
			placeResultMessageString = "\n\n*" + errorMessage;
		}
		dialog_login_message += placeResultMessageString;
		AlertDialog.Builder DialogLogin = new AlertDialog.Builder(this);
		DialogLogin.setTitle(getLanguae(MainActivity.this, R.string.LOCK_TITLE, "LOCK_TITLE"));
		DialogLogin.setMessage(dialog_login_message);
		// TextView表示
		View inputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
		// Final because the click listener reads it after the dialog closes.
		final EditText editText = inputView.findViewById(R.id.editText);
		//テキストビューのタイプを書き変え
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		DialogLogin.setView(inputView);
		// OK
		DialogLogin.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 入力された文字
				String mSecurityCode = editText.getText().toString();
				// Exactly four characters go on to the confirmation step; any other length reopens
				// this dialog with ERROR_LOCK.
				if(mSecurityCode.length() == 4){
					// セキュリティコードの確認画面
					LockPasssSetMore(mIntent,mSecurityCode);
				}else {
					LockPasssSet(mIntent, getLanguae(MainActivity.this, R.string.ERROR_LOCK, "ERROR_LOCK"));
				}
			}
		});
		// Cancel
		DialogLogin.setNegativeButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), null);
		// Back cannot dismiss it; Cancel closes it and the browser is not opened.
		DialogLogin.setCancelable(false);
		DialogLogin.show();
	}
	/**
	 * LockPasssSetMoreメソッド
	 * @description	     	入力された文字が再入力で同じ時アプリ画面に遷移させる。（LockPasssSetの処理の際に利用）
	 */
	private void LockPasssSetMore(final Intent mIntent,final String SecurityCode){
		// Second step of setting the code: the entry must equal the first one before anything is
		// stored.
		AlertDialog.Builder DialogLoginMore = new AlertDialog.Builder(this);
		DialogLoginMore.setTitle(getLanguae(MainActivity.this, R.string.LOCK_TITLE, "LOCK_TITLE"));
		DialogLoginMore.setMessage(getLanguae(MainActivity.this, R.string.LOCK_MESSAGE_MORE, "LOCK_MESSAGE_MORE"));

		// TextView表示
		View mView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
		final EditText editText = mView.findViewById(R.id.editText);
		//テキストビューのタイプを書き変え
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		DialogLoginMore.setView(mView);
		// OK
		DialogLoginMore.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 入力された文字
				String moreEditText = editText.getText().toString();
				// A match stores the code in entry 0 of preference_ary_security_code and then
				// opens the browser intent passed in.
				if(moreEditText.equals(SecurityCode)){
					Editor editor = pref.edit();
					editor.putString(getResources().getStringArray(R.array.preference_ary_security_code)[0], moreEditText );
					editor.commit();
					startActivity(mIntent);
				}else {
					// A mismatch goes back to the first step with ERROR_LOCK_MORE, so both entries
					// are asked for again.
					LockPasssSet(mIntent,getLanguae(MainActivity.this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE"));
				}
			}
		});
		// Cancel
		DialogLoginMore.setNegativeButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), null);
		// Cancel here also leaves the browser unopened.
		DialogLoginMore.setCancelable(false);
		DialogLoginMore.show();
	}

	/**************************************************************************************/
	/**
	 * RequestClientCertClickedメソッド
	 * @description		クライアント証明書発行申請メニューを選択時に実行
	 *
	 */
	private void RequestClientCertClicked() {

		// Requests a client certificate for the default account after asking for a comment; a
		// missing address or device identifier stops it before the dialog.
		try {
			// メールアドレスが無い場合エラー表示
			if 	("".equals(sMailAddress)) {
				// アラートダイアログ表示設定
				AlertDialog.Builder dialogMailError = new AlertDialog.Builder(this);
				// Without a mail address there is no account to request for, so only this error is
				// shown.
				dialogMailError.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getLanguae(this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"))
						.setMessage(getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"))
						.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null)
						.setCancelable(false).show();
			} else {
				String deviceId = CommonFunction.getMacAddress(this);
				String uuid = CommonFunction.getUUID(this);
				// Both identifiers empty means the device cannot be identified and the MAC error
				// is shown instead.
				if ("".equals(deviceId) && "".equals(uuid)) {
					MacAddressErrorMessage();
				} else {
					// ダイアログ表示
					showDialog(0);
					// ダイアログのボタン存在チェック
					dlgComment.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
								// The button gets a listener after showDialog has shown the
								// dialog, so an empty comment leaves it open instead of closing
								// it.
								@Override
								public void onClick(View view) {
									// An empty comment is ignored and the dialog stays up.
									if (!"".equals(editComment.getText().toString())) {
										// リクエストのコメントを取得
										sApplyComment = editComment.getText().toString();
										// ダイアログを消す
										removeDialog(0);
										// クライアント証明書発行申請を実行
										RequestClientCert();
									}
								}
					});
				}
			}
		} catch (Exception throwable) {
			// Only the message is logged; no dialog appears for this failure.
			GenerateLog(throwable.getMessage());
		}
	}

	/***************************************************************************************************************/
	/**
	 * RequestClientCertメソッド
	 * @description		クライアント証明書申請用Threadの実行処理
	 *
	 */
	private void RequestClientCert() {
		// Saves the current account row, reloads the fields and then sends the request on a new
		// thread.
		try {
			// ユーザーの現在の情報を取得
			user.setId(UserNumber);
			// データベースの更新
			helpers.update(user);
			// The reload takes place after the save, so the request uses exactly what was stored.
			GetPref();

			// ダイアログ表示
			CommonFunction.CreateProgressDialog(LayoutInflater.from(context),getLanguae(this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"),this);
			// ハンドラー作成
			handler = new Handler();
			// クライアント証明書の発行申請
			Thread tr = new Thread(new Runnable() {
				public void run() {
					try {
						// Built inside the thread and kept in a field, because the posted handlers
						// read its parsed values.
						requestClientCert = new ClientCertRequestAPI(sConnectName, MainActivity.this);
						// アカウント情報を設定
						requestClientCert.setUid(sMailAddress, sDomain, sUserAgent);
						// 申請等を設定
						requestClientCert.setApplyComment(sApplyComment);
						// 緯度を設定
						requestClientCert.setLatitude(sLatitude);
						// 経度を設定
						requestClientCert.setLongitude(sLongitude);
 						// Comment, location and User-Agent are all set before ApiRequest is
 						// called.
 						requestClientCert.setUserAgent(sUserAgent);

							// クライアント証明書発行申請APIを発行
						final String[] strResult = requestClientCert.ApiRequest(proxy);
							// Code "1" shows the API's own error message in a dialog after a
							// reload.
							if ("1".equals(strResult[0])) {
								handler.post(new Runnable() {
									public void run() {

										// ユーザデータを再取得
										GetPref();
										// AlertDialog
										AlertDialog.Builder dialogError = new AlertDialog.Builder(MainActivity.this);
										dialogError.setTitle(getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT,"MAIN_MENU_REQUEST_CLIENTCERT")).setMessage(requestClientCert.getErrorMessage())
												.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE,"DAIALOG_BUTTON_CLOSE"),
														new DialogInterface.OnClickListener() {
															// The close button only dismisses the dialog.
															public void onClick(DialogInterface dialog,int whichButton) {
															}
														}).setCancelable(false).show();
										// AlertMessage has an empty body, so this line has no
										// visible effect.
										AlertMessage("Result:"+ strResult[0],strResult[1]);
									}
								});
							} else if ("9".equals(strResult[0])) {
								// Code "9" shows the not-registered message without the server
								// detail.
								handler.post(new Runnable() {
									public void run() {
										// ユーザデータを再取得
										GetPref();
										// 端末がDeviceに登録されていない場合
										textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"),
												getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST"));
										AlertMessage("Result:"+ strResult[0],strResult[1]);
									}
								});

							} else if ("0".equals(strResult[0])) {
								// クライアント証明書申請成功
								handler.post(new Runnable() {
									// On success the apply key and approval status are stored and
									// the old comment cleared before the success message appears.
									public void run() {
										user.setId(UserNumber);
										user.setClientCertApplyKey(requestClientCert.getClientCertApplyKey());
										String result = getLanguae(MainActivity.this, R.string.REQUEST_CLIENTCERT_API_OK, "REQUEST_CLIENTCERT_API_OK");
										// The status is stored as the string returned by the API.
										user.setClientCertApprovalStatus(requestClientCert.getClientCertApprovalStatus());
										//申請コメントの初期化
										user.setClientCertApprovalComment("");
										// クライアント証明書の取得に必要な情報を保存
										helpers.update(user);
										// ユーザデータを再取得
										GetPref();
										// AlertDialog
										textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"),result);
										AlertMessage("Result:"+ strResult[0],strResult[1]);
									}
								});

							} else {
								// Other codes: 407 opens the proxy dialog, whose save then runs
								// setPassWordAndDeviceRegist; 1565 opens the SSL dialog, whose
								// continue then runs LoginPass.
								handler.post(new Runnable() {
									public void run() {
										Log.d("","ApiRequest:strResult[0]:"+strResult[0]);
										if("407".equals(strResult[0])){
											ProxySetting(Application_proxy_Setting);
										}else if ("1565".equals(strResult[0])){
											SSLSetting(strResult[1],Application_proxy_Setting);
										} else {
											GetPref();
											textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"),
													getErrStatusCode(strResult[0], MainActivity.this.getBaseContext()));
											// Everything else shows the message for the numeric
											// status code.
											AlertMessage("Result:"+ strResult[0],strResult[1]);
										}
									}
								});
							}

					} catch (Exception throwable) {
						// Only the message is logged; the progress dialog removal below still
						// runs.
						GenerateLog(throwable.getMessage());

					}
					// ダイアログ削除
					DeleteProgressDialog();
				}
			});
			// The method returns at once; the result arrives through the handler.
			tr.start();
		} catch (Exception throwable) {
            // A failure before the thread starts also shows the exception message.
            GenerateLog(throwable.getMessage());
			// アラートダイアログ表示
			textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_REQUEST_CLIENTCERT,
					"MAIN_MENU_REQUEST_CLIENTCERT"), throwable.getMessage());
		}
	}

	/**************************************************************************************/
	/**
	 * InstallClientCertClicked
	 * @description		クライアント証明書インストール指示
	 *
	 */
	private void InstallClientCertClicked() {
		// メールアドレスが無い場合エラー表示
		if 	("".equals(sMailAddress)) {
			// アラートダイアログ表示設定
			AlertDialog.Builder dialogMail = new AlertDialog.Builder(this);
			// The title reuses the request text, and the dialog ends the method through the return
			// below.
			dialogMail.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getLanguae(this, R.string.MAIN_MENU_REQUEST_CLIENTCERT, "MAIN_MENU_REQUEST_CLIENTCERT"))
				.setMessage(getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"))
				.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null)
				.setCancelable(false).show();
			// No request code dialog appears without an account address.
			return;
		}

		// ダイアログ表示
		showDialog(1);
		// ダイアログのボタン存在チェック
		dlgRequestCode.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
			// The listener is attached after showDialog(1) has shown the dialog, so an empty code
			// keeps it open.
			@Override
			public void onClick(View view) {
				// An empty request code is ignored and the dialog stays up.
				if (!"".equals(tbxRequestCode.getText().toString())) {
					sRequestCode = tbxRequestCode.getText().toString();
					// removeDialog drops the managed dialog, so the next showDialog(1) builds a
					// fresh one with an empty field.
					removeDialog(1);

					try {
						//デバイス識別IDの作成
						String deviceId = CommonFunction.getMacAddress(context);
						String uuid = CommonFunction.getUUID(context);
						// Builds the device identifier list: MAC "aa" and UUID "u" give "aa,u",
						// only "u" gives "u", only "aa" gives "aa".
						if (!"".equals(uuid)) {
							if (!"".equals(deviceId)) {
								deviceId += ",";
							}
							deviceId += uuid;
						}
						//ユーザーエージェント更新
						if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
							// Without the marker segment, only "/" and the version code are added
							// here.
							sUserAgent += "/" + CommonFunction.getVersionCode(context);
						}
						String uid = sMailAddress;
						String serverUrl = context.getString(R.string.root_url);
						// Picks the server: connect value 1, 2 or 3 chooses one of three other URL
						// resources, any other value keeps root_url.
						if (sConnectName == 1) {
							serverUrl = context.getString(R.string.free_url);
						} else if (sConnectName == 2) {
							serverUrl = context.getString(R.string.KDDI_url);
						} else if (sConnectName == 3) {
							serverUrl = context.getString(R.string.education_url);
						}
						String api = context.getString(R.string.install_clientcert_api_url);
						//チェックキーの作成
						String gmt = CommonFunction.getGMTDateTime(context, serverUrl, sUserAgent, 0);
						// The check key is the MD5 of uid, the server's GMT time and the md5_key
						// resource joined together, in that order.
						String md5 = uid + gmt + context.getString(R.string.md5_key);
						String ck = MD5.digestMd5(md5);
						String url = serverUrl
								+ api.replaceAll("@DOMAIN@", (!"".equals(sDomain) && (sDomain != null) ? sDomain : uid.substring(uid.indexOf("@") + 1)));

						//proxy設定
						if (proxy != null && !"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
							// Set as the process-wide default, so it applies to every java.net
							// connection in the app from now on.
							Authenticator.setDefault(
									new Authenticator() {
										@Override
										protected PasswordAuthentication getPasswordAuthentication() {
											return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
										}
									});
						}

				        // プロキシ認証（OkHttpはjava.net.Authenticatorを使わない）
				        OkHttpClient client = new OkHttpClient.Builder()
				        .proxyAuthenticator(new okhttp3.Authenticator() {
				            // OkHttp asks this authenticator when a proxy answers 407, and the
				            // retried request carries a Basic Proxy-Authorization header built
				            // from the stored user and password.
				            @Override
				            public Request authenticate(okhttp3.Route route, Response response) {
				                return response.request().newBuilder().header("Proxy-Authorization", okhttp3.Credentials.basic(proxy.getUser(), proxy.getPass())).build();
				            }
				        })
			            .build();
						// Every field is added as a form value, including location and the app
						// version code.
						FormBody formBody = new FormBody.Builder()
	                    .add("uid", sMailAddress)
	                    .add("appid", context.getString(R.string.application_id))
	    	            .add("ck", ck)
	    	            .add("request_code", sRequestCode)
	    	            .add("device_distinguish_ids",deviceId)
	    	            .add("app_version",CommonFunction.getVersionCode(context))
	    	            .add("target_type", "android")
	      	            .add("output_format", "JSON")
	    	            .add("latitude", sLatitude)
	    	            .add("longitude", sLongitude)
	    	            .build();

						// リクエスト作成
						Request request = new Request.Builder()
	                    .url(url)
	                    .post(formBody)
	                    .header("User-Agent", sUserAgent)
	                    .build();
						// enqueue returns at once; both callbacks run on an OkHttp worker thread,
						// so every dialog is posted to the main looper.
						client.newCall(request).enqueue(new Callback() {
							@Override
							public void onFailure(Call call, IOException e) {
								// The failure text is shown after the localized install-failed
								// prefix.
								final String eMsg = e.getMessage().toString();
								Log.d("failure",eMsg);
								Handler handler = new Handler(MainActivity.this.context.getMainLooper());
								handler.post(new RunnableWithMessage(eMsg) {
									public void run() {
										textErrorMessage(getLanguae(MainActivity.this.context,R.string.MAIN_MENU_INSTALL_CLIENTCERT,"MAIN_MENU_INSTALL_CLIENTCERT"), getLanguae(MainActivity.this.context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " +message);
									}
								});
							}

							@Override
							public void onResponse(Call call, final Response response) throws IOException {
 	        		    		// The body is read as one string and parsed as JSON; a code of 0
 	        		    		// means the certificate is included.
 	        		    		String str = response.body().string();
								try{
									JSONObject json = new JSONObject(str);
									if (json.getInt("code") == 0) {
										user.setId(UserNumber);
										// The unique id is stored first, because the INSTALL
										// status report in onActivityResult sends it.
										user.setClientCertUniqueID(json.getString("unique_id"));
										// クライアント証明書の取得に必要な情報を保存
										helpers.update(user);
										// Starts the system installer; its result comes back
										// through onActivityResult with
										// REQUESTCODE_CLIENTCERTINSTALL.
										importCertificate(json);
									} else {
										Handler handler = new Handler(MainActivity.this.context.getMainLooper());
										// A non-zero code shows the server's msg field after the
										// prefix.
										handler.post(new RunnableWithMessage(json.getString("msg")) {
											public void run() {
												textErrorMessage(getLanguae(MainActivity.this.context,R.string.MAIN_MENU_INSTALL_CLIENTCERT,"MAIN_MENU_INSTALL_CLIENTCERT"), getLanguae(MainActivity.this.context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " +message);
	    									}
										});
										// Return ends the callback; nothing else is saved.
										return;
									}
								} catch(Exception e) {
									// Parse errors and missing fields are logged and also shown to
									// the user.
									GenerateLog(e.getMessage());
									Handler handler = new Handler(MainActivity.this.context.getMainLooper());
									handler.post(new RunnableWithMessage(e.getMessage()) {
										public void run() {
											textErrorMessage(getLanguae(MainActivity.this.context,R.string.MAIN_MENU_INSTALL_CLIENTCERT,"MAIN_MENU_INSTALL_CLIENTCERT"), getLanguae(MainActivity.this.context, R.string.INSTALL_CLIENTCERT_API_FAILED, "INSTALL_CLIENTCERT_API_FAILED") + " " +message);
	    								}
									});
								}
							}
						});
					} catch (Exception throwable) {
						// Errors before the call is queued happen on the main thread, so the
						// dialog is shown directly.
						GenerateLog(throwable.getMessage());
						// アラートダイアログ表示
						textErrorMessage(getLanguae(MainActivity.this.context, R.string.MAIN_MENU_INSTALL_CLIENTCERT,"MAIN_MENU_INSTALL_CLIENTCERT"), throwable.getMessage());
					}

				}
			}
		});
	}
	private void importCertificate(JSONObject json) throws JSONException {
		try {
			String certificate;
			String certificate_filename = "";
			// The subject becomes the certificate's display name. Example: "CN=user1, O=Org.Inc,
			// OU=dev" becomes "CN=user1,O=Org.Inc,OU=dev", is cut before OU to
			// "CN=user1,O=Org.Inc", and ends as "user1_Org_Inc".
			if (json.has("certificate_subject") && !"".equals(json.getString("certificate_subject"))) {
				certificate = json.getString("certificate_subject");
				String subject = certificate;
				subject = subject.replaceAll(", ", ",");
				subject = subject.replace(" =", "=");
				subject = subject.replace("= ", "=");
				int index = subject.indexOf("DC=");
				// A DC or OU part is cut together with the comma before it; a match at index 0 is
				// not cut.
				if (index > 0) {
					subject = subject.substring(0, index - 1);
				}
				index = subject.indexOf("OU=");
				if (index > 0) {
					subject = subject.substring(0, index - 1);
				}
				subject = subject.replace("CN=", "");
				subject = subject.replace(",O=", "_");
				subject = subject.replace(".", "_");
				// An empty result keeps the empty name, so no EXTRA_NAME is added and the
				// installer uses its own default.
				if (!"".equals(subject)) {
					certificate_filename = subject;
				}
			}
			// The certificate arrives as Base64 and is decoded to raw bytes for the installer.
			byte[] blob = Base64.decode(json.getString("certificate"), Base64.DEFAULT);
			Intent intent = KeyChain.createInstallIntent();
			// Kind "cer" is passed as a plain certificate, any other kind as PKCS#12.
			if ("cer".equals(json.getString("certificate_kind"))) {
				intent.putExtra(KeyChain.EXTRA_CERTIFICATE, blob);
			} else {
				intent.putExtra(KeyChain.EXTRA_PKCS12, blob);
			}
			if (!"".equals(certificate_filename)) {
				intent.putExtra(KeyChain.EXTRA_NAME, certificate_filename);
			}
			// The result is matched in onActivityResult by this request code.
			startActivityForResult(intent, REQUESTCODE_CLIENTCERTINSTALL);
		} catch (JSONException e) {
			// JSON errors are passed on to the caller's catch, which shows them.
			throw e;

		}
	}
	/**************************************************************************************/

	/**
	 * DeviceRegistClickedメソッド
	 * @description		端末登録ボタンクリック時の処理
	 *
	 */
	private void DeviceRegistClicked() {
		// Registers this device for the default account: a confirmation dialog, then the comment
		// dialog, then the password step and the request.
		try {
			// メールアドレスが無い場合エラー表示
			if 	("".equals(sMailAddress)) {
				// アラートダイアログ表示設定
				AlertDialog.Builder dialogMailError = new AlertDialog.Builder(this);
				// Without an account address registration cannot start.
				dialogMailError.setIcon(android.R.drawable.ic_dialog_alert).setTitle(getLanguae(this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"))
						.setMessage(getLanguae(this, R.string.MAIL_ENPTY, "MAIL_ENPTY"))
						.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null).setNegativeButton(null, null)
						.setCancelable(false).show();
			} else {
				String deviceId = CommonFunction.getMacAddress(this);
				String uuid = CommonFunction.getUUID(this);
				// Registration also needs a MAC address or UUID.
				if ("".equals(deviceId) && "".equals(uuid)) {
					MacAddressErrorMessage();
				} else {
					// アラートダイアログ表示設定
					AlertDialog.Builder dialogDeviceError = new AlertDialog.Builder(this);
					dialogDeviceError
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle(getLanguae(this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"))
							.setMessage(getLanguae(this, R.string.DEVICE_RESIST_MESSAGE, "DEVICE_RESIST_MESSAGE"))
							.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_REGIST, "DIALOG_BUTTON_REGIST"),
									new android.content.DialogInterface.OnClickListener() {
										// Shows the comment dialog when the confirmation is
										// accepted; the confirmation has already closed itself.
										public void onClick(DialogInterface dialog, int whichButton) {
											// ダイアログ表示
											showDialog(0);
											// ダイアログのボタン存在チェック
											dlgComment.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnClickListener() {
												// The listener replaces the default close, so an
												// empty comment keeps the dialog open.
												@Override
												public void onClick(View view) {
													// Only a non-empty comment leads on to the password
													// step.
													if (!"".equals(editComment.getText().toString())) {
														// リクエストのコメントを取得
														sApplyComment = editComment.getText().toString();
														// ダイアログを消す
														removeDialog(0);
														// 端末登録を実行
														setPassWordAndDeviceRegist();
													}
												}
											});
										}
								}).setNegativeButton(getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"),
										new android.content.DialogInterface.OnClickListener() {
											// Cancel only closes the confirmation.
											public void onClick(DialogInterface dialog, int whichButton) {
										}
								}).setCancelable(false).show();

				}
			}
		} catch (Exception throwable) {
            // The exception message is shown as well as logged.
            GenerateLog(throwable.getMessage());
			// アラートダイアログ表示
			textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"), throwable.getMessage());
		}
	}

	/**************************************************************************************/
	/**
	 * onCreateDialogメソッド
	 * @description		ダイアログを作成する
	 *
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the two managed dialogs on first showDialog and after each removeDialog; their
		// positive buttons have null listeners so callers can attach their own after showing.
		AlertDialog.Builder builder;
		View view;
		AlertDialog dialog;

		// IDでダイアログを分岐
		switch (id) {
		// 申請コメント入力ダイアログ
			case 0:
				view = LayoutInflater.from(this).inflate(R.layout.input_comment, null);

				// Kept in a field, because the button listener reads the comment from it.
				editComment = view.findViewById(R.id.a1_edit_comment);
				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(getLanguae(this, R.string.DEVICE_RESIST_COMMENT_TITLE, "DEVICE_RESIST_COMMENT_TITLE"));
				builder.setView(view);
				builder.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_REGIST, "DIALOG_BUTTON_REGIST"), null);
				builder.setNegativeButton(getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), null);
				builder.setCancelable(false);

				// Kept in a field so callers can reach the button after showDialog.
				dlgComment = builder.create();
				dialog = dlgComment;
				break;
			// リクエストコード入力ダイアログ
			case 1:
				view = LayoutInflater.from(this).inflate(R.layout.input_requestcode, null);

				// Kept in a field for the same reason; each rebuild replaces it.
				tbxRequestCode = view.findViewById(R.id.a1_request_code);

				builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_info);
				builder.setTitle(getLanguae(this, R.string.INPUT_REQUEST_CODE_TITLE, "INPUT_REQUEST_CODE_TITLE"));
				builder.setView(view);
				builder.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_INSTALL, "DIALOG_BUTTON_INSTALL"), null);
				builder.setNegativeButton(getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DAIALOG_BUTTON_CANCEL"), null);
				builder.setCancelable(false);

				dlgRequestCode = builder.create();
				dialog = dlgRequestCode;
				break;
			// 該当ダイアログなし
			default:
				// Unknown ids return null, which tells the framework no dialog exists for them.
				dialog = null;
		}

		return dialog;
	}

	/**************************************************************************************/
	/**
	 * setPassWordAndDeviceRegistメソッド
	 * @description		パスワードが未設定の場合は入力ダイアログを表示して端末登録を行う
	 *
	 */

	private void setPassWordAndDeviceRegist() {
		// Asks for the password only when none is stored; the typed text, even empty, goes to
		// DeviceRegist.
		if ("".equals(sPassword)) {
			// アラートダイアログ表示設定
			AlertDialog.Builder alertPassworddialog = new AlertDialog.Builder(this);
			// タイトル表示設定
			alertPassworddialog.setTitle(getLanguae(this, R.string.PASSWORD_IMPUT_TITLE, "PASSWORD_IMPUT_TITLE"));
			// TextView表示
			View inputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
			// Final because the click listener reads it after the dialog closes.
			final EditText passet = inputView.findViewById(R.id.editText);
			//テキストビューのタイプを書き変え
			passet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			alertPassworddialog.setView(inputView);

			// OKボタンのコンテンツと処理の実装
			alertPassworddialog.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The typed password is handed over directly and is not stored in the
							// account.
							DeviceRegist(passet.getText().toString());
						}
			});
			// NOボタンのコンテンツと処理の実装
			alertPassworddialog.setNegativeButton(getLanguae(this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"),
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
					}
			});
			// Back cannot dismiss it; Cancel ends registration with nothing sent.
			alertPassworddialog.setCancelable(false);
			// アラートダイアログ表示
			alertPassworddialog.show();
		} else {
			// A stored password is reused without asking.
			DeviceRegist(sPassword);
		}
	}

	/**************************************************************************************/
	/**
	 * DeviceRegistメソッド
	 * @description		端末登録メインの処理
	 *
	 */
	private void DeviceRegist(String pass) {
		// Saves and reloads the account, keeps the given password if the reload left sPassword
		// empty, and starts run() on a new thread.
		try {
			// ユーザーの現在の情報を取得
			user.setId(UserNumber);
			// データベースの更新
			helpers.update(user);
			GetPref();
			// GetPref resets sPassword from the database, so the passed password is put back here.
			if("".equals(sPassword)){sPassword = pass;}
			// ダイアログ表示
			CommonFunction.CreateProgressDialog(LayoutInflater.from(context),getLanguae(this, R.string.PROGRESS_BER_AUTH, "PROGRESS_BER_AUTH"),this);
			// ハンドラー作成
			handler = new Handler();
			// This activity is the Runnable, so the registration request runs in run() below.
			thread = new Thread(this);
			thread.start();
		} catch (Exception throwable) {
            // A failure here shows its message in a dialog as well.
            GenerateLog(throwable.getMessage());
			// アラートダイアログ表示
			textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"), throwable.getMessage());
		}
	}

	/**
	 * runメソッド
	 * @description		デバイス登録時のスレッドの処理
	 *
	 */
	@Override
	public void run() {
		// アクセス権申請を発行
		try {

			// 接続先の取得
			sConnectName = user.getConnect();

 			// A new manager is built on the worker thread with the current proxy for each
 			// registration.
 			accessApplyManager = new AccessApplyManager(MainActivity.this, sConnectName,proxy);

 			// アカウント情報を設定
 			accessApplyManager.setUid(sMailAddress, sDomain, sUserAgent);
			// パスワードを設定
			accessApplyManager.setPassword(sPassword);
			// 申請等を設定
 			accessApplyManager.setApplyComment(sApplyComment);
			// デバイス識別IDを設定
 			accessApplyManager.setDeviceDistinguishId(sDeviceId);
			// 緯度を設定
 			accessApplyManager.setLatitude(sLatitude);
			// 経度を設定
 			accessApplyManager.setLongitude(sLongitude);
 			// UserAgentの設定
 			accessApplyManager.setUserAgent(sUserAgent);
 			// アクセス権申請の実行
 			final String[] strResult = accessApplyManager.ApiRequest();
 			// Code "1" shows the manager's error text in a dialog after a reload.
 			if ("1".equals(strResult[0])) {
	 				handler.post(new Runnable() {
	 									public void run() {
	 										// ユーザデータを再取得
	 										GetPref();
	 										// AlertDialog
	 										textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"),
													accessApplyManager.getErrorMessage());
	 										// AlertMessage has an empty body, so these calls show
	 										// nothing.
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 									}
	 								});
	 			} else if ("9".equals(strResult[0])) {
	 				// Code "9" shows the not-registered message with the server detail appended.
	 				handler.post(new Runnable() {
	 									public void run() {
	 										// ユーザデータを再取得
	 										GetPref();
	 										// 端末がDeviceに登録されていない場合
	 										String resultMessage = getLanguae(MainActivity.this, R.string.ERROR_DEVICE_RESIST, "ERROR_DEVICE_RESIST") + "\n" + strResult[1];
	 										textErrorMessage(getLanguae(MainActivity.this, R.string.SIGN_IN_INFO, "SIGN_IN_INFO"), resultMessage);
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 									}
	 								});

	 			} else if ("0".equals(strResult[0])) {
	 				// On success the device id, access key id, access key and apply key returned
	 				// by the API are stored in the account.
	 				handler.post(new Runnable() {
	 									public void run() {

	 										// The approval comment is cleared along with the
	 										// stored keys.
	 										user.setsDeviceId(accessApplyManager.getDeviceDistinguishId());
	 										user.setAccessKeyId(accessApplyManager.getAccessKeyId());
	 										user.setAccessKey(accessApplyManager.getAccessKey());
                                            user.setApplyKey(accessApplyManager.getsApplyKey());
                                            //申請コメントの初期化
                                            user.setApprovalComment("");
                                            user.setId(UserNumber);
	 										String result = getLanguae(MainActivity.this, R.string.API_OK, "API_OK");
	 										// Status strings map to numbers: ENTRY to 1, APPROVAL
	 										// to 2, DENY to 3, and anything else to 0 with no
	 										// extra line in the message.
	 										int approvalStatus = 0;
	 										if("ENTRY".equals(accessApplyManager.getresultApprovalStatus())){
	 											result = result + "\n" + getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_ENTRY, "DEVICE_REGISTERED_POPUP_ENTRY");
	 											approvalStatus = 1;
	 										}else if("APPROVAL".equals(accessApplyManager.getresultApprovalStatus())){
	 											result = result + "\n" + getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_APPROVAL, "DEVICE_REGISTERED_POPUP_APPROVAL");
	 											approvalStatus = 2;
	 										}else if("DENY".equals(accessApplyManager.getresultApprovalStatus())) {
	 											result = result + "\n" + getLanguae(MainActivity.this, R.string.DEVICE_REGISTERED_POPUP_DENY, "DEVICE_REGISTERED_POPUP_DENY");
	 											approvalStatus = 3;
	 										}
	 										// The mapped number is what GetPref later passes to
	 										// the status message.
	 										user.setApprovalStatus(approvalStatus);
	 										// 端末登録情報を保存
	 										helpers.update(user);
	 										// ユーザデータを再取得
	 										GetPref();
	 										// AlertDialog
	 										textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"),result);
	 										// The success dialog shows API_OK plus the status
	 										// line.
	 										AlertMessage("Result:"+ strResult[0],strResult[1]);
	 									}
	 								});
 			} else {
 				// Other codes: 407 opens the proxy dialog set to retry registration, and 1565
 				// opens the SSL dialog with errorNo 0, which also retries registration.
 				handler.post(new Runnable() {
 									public void run() {
 										GetPref();
 										if ("407".equals(strResult[0])) {
 											ProxySetting(Application_proxy_Setting);
										}else if ("1565".equals(strResult[0])) {
											// In SSLSetting, errorNo 0 leads to
											// setPassWordAndDeviceRegist.
											SSLSetting(strResult[1],Login_Proxy_Setting);
										}else {
 										textErrorMessage(getLanguae(MainActivity.this, R.string.MAIN_MENU_DEVICE_RESIST, "MAIN_MENU_DEVICE_RESIST"),
												getErrStatusCode(strResult[0], MainActivity.this.getBaseContext()));
 										// Everything else shows the message for the numeric status
 										// code.
 										AlertMessage("Result:"+ strResult[0],strResult[1]);
 										}
 									}
 								});
 			}
 		} catch (Exception throwable) {
            // The progress dialog is still removed after an exception.
            GenerateLog(throwable.getMessage());
		}
		// Removed from the worker thread right after the result is posted.
		DeleteProgressDialog();
	}

	/***************************************************************************************************************/
	/**
	 * AccountListClickedメソッド
	 * @description		アカウントリストのボタン押下
	 *
	 */
	private void AccountListClicked() {

		// Opens the account list; when the user returns, onResume reloads the default account.
		try {
			// アカウントリスト表示Activityの実行
			startActivity(new Intent(this, AccountListActivity.class));
		} catch (Exception e) {
            GenerateLog(e.getMessage());
		}
	}
	/***************************************************************************************************************/
	/**
	 * MacAddressメソッド
	 * @description		デバイス情報表示ボタンを押したときの表示ボタン
	 *
	 */
	private void MacAddress() {
		// デバイス情報を表示
		String text = CommonFunction.getMacAddress(this);
		// Both identifiers are read; the UUID goes on a new line under the MAC address.
		String uuid = CommonFunction.getUUID(this);
		if ("".equals(text) && "".equals(uuid)) {
			MacAddressErrorMessage();
		} else {
			// Example: MAC "aa" and UUID "u" show as "aa" and "u" on two lines; only one of them
			// shows alone.
			if (!"".equals(uuid)) {
				if (!"".equals(text)) {
					text += "\n";
				}
				text += uuid;
			}

			AlertDialog.Builder MacAddressvDialog = new AlertDialog.Builder(this);
			MacAddressvDialog.setTitle(getLanguae(MainActivity.this, R.string.DEVICE_DISTINGUISH_ID_TITLE, "DEVICE_DISTINGUISH_ID_TITLE"));
			View MacAddressLayout = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
			EditText editText = MacAddressLayout.findViewById(R.id.editText);
			// Placed in an EditText so the identifiers can be selected.
			editText.setText(text);
			MacAddressvDialog.setView(MacAddressLayout);
			// OK
			MacAddressvDialog.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					});
				// The dialog closes only through its OK button.
				MacAddressvDialog.setCancelable(false);
				MacAddressvDialog.show();
		}
	}

	/***************************************************************************************************************/
	/**
	 * onLocationChangedメソッド
	 * @description		位置情報取得時
	 *
	 */
	@Override
	public void onLocationChanged(Location location) {
		// The first fix is kept as strings and sent with the next requests.
		sLatitude = String.valueOf(location.getLatitude());
		sLongitude = String.valueOf(location.getLongitude());

		// 位置情報のリスナーを停止
		if (locationManager != null) {
			// Updates stop after the first fix; onResume asks for a new one.
			locationManager.removeUpdates(this);
		}
	}

	/***************************************************************************************************************/
	/**
	 * onProviderDisabledメソッド
	 * @description		位置情報通信時の状態
	 *
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	/***************************************************************************************************************/
	/**
	 * onProviderEnabledメソッド
	 * @description		位置情報通信時の状態
	 *
	 */
	@Override
	public void onProviderEnabled(String provider) {
	}

	/***************************************************************************************************************/
	/**
	 * onStatusChangedメソッド
	 * @description		位置情報通信時の状態
	 *
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/***************************************************************************************************************/
	/**
	 * MacAddressErrorMessageメソッド
	 * @description		デバイス情報表示処理時にエラーが出た場合
	 *
	 */
	private void MacAddressErrorMessage() {
		// Below API 23 the error has one OK button; on later levels a settings hint is added.
		if (Build.VERSION_CODES.M > Build.VERSION.SDK_INT) {
			AlertDialog.Builder MacAddressError = new AlertDialog.Builder(MainActivity.this);
			MacAddressError.setTitle(getLanguae(MainActivity.this, R.string.MAC_ADDRESS_TITLE, "MAC_ADDRESS_TITLE")).setMessage(getLanguae(MainActivity.this,R.string.ERROR_MAC_ADDRESS, "ERROR_MAC_ADDRESS"))
					.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).setCancelable(false).create().show();
		} else {
			// The two localized texts are joined without a separator.
			String ErrorMessageMac = getLanguae(this, R.string.ERROR_MAC_ADDRESS, "ERROR_MAC_ADDRESS")+getLanguae(this, R.string.ERROR_MAC_ADDRESS_SETTING, "ERROR_MAC_ADDRESS_SETTING");
			AlertDialog.Builder MacAddressError = new AlertDialog.Builder(MainActivity.this);
			MacAddressError.setTitle(getLanguae(MainActivity.this, R.string.MAC_ADDRESS_TITLE, "MAC_ADDRESS_TITLE")).setMessage(ErrorMessageMac)
					.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_SETTING, "DIALOG_BUTTON_SETTING"), new android.content.DialogInterface.OnClickListener() {
						// The settings button only closes the dialog.
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).setNegativeButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {}
					}).setCancelable(false).create().show();
		}
	}

	/***************************************************************************************************************/
	/**
	 * createLockCodeメソッド
	 * @description		アプリロック機能
	 *
	 */
	private void createLockCode() {
		// 入力用テキスト
		final EditText editText = new EditText(MainActivity.this);
		// The code field is masked like a password; any characters are accepted.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// Built with create() rather than show() so the focus listener below can reach the dialog
		// window.
		final AlertDialog mAlerDialog = new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
				.setMessage(getLanguae(MainActivity.this, R.string.LOCK_MESSAGE, "LOCK_MESSAGE")).setView(editText)
				.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// チェック処理
						String saveString = editText.getText().toString();
						// Exactly four characters lead to the confirmation dialog; any other
						// length only shows ERROR_LOCK.
						if (saveString.length() == 4) {
							createLockCodeConfirmation(editText.getText().toString());
						} else {
							// エラー処理
							new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.IMPUT_ERROR, "IMPUT_ERROR"))
									.setMessage(getLanguae(MainActivity.this, R.string.ERROR_LOCK, "ERROR_LOCK"))
									.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									}).show();
						}
					}
				})
				.setNegativeButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).setCancelable(false).create();
		// Forces the soft keyboard open when the field gains focus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mAlerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		// Shown after the listener is attached.
		mAlerDialog.show();
	}

	/***************************************************************************************************************/
	/**
	 * createLockCodeConfirmationメソッド
	 * @description		セキュリティコードの再入力確認と保存
	 *
	 */
	private void createLockCodeConfirmation(final String securityCode) {
		// 入力用テキスト
		final EditText editText = new EditText(MainActivity.this);
		// Same masked field as the first step.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog mAlerDialog = new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.MAIN_MENU_LOCK, "MAIN_MENU_LOCK"))
				.setMessage(getLanguae(MainActivity.this, R.string.LOCK_MESSAGE_MORE, "LOCK_MESSAGE_MORE")).setView(editText)
				.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// チェック処理
						String saveString = editText.getText().toString();
						// A match stores the code in entry 0 and writes the root_url resource
						// under the key SaveString.
						if (saveString.equals(securityCode)) {

							new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.LOCK_COMPLETE, "LOCK_COMPLETE")).setCancelable(false)
									.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									}).show();

							Editor editor = pref.edit();
							editor.putString(getResources().getStringArray(R.array.preference_ary_security_code)[0], editText.getText().toString());
							// The chained commit already writes both values; the second commit
							// writes again with no new changes.
							editor.putString("SaveString", getString(R.string.root_url) ).commit();
							editor.commit();
						} else {
							// エラー処理

							new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.IMPUT_ERROR, "IMPUT_ERROR"))
									.setMessage(getLanguae(MainActivity.this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE")).setCancelable(false)
									.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {}
									}).show();
						}
					}
				})
				.setNegativeButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CANCEL, "DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).setCancelable(false).create();
		// Opens the soft keyboard when the field gains focus, as in the first step.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mAlerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		mAlerDialog.show();
	}


	/***************************************************************************************************************/
	/**
	 * deleteLockCodeメソッド
	 * @description		アプリロックの解除
	 *
	 */
	private void deleteLockCode() {

		// Clears the stored lock code after a confirmation.
		AlertDialog.Builder DialogLoginLockPassWord = new AlertDialog.Builder(this);
		DialogLoginLockPassWord.setTitle(getLanguae(MainActivity.this, R.string.MAIN_MENU_LOCK_DELETE, "MAIN_MENU_LOCK_DELETE"));
		DialogLoginLockPassWord.setMessage(getLanguae(MainActivity.this, R.string.LOCK_DELETE_MESSAGE, "LOCK_DELETE_MESSAGE"));
		// OK
		DialogLoginLockPassWord.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The done dialog opens before the values are written.
						new AlertDialog.Builder(MainActivity.this).setTitle(getLanguae(MainActivity.this, R.string.LOCK_DELETE_TITLE, "LOCK_DELETE_TITLE"))
								.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {}
								}).setCancelable(false).show();

						Editor editor = pref.edit();
						// An empty entry 0 means no lock; onPrepareOptionsMenu then hides the
						// delete item and onCreate skips the lock dialog.
						editor.putString(getResources().getStringArray(R.array.preference_ary_security_code)[0], "" );
						// SaveString is set to the root_url resource in the same way as when a
						// code is stored.
						editor.putString("SaveString",getString(R.string.root_url)).commit();
						editor.commit();
					}
				});
		// Cancel
		DialogLoginLockPassWord.setNegativeButton(
				getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
					// Close leaves the code unchanged.
					public void onClick(DialogInterface dialog, int whichButton) {}
				}).setCancelable(false).show();

	}

	/***************************************************************************************************************/
	/**
	 * LockCodeCheckメソッド
	 * @description		入力されたセキュリティコードの一致チェック
	 *
	 */
	private void LockCodeCheck(String SecurityCodestr) {
		// セキュリティコードが正しい場合
		if (SecurityCodestr.equals(securityCode)) {
			// A matching code shows the login controls and records "RELEASE" in entry 1 until
			// onPause clears it.
			btnLogin.setVisibility(View.VISIBLE);
			textMailAddress.setVisibility(View.VISIBLE);
			textDeviceRegist.setVisibility(View.VISIBLE);
			textError.setVisibility(View.VISIBLE);
			Editor editor = pref.edit();
			editor.putString(getResources().getStringArray(R.array.preference_ary_security_code)[1], "RELEASE" );
			editor.commit();
			// The keyboard is hidden again after a correct code.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			// セキュリティコードが一緒じゃない場合
			AlertDialog.Builder DialogLoginLockPassWord = new AlertDialog.Builder(this);

			// タイトル表示設定
			DialogLoginLockPassWord.setTitle(getLanguae(MainActivity.this, R.string.LOCK_IMPUT, "LOCK_IMPUT"));
			// メッセージ表示設定
			DialogLoginLockPassWord.setMessage(getLanguae(MainActivity.this, R.string.ERROR_LOCK_MORE, "ERROR_LOCK_MORE"));
			// TextView表示
			View inputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
			// Reuses the etd field that the login worker also reads, so this dialog's text may
			// later be taken as the login password.
			etd = inputView.findViewById(R.id.editText);
			//テキストビューのタイプを書き変え
			etd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			DialogLoginLockPassWord.setView(inputView);

			// OKボタンのコンテンツと処理の実装
			DialogLoginLockPassWord.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_OK, "OK"),
					new android.content.DialogInterface.OnClickListener() {
						// A wrong code keeps asking in a loop; the dialog has no cancel button.
						public void onClick(DialogInterface dialog, int whichButton) {
							// 入力されたセキュリティコードを再チェック
							LockCodeCheck(etd.getText().toString());
						}
					});

			// Back cannot dismiss the retry either.
			DialogLoginLockPassWord.setCancelable(false);
			// アラートダイアログ表示
			DialogLoginLockPassWord.show();
			// The keyboard is asked to show for the retry.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	/***************************************************************************************************************/
	/**
	 * appLockメソッド
	 * @description		アプリロック解除用のセキュリティコード入力ダイアログを表示
	 *
	 */
	private void appLock() {
		// First lock prompt shown from onCreate; it has only an OK button and cannot be cancelled.
		AlertDialog.Builder DialogLoginLockPassWord = new AlertDialog.Builder(this);
		DialogLoginLockPassWord.setTitle(getLanguae(this, R.string.LOCK_IMPUT, "LOCK_IMPUT"));
		View inputView = LayoutInflater.from(this).inflate(R.layout.input_dialog, null);
		final EditText editText = inputView.findViewById(R.id.editText);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		DialogLoginLockPassWord.setView(inputView);
		DialogLoginLockPassWord.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						//チェック処理
						LockCodeCheck(editText.getText().toString());
					}
				});
			DialogLoginLockPassWord.setCancelable(false);
			DialogLoginLockPassWord.show();
		// The keyboard is asked to show while the prompt is open.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	/***************************************************************************************************************/
	/**
	 * TwoAuthメソッド
	 * @description		2段階認証コードの入力ダイアログを表示
	 *
	 */
	private void TwoAuth(String ErrorMassage){
		// Asks for a two-factor code and sends the login again; an error line is added when
		// ErrorMassage is not empty.
		String dialog_login_message = getLanguae(this, R.string.API_ERR_TWO_AUTH_MESSAGE, "API_ERR_TWO_AUTH_MESSAGE");
		String placeResultMessageString = "";
		if (!"".equals(ErrorMassage)) {
			// Example: with "Wrong code" the message gets a blank line and then the full-width
			// asterisk before "Wrong code".
			placeResultMessageString = "\n\n＊" + ErrorMassage;
		}
		dialog_login_message += placeResultMessageString;
		EditText editText = new EditText(MainActivity.this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog mAlerDialog = new AlertDialog.Builder(MainActivity.this).setTitle(
				getLanguae(this, R.string.API_ERR_TWO_AUTH_TITLE, "API_ERR_TWO_AUTH_TITLE"))
				.setMessage(dialog_login_message).setView(editText)
				.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_OK,"OK"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The code is stored in Two_Auth_Code and a new login is sent straight away.
					Two_Auth_Code = editText.getText().toString();
                    LoginApplicationPreparation();
				}})
			.setNegativeButton(getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
				// Cancel stops the login without sending anything.
				public void onClick(DialogInterface dialog, int whichButton) {}})
			.setCancelable(false).create();
		// Opens the soft keyboard when the field gains focus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				mAlerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		mAlerDialog.show();
	}

	/***************************************************************************************************************/
	/**
	 * ClientCertificateErrorメソッド
	 * @description		クライアント証明書エラーのダイアログを表示
	 *
	 */
	private void ClientCertificateError(){
		AlertDialog.Builder errordialog = new AlertDialog.Builder(this);
		// Used when the server asks for a certificate again after one was already chosen.
		errordialog.setTitle(getLanguae(this,R.string.LOGIN_ERR_403,"LOGIN_ERR_403"));
		errordialog.setMessage(getLanguae(this,R.string.API_ERR_OTHER_CLIENT,"API_ERR_OTHER_CLIENT"));
		errordialog.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DAIALOG_BUTTON_CLOSE"),new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {}});
		// Only the close button dismisses it.
		errordialog.setCancelable(false);
		errordialog.create();
		errordialog.show();
	}

	/***************************************************************************************************************/
	/**
	 * getClientCertificateメソッド
	 * @description		クライアント証明書の情報を取得するWebview
	 *
	 */
	private void getClientCertificate(String authFlag){
		// One-element arrays let the anonymous classes below write results, since captured locals
		// cannot be reassigned.
		String[] resultApproval = new String[1]; //AlertDialogのタイトル
		String[] resultMessage = new String[1]; //AlertDialogのメッセージ
		// The manager polls the server for the certificate result while the WebView shows the
		// certificate page.
		final ClientCertificateApplyManager mCertManager = new ClientCertificateApplyManager(MainActivity.this, sConnectName, proxy);
		mCertManager.setUid(sMailAddress, sDomain, sUserAgent);
		// The page URL is built for the current account.
		String webURL = mCertManager.getClientCertificateUrl();
		//Layoutの切り替え
		topLinearLayout.setVisibility(View.GONE);
		footerLinearLayout.setVisibility(View.GONE);
		clientWebViewLinearLayout.setVisibility(View.VISIBLE);
		//webview呼び出し
		WebView webview = findViewById(R.id.client_webview);
		//クッキーを有効化
		CookieManager cookieManager = CookieManager.getInstance();
		// Cookies are accepted and history, cache and stored SSL choices are cleared before the
		// page is loaded.
		cookieManager.setAcceptCookie(true);
		webview.clearHistory();
		webview.clearCache(true);
		webview.clearSslPreferences();
		//キャンセルボタン
		Button mCancelButton = findViewById(R.id.button_cancel);
		// Cancel stops the poll at its next check and marks the result CANCEL, which suppresses
		// the message afterwards.
		mCancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// クライアント証明書キャンセル時
                stopClientPoling = false;
				resultApproval[0] = "CANCEL";
			}
		});

		Log.d("","webURL:"+webURL);
		// The client below answers the server's certificate request with a key picked through
		// KeyChain.
		webview.setWebViewClient(new ClientCertificateWebClient());
		webview.loadUrl(webURL);
		// Set after loading so the loop below runs; while it is true GetPref also does nothing.
		stopClientPoling = true;
		handler = new Handler();
		Thread tr = new Thread(new Runnable() {
			public void run() {
				// Each poll blocks on the network; the loop ends when any final result or the
				// cancel button sets the flag false.
				while(stopClientPoling){
					String[] mClientCer = mCertManager.ApiRequest();
					// Code "1" is an error with the manager's message.
					if("1".equals(mClientCer[0])){
						// エラー時
                        stopClientPoling = false;
						resultApproval[0] = getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
						resultMessage[0] = mCertManager.getErrorMessage();
					} else if("2".equals(mClientCer[0])){
						// 秒が変わるまで待機
                        if(stopClientPoling){
                            // While pending ("2"), the loop waits until the seconds field of the
                            // clock changes, so a new poll starts roughly once per second.
                            // Example: a poll returning at 12.3 s waits until 13.0 s.
                            String OldTime = new SimpleDateFormat("ss").format(new Date());
                            String NewTime = OldTime;
                            while(OldTime.equals(NewTime)){
                                NewTime = new SimpleDateFormat("ss").format(new Date());
                            }
                        }
					} else if("9".equals(mClientCer[0])){
						// 端末が登録されていない場合
                        stopClientPoling = false;
                        // Code "9" ends with the server detail as the message.
                        resultApproval[0] = getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
						resultMessage[0] = mClientCer[1];
					} else if ("0".equals(mClientCer[0])) {
						// 成功
                        stopClientPoling = false;
                        // Success clears the title unless the user had already cancelled, so a
                        // cancel stays silent even if the certificate arrived.
                        if (!"CANCEL".equals(resultApproval[0])) resultApproval[0] = "";
						resultMessage[0] = "";
                    } else {
						// エラー
                        stopClientPoling = false;
						// Any other code ends with the message for that status code.
						resultApproval[0] = getLanguae(MainActivity.this, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE");
						resultMessage[0] = getErrStatusCode(mClientCer[0], MainActivity.this.getBaseContext());
					}
				}
				// The final step runs on the main thread to restore the layout and continue.
				handler.post(new Runnable() {
					public void run() {
						// A blank local page replaces the certificate page so it no longer shows.
						webview.loadDataWithBaseURL("file:///android_asset/", getInitialURL(), "text/html", "utf-8", null);
						//Layoutの切り替え
						topLinearLayout.setVisibility(View.VISIBLE);
						footerLinearLayout.setVisibility(View.VISIBLE);
						clientWebViewLinearLayout.setVisibility(View.GONE);
						// A non-empty title means error or cancel: the account is reloaded and a
						// dialog is shown except after a cancel.
						if(!"".equals(resultApproval[0])){
							// ユーザデータを取得
							GetPref();
							if(!"CANCEL".equals(resultApproval[0])){
								// アラートダイアログ表示
								textErrorMessage(resultApproval[0], resultMessage[0]);
							}
						}else {
							// クライアント証明書の情報を設定
							sCommonName = mCertManager.getCommonName();
							// On success the certificate values go into the fields that
							// LoginClicked and LoginAPI send.
							sSubject = mCertManager.getSubject();
							sSubjectKey = mCertManager.getSubjectKey();
							sThumbprint = mCertManager.getThumbprint();
							//クライアント証明書の確認
							if("1".equals(authFlag)){
								sClientAuthCheck = "ACTIVE";
							}
							// The login is sent again with the certificate values now filled.
							LoginApplicationPreparation();
						}
					}
				});
			}
		});
		tr.start();
	}

	/***************************************************************************************************************/
	/**
	 * PasswordExpireメソッド
	 * @description		パスワードの有効期限が切れた場合の処理
	 *
	 */
	private void PasswordExpire(){
		// Asks for a new password after the server reports it expired; ErrorMassage, when set, is
		// shown under the message.
		String dialog_login_message = getLanguae(this, R.string.API_ERR_PASSWORD_NEW, "API_ERR_PASSWORD_NEW");
		String placeResultMessageString = "";
		if (!"".equals(ErrorMassage)) {
			placeResultMessageString = "\n\n＊" + ErrorMassage;
		}
		dialog_login_message += placeResultMessageString;
		// The field is masked for password entry.
		EditText editText = new EditText(MainActivity.this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog mAlerDialog = new AlertDialog.Builder(MainActivity.this).setTitle(
				getLanguae(this, R.string.API_ERR_PASSWORD_EXPIRE, "API_ERR_PASSWORD_EXPIRE"))
				.setMessage(dialog_login_message).setView(editText).setCancelable(false)
				.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_OK,"OK"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A non-empty value is stored as sNewPassword and the confirmation opens; an
					// empty value shows an error and clears it.
					if (!"".equals(editText.getText().toString())) {
						// 新パスワードがセットされていれば確認入力へ
						sNewPassword = editText.getText().toString();
						PasswordExpiremore();
					} else {
						// The user must press login again after this error; nothing is sent.
						sNewPassword = "";
						new AlertDialog.Builder(MainActivity.this).setTitle(
								getLanguae(MainActivity.this, R.string.IMPUT_ERROR, "IMPUT_ERROR"))
								.setMessage(getLanguae(MainActivity.this, R.string.INPUT_ERR_PASSWORD_EMPTY, "INPUT_ERR_PASSWORD_EMPTY")).setCancelable(false)
								.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"),
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {}
								}).setCancelable(false).show();
					}
				}})
			.setNegativeButton(getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel clears the new password so later logins send the old password alone.
					sNewPassword = "";
				}
			})
			.create();


		// Opens the soft keyboard when the field gains focus.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
			mAlerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}});
	mAlerDialog.show();
	}
	/***************************************************************************************************************/
	/**
	 * PasswordExpiremoreメソッド
	 * @description		新パスワードの確認入力
	 *
	 */
	private void PasswordExpiremore(){
		// Confirmation step: the second entry must equal sNewPassword before the login is sent.
		EditText mPass = new EditText(MainActivity.this);
		mPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final AlertDialog mAlerDialog = new AlertDialog.Builder(MainActivity.this).setTitle(
				getLanguae(this, R.string.API_ERR_PASSWORD_EXPIRE, "API_ERR_PASSWORD_EXPIRE"))
				.setMessage(getLanguae(this, R.string.API_ERR_PASSWORD_NEW_MORE, "API_ERR_PASSWORD_NEW_MORE")).setView(mPass)
				.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_OK,"OK"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A match sends the login with sNewPassword; LoginAPI passes it as the new
					// password and the progress text changes.
					if (sNewPassword.equals(mPass.getText().toString())) {
						LoginApplicationPreparation();
					} else {
						// A mismatch clears the new password and shows an error; the flow restarts
						// from the next login press.
						sNewPassword = "";
						new AlertDialog.Builder(MainActivity.this).setTitle(
								getLanguae(MainActivity.this, R.string.IMPUT_ERROR, "IMPUT_ERROR"))
								.setMessage(getLanguae(MainActivity.this, R.string.INPUT_ERR_PASSWORD_MACTH, "INPUT_ERR_PASSWORD_MACTH")).setCancelable(false)
								.setPositiveButton(getLanguae(MainActivity.this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"),
										new android.content.DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int whichButton) {}
								}).show();
					}
				}})
			.setNegativeButton(getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Cancel also clears the new password.
					sNewPassword = "";
				}
			}).setCancelable(false)
			.create();

		// Opens the soft keyboard when the field gains focus.
		mPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
			mAlerDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}});
	mAlerDialog.show();
	}


	/***************************************************************************************************************/
	/**
	 * NewPatternメソッド
	 * @description		URLが新しいウィンドウで開くパターンに一致するか判定
	 *
	 */
	public boolean NewPattern(ArrayList<String> ParamList,String URL){
		// Returns true when any non-empty pattern is found anywhere in the URL; an empty list
		// returns false.
		int ParamLength = ParamList.size();
		if(ParamLength == 0){
			//リストが何も無ければ処理終了
			return false;
		}
		for(int p=0; p<ParamLength; p++){
			String MatchPattern = ParamList.get(p);
			Pattern mMatchPattern;
			Matcher mMatcher;
			if(!"".equals(MatchPattern)){
				// Patterns are compiled as Java regular expressions, so an invalid one throws
				// PatternSyntaxException from here.
				mMatchPattern = Pattern.compile(MatchPattern);
				mMatcher = mMatchPattern.matcher(URL);
				boolean isMatch = mMatcher.find();
				// URLが一致すれば分岐
				if(isMatch){
					return true;
				}
			}
		}
		return false;
	}

	/***************************************************************************************************************/
	/**
	 * trimCacheメソッド
	 * @description		キャッシュクリア
	 *
	 */
	public static void trimCache(Context context) {
	    	 // Deletes the app cache directory and everything under it.
	    	 File dir = context.getCacheDir();
	         if (dir != null && dir.isDirectory()) {
	            deleteDir(dir);
	         }
	}

	/***************************************************************************************************************/
	/**
	 * deleteDirメソッド
	 * @description		キャッシュクリアとdelete
	 *
	 */
	public static boolean deleteDir(File dir) {
	      // Deletes children depth first and stops at the first failure, returning false; a plain
	      // file goes straight to delete.
	      if (dir != null && dir.isDirectory()) {
	         String[] children = dir.list();
	         for (int i = 0; i < children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	               return false;
	            }
	         }
	      }
	      // The directory itself is deleted last, after all its children.
	      return dir.delete();
	}

	/***************************************************************************************************************/
	/**
	 * SSLSettingメソッド
	 * @description		SSLのエラー表示
	 *
	 */
    private void SSLSetting(String errorCode,int errorNo) {
        // The SSL error code sits between the front and back localized texts.
        String mErrorCode = getLanguae(this, R.string.ERROR_SSL_MESSAGE_FRONT, "ERROR_SSL_MESSAGE_FRONT") + errorCode + getLanguae(this, R.string.ERROR_SSL_MESSAGE_BEHIND, "ERROR_SSL_MESSAGE_BEHIND");
        AlertDialog.Builder mSSLDialog = new AlertDialog.Builder(MainActivity.this);
        mSSLDialog.setTitle(getLanguae(MainActivity.this,R.string.ERROR_SSL_TITLE,"ERROR_SSL_TITLE"));
        mSSLDialog.setMessage(mErrorCode);
        // 続ける
        mSSLDialog.setPositiveButton(getLanguae(MainActivity.this,R.string.DIALOG_BUTTON_CONTINUE,"DIALOG_BUTTON_CONTINUE"), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Continue stores "1" in entry 2 of preference_ary_proxy, the flag that onCreate
                // clears, before retrying.
                Editor editor = pref.edit();
                editor.putString(getResources().getStringArray(R.array.preference_ary_proxy)[2], "1" );
                editor.commit();
                // Numbering here: errorNo 1 retries login and 0 retries device registration; any
                // other value only stores the flag.
                if(errorNo==1){
                    LoginPass();
                }else if(errorNo==0){
                    setPassWordAndDeviceRegist();
                }

            }
        });
        // Cancel stops without retrying and leaves the flag unset.
        mSSLDialog.setNegativeButton(getLanguae(MainActivity.this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // The dialog can be closed only through its buttons.
        mSSLDialog.setCancelable(false);
        mSSLDialog.create();
        mSSLDialog.show();

    }

	/***************************************************************************************************************/
	/**
	 * ProxySettingメソッド
	 * @description		プロキシ認証情報の入力ダイアログ（戻り値407時やメニューから）
	 *
	 */
	private void ProxySetting(int errorNo){
		// Reloads the stored proxy first, so the dialog shows the saved values.
		ProxyRefresh();
		AlertDialog.Builder mProxyDialog = new AlertDialog.Builder(MainActivity.this);
		LinearLayout ProxylinearLayout = new LinearLayout(MainActivity.this);
		ProxylinearLayout.setOrientation(LinearLayout.VERTICAL);
		//入力クリア用のDrawable
		Drawable canDrawable;
		// drawableの設定
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// From API 21 the drawable is loaded with the current theme.
			canDrawable = getResources().getDrawable(R.drawable.ic_action_delete, getTheme());
		} else {
			canDrawable = getResources().getDrawable(R.drawable.ic_action_delete);
		}
		//ユーザー名
		LinearLayout ProxyUserlinearLayout = new LinearLayout(MainActivity.this);
		ProxyUserlinearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView ProxyUserTextView = new TextView(MainActivity.this);
		ProxyUserTextView.setWidth((RelativeLayout.LayoutParams.MATCH_PARENT));
		ProxyUserTextView.setHeight(TextView_Height);
		ProxyUserTextView.setText(getLanguae(this,R.string.PROXY_USER,"PROXY_USER"));
		final EditText ProxyNameEditText = new EditText(MainActivity.this);
		ProxyNameEditText.setWidth((RelativeLayout.LayoutParams.MATCH_PARENT));
		ProxyNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// The delete icon on the right of the field is the area setEditTextClean reacts to.
		ProxyNameEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, canDrawable, null);

		//パスワード
		LinearLayout ProxyPasswordlinearLayout = new LinearLayout(MainActivity.this);
		ProxyPasswordlinearLayout.setOrientation(LinearLayout.VERTICAL);
		TextView ProxyPasswordTextView = new TextView(MainActivity.this);
		ProxyPasswordTextView.setWidth((RelativeLayout.LayoutParams.MATCH_PARENT));
		ProxyPasswordTextView.setHeight(TextView_Height);
		ProxyPasswordTextView.setText(getLanguae(this,R.string.PROXY_PASSWORD,"PROXY_PASSWORD"));
		final EditText ProxyPasswordEditText = new EditText(MainActivity.this);
		ProxyPasswordEditText.setWidth((RelativeLayout.LayoutParams.MATCH_PARENT));
		ProxyPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		ProxyPasswordEditText.setCompoundDrawablesWithIntrinsicBounds(null, null, canDrawable, null);

		//etの設定
		if(!proxy.proxyCheck()){
			// Stored credentials are filled in when proxyCheck() is false.
			ProxyNameEditText.setText(proxy.getUser());
			ProxyPasswordEditText.setText(proxy.getPass());
		}
		//proxyの設定の場合
		if(errorNo==Menu_Proxy_Setting && proxy.proxyCheck()){
			// From the menu with proxyCheck() true, both fields are disabled and the not-setting
			// message is shown.
			ProxyNameEditText.setEnabled(false);
			ProxyPasswordEditText.setEnabled(false);
		} else {
			ProxyNameEditText.setEnabled(true);
			ProxyPasswordEditText.setEnabled(true);
			// Editable fields also get clear-on-touch for their delete icons.
			setEditTextClean(ProxyNameEditText, canDrawable);
			setEditTextClean(ProxyPasswordEditText, canDrawable);
		}
		ProxyUserlinearLayout.addView(ProxyUserTextView);
		ProxyUserlinearLayout.addView(ProxyNameEditText);

		ProxyPasswordlinearLayout.addView(ProxyPasswordTextView);
		ProxyPasswordlinearLayout.addView(ProxyPasswordEditText);

		ProxylinearLayout.addView(ProxyUserlinearLayout);
		ProxylinearLayout.addView(ProxyPasswordlinearLayout);

		mProxyDialog.setTitle(getLanguae(this,R.string.PROXY_TITLE,"PROXY_TITLE"));
		// ホスト・ポート情報が無い場合と有る場合で表示を変更
		String ProxyMessage = "";
		if (errorNo==Menu_Proxy_Setting){
			if (proxy.proxyCheck()){
				// Menu with proxyCheck() true shows only the not-setting message.
				ProxyMessage = getLanguae(this, R.string.PROXY_MENU_MESSAGE_NOT_SETTING, "PROXY_MENU_MESSAGE_NOT_SETTING");
			} else {
				// Otherwise the message names the stored host and port.
				ProxyMessage = getLanguae(this, R.string.PROXY_HOST, "PROXY_HOST") + proxy.getHost()
				+ getLanguae(this, R.string.PROXY_PORT, "PROXY_PORT") + proxy.getPort() + getLanguae(this, R.string.PROXY_MENU_MESSAGE, "PROXY_MENU_MESSAGE");
			}
		} else {
			// The 407 paths always show the host and port.
			ProxyMessage = getLanguae(this, R.string.PROXY_HOST, "PROXY_HOST") + proxy.getHost()
				+ getLanguae(this, R.string.PROXY_PORT, "PROXY_PORT") + proxy.getPort() + getLanguae(this, R.string.PROXY_MENU_MESSAGE, "PROXY_MENU_MESSAGE");
		}
		mProxyDialog.setMessage(ProxyMessage);
		mProxyDialog.setView(ProxylinearLayout);
		// 保存ボタン
		mProxyDialog.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_SAVE,"DIALOG_BUTTON_SAVE"), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The typed values go into the shared proxy object, are saved, and are reloaded
				// from the database.
				proxy.setUser(ProxyNameEditText.getText().toString());
				proxy.setPass(ProxyPasswordEditText.getText().toString());
				//内容の保存
				proxydb = new Proxydb(MainActivity.this);
				proxydb.insertorUpdate(proxy);
				proxydb.close();
				ProxyRefresh();
				// Then errorNo picks the retry: 0 LoginPass, 1 setPassWordAndDeviceRegist, 2 the
				// completion dialog.
				if(errorNo==Login_Proxy_Setting){
					LoginPass();
				}else if(errorNo==Application_proxy_Setting){
					setPassWordAndDeviceRegist();
				}else if(errorNo==Menu_Proxy_Setting){
					CompletionDialog();
				}
			}});
		// 閉じるボタン
		mProxyDialog.setNegativeButton(getLanguae(this,R.string.DIALOG_BUTTON_CANCEL,"DIALOG_BUTTON_CANCEL"), new android.content.DialogInterface.OnClickListener() {
			// Cancel keeps the old credentials and retries nothing.
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// The dialog can be closed only through its buttons.
		mProxyDialog.setCancelable(false);
		mProxyDialog.show();
		return;
	}


	/***************************************************************************************************************/
	/**
	 * CompletionDialogメソッド
	 * @description		プロキシ設定完了のダイアログ表示
	 *
	 */
	public void CompletionDialog(){
		// アラートダイアログ表示設定
		AlertDialog.Builder mCompletion = new AlertDialog.Builder(MainActivity.this);
		// Shown only after saving from the menu path.
		mCompletion.setTitle(getLanguae(this,R.string.PROXY_TITLE,"PROXY_TITLE"));		// タイトル表示設定
		mCompletion.setMessage(getLanguae(this,R.string.PROXY_COMPLETE_MESSAGE,"PROXY_COMPLETE_MESSAGE"));
		mCompletion.setPositiveButton(getLanguae(this,R.string.DIALOG_BUTTON_CLOSE,"DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		mCompletion.create();
		// Only the close button dismisses it.
		mCompletion.setCancelable(false);
		mCompletion.show();
	}

	/***************************************************************************************************************/
	/**
	 * setEditTextCleanメソッド
	 * @description		入力した文字を削除ボタンが押されたときの処理
	 *
	 */
	public void setEditTextClean(final EditText editText,final Drawable dRight){
		// Clears the field when a finger lifts inside the right-hand icon area.
		editText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Without a drawable there is no area to check.
					if (dRight == null) {
						return false;
					}
					// 描画されたドロワブルの範囲を取得
					Rect bounds = dRight.getBounds();
					int x, y;
					x = (int) event.getX();
					y = (int) event.getY();

					//ドロワブルの領域をタッチしたかを判定
					int leftEdge = editText.getRight() - bounds.width();
					// Example: right 600, icon width 48, right padding 16 gives the range 552 to
					// 584 for x.
					int rightEdge = editText.getRight() - editText.getPaddingRight();
					if((leftEdge <= x) && (x <= rightEdge)
							&& (y >= editText.getPaddingTop() && y <= (editText.getHeight() - editText.getPaddingBottom()))){
						//ドロワブルがタッチされてる時のみ
						editText.setText("");
						event.setAction(MotionEvent.ACTION_CANCEL);
					}
				}
				// false lets the EditText still handle the event, in its changed form.
				return false;
			}
		});
	}
	/***************************************************************************************************************/
	/**
	 * ProxyRefreshメソッド
	 * @description		プロキシの情報を保存しているデータベースを再読み込み
	 *
	 */
	private void ProxyRefresh(){

		// プロキシの情報を保存しているデータベースを再読み込み
		proxy = new ProxyInformation();
		proxydb = new Proxydb(MainActivity.this);
		// The database result replaces the new empty object created just above.
		proxy = proxydb.selectAll();
		// The database is closed right after reading.
		proxydb.close();
	}

	/***************************************************************************************************************/
	/**
	 * AppSettingTransitionメソッド
	 * @description		アプリの設定画面に遷移
	 *
	 */
	private void AppSettingTransition(){
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package name is written in code and opens the system app details screen for it.
		Uri uri = Uri.parse("package:jp.calrarel.SSO");
		intent.setData(uri);
		startActivity(intent);
	}



	/***************************************************************************************************************/

	/**
	 * ForcedTerminalDialogメソッド
	 * @description		アプリからの強制終了の場合ダイアログ表示
	 *
	 */

	public void ForcedTerminalDialog(){

		// アラートダイアログ表示設定
		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
		// Shown from onCreate when the application object records a forced termination.
		dialog.setTitle(getLanguae(this, R.string.ERROR_FORCED_TERMINATION, "ERROR_FORCED_TERMINATION"));
		dialog.setMessage(getLanguae(this, R.string.ERROR_FORCED_TERMINATION_MESSAGE, "ERROR_FORCED_TERMINATION_MESSAGE"));
		dialog.setPositiveButton(getLanguae(this, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		// Only the close button dismisses it.
		dialog.setCancelable(false);
		dialog.create();
		dialog.show();
	}

	/***************************************************************************************************************/
	/**
	 * InfoSettingメソッド
	 * @description		登録情報の表示ボタンを押したときの表示ボタン
	 *
	 */
	private void InfoSetting(){

		// An empty bundle is attached; InfoView gets no extras from here.
		Intent i = new Intent(this, InfoView.class);
		Bundle b = new Bundle();
		i.putExtras(b);
		startActivity(i);
	}
	/***************************************************************************************************************/
	/**
	 * AlertMessageメソッド
	 * @description		API結果の表示用（処理なし）
	 *
	 */
	private void AlertMessage(String message, String contents) {
	}

	/**
	 * ClientCertificateWebClientクラス
	 * @description		クライアント証明書用WebView
	 *
	 */
	private class ClientCertificateWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// The request-based overload forwards the URL string, so both paths end in the
			// superclass.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
		@Override
		// 指定したURLをブラウザに読み込む
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The superclass result leaves the page load to the WebView.
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		// ページが開始されるときに呼ばれるメソッド
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			Log.d("","onPageStarted");
		}

		@Override
		// ページ読み込み終了時
		public void onPageFinished(WebView view, String url) {
			Log.d("","onPageFinished");
		}

		@Override
		// HTMLの内容の読み込みを開始
		public void onLoadResource(WebView view, String url) {
			Log.d("","onLoadResource");
		}

		@Override
		// エラー発生時
		// API lebel 23以上
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// The request-based error is forwarded to the older overload for logging and also
			// shown as a long toast.
			onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
			Toast.makeText(
					context,
					getLanguae(context, R.string.ERROR, "ERROR") + error.getDescription().toString(),
					Toast.LENGTH_LONG).show();
		}

		@Override
		// エラー発生時
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only a log line is written.
			Log.d("","onReceivedError");
		}

		@Override
		// HTTP通信前にインターセプトする
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			Log.d("","shouldInterceptRequest");
			// Requests pass through unchanged; only a log line is added.
			return super.shouldInterceptRequest(view, url);
		}
		@Override
		// HTTP通信前にインターセプトする(API 21以上)
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			Log.d("", "shouldInterceptRequest");

			return super.shouldInterceptRequest(view, request);
		}

		@Override
		// ベーシック認証とダイジェスト認証の両方
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Only a log line is written.
			Log.d("","onReceivedHttpAuthRequest");
		}

		@Override
		// 拡大率が変わったときに呼ばれる
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			// Only a log line is written.
			Log.d("","onScaleChanged");
		}

		@Override
		//ＳＳＬエラーの表示
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			// Only a log line is written.
			Log.d("","onReceivedSslError");
		}
		@Override
		//クライアント証明書の処理を行う
		public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
			// The server asks for a client certificate; the user picks one through the system
			// KeyChain chooser.
			Log.e("ClientCertRequest", "===> certificate required!");
			Toast.makeText(context, getLanguae(context, R.string.GET_CLIENT_CERTIFICATE, "GET_CLIENT_CERTIFICATE"), Toast.LENGTH_LONG).show();
			// Only RSA keys are offered, with no issuer, host or alias preset, and port -1.
			KeyChain.choosePrivateKeyAlias(MainActivity.this, new KeyChainAliasCallback() {

				@Override
				public void alias(final String alias) {
					// 使用するクライアント証明書確認
					Log.v(getClass().getSimpleName(), "===>Key alias is: " + alias);
					// With no certificate chosen a short toast is shown through runOnUiThread and
					// the request is left as is.
					if (alias == null) {

						runOnUiThread(new Runnable() {
						@Override
							public void run() {
							// クライアント証明書ない場合
							Toast.makeText(context, getLanguae(context, R.string.CLIENT_CERTIFICATE_NONE, "CLIENT_CERTIFICATE_NONE"), Toast.LENGTH_SHORT).show();
							}
						});
						return;
					}
					try {
						//証明書を取得
						PrivateKey key = KeyChain.getPrivateKey(MainActivity.this, alias);
						X509Certificate[] certs = KeyChain.getCertificateChain(MainActivity.this, alias);
						Log.v(getClass().getSimpleName(), "===>Getting Private Key Success!");
						//証明書を適用
						request.proceed(key, certs);
					} catch (KeyChainException | InterruptedException e) {
						// A KeyChain failure is only logged.
						Log.e(getClass().getSimpleName(), "" + e);
					}
				}
			}, new String[] {"RSA"}, null, null, -1, null);
		}
	}
	/**************************************************************************************/
	/**
	 * getInitialURLメソッド
	 * @description		WebView初期化用の空のHTML
	 *
	 */
	private String getInitialURL() {
		// 初期設定
		String html = "<html><head><p></p></head>" + "<body></body></html>";
		// A blank HTML page, loaded with the asset base URL to clear the certificate WebView.
		return html;
	}

	/**
	 * Required by statusCheckCon; status updates delivered here are ignored.
	 */
	@Override
	public void StatusUIUpDate(int status, String detailmessage) {
	}

}
