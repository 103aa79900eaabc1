/*
 * Holds static helpers shared by the screens: resource text with fallbacks, logging, null-tolerant
 * JSON reads, device identifiers, file utilities and server-time formatting. It also maps server
 * error and approval codes to display text, runs the sign-out and lockout check when a screen
 * returns, and saves and restores the static BundleContents settings through a Bundle. Many
 * helpers log exceptions through GenerateLog and return a fallback instead of throwing. One static
 * field holds the progress dialog, so CreateProgressDialog dismisses any earlier dialog before
 * showing the next.
 */
package jp.calrarel.SSO;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;

import androidx.preference.PreferenceManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import jp.calrarel.API.DeputizeConfig;
import jp.calrarel.API.Params;
import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.WEB.LockActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 各画面共通の処理
 */
public class CommonFunction {

	private static final String TAG = "CalrarelSecurityBrowser";
	private static final String PREF_UUID = "CommonFunctionUUID";					//端末UUIDの保存キー
	/**
	 * Holds the dialog most recently shown by CreateProgressDialog, or null once
	 * DeleteProgressDialog has dismissed it.
	 */
	private static ProgressDialog progressDialog;									//プログレスダイアログ

	/**
	 * 文字列リソースの取得（取得できない場合は第3引数）
	 */
	public static String getLanguae(Context context, int resId, String fallback) {
		// Falls back when the lookup throws, for example for an unknown resource id, and when the
		// resource resolves to empty text. Callers pass the key name as the fallback, so a missing
		// string still shows something readable.
		try {
			String text = context.getString(resId);
			if (text != null && !"".equals(text)) {
				return text;
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		return fallback;
	}

	/**
	 * ログ出力
	 */
	public static void GenerateLog(String message) {
		Log.d(TAG, "" + message);
	}

	/**
	 * エラーログ出力
	 */
	public static void GenerateErrLog(String message) {
		Log.e(TAG, "" + message);
	}

	/**
	 * URLエンコード
	 */
	public static String URLEncode(String value, String enc) {
		try {
			// A null value is encoded as empty text; an unsupported encoding name is logged and
			// also gives empty text.
			return URLEncoder.encode(value == null ? "" : value, enc);
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			return "";
		}
	}

	/**
	 * JSONから文字列を取得（無い場合は空文字）
	 */
	public static String JsonParserToString(JSONObject object, String key) {
		// isNull is true for a missing key and for an explicit JSON null, so both give empty text;
		// a number or boolean is returned in text form.
		if (object == null || object.isNull(key)) {
			return "";
		}
		return object.optString(key, "");
	}

	/**
	 * JSONからオブジェクトを取得（無い場合はnull）
	 */
	public static JSONObject JsonParserToJsonObject(JSONObject object, String key) {
		return object == null ? null : object.optJSONObject(key);
	}

	/**
	 * JSONから配列を取得（無い場合はnull）
	 */
	public static JSONArray JsonParserToJsonArray(JSONObject object, String key) {
		return object == null ? null : object.optJSONArray(key);
	}

	/**
	 * JSON配列からオブジェクトを取得（無い場合はnull）
	 */
	public static JSONObject JsonArrayToJsonObject(JSONArray array, int index) {
		return array == null ? null : array.optJSONObject(index);
	}

	/**
	 * バージョンコードの取得
	 */
	public static String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			return String.valueOf(BuildConfig.VERSION_CODE);
		}
	}

	/**
	 * MACアドレスの取得（取得できない場合は空文字）
	 */
	public static String getMacAddress(Context context) {
		try {
			// Any failure, such as a missing Wi-Fi service or a permission error, is logged and
			// turned into empty text.
			WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifiManager.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			// Android 6以降は固定の値が返るため取得不可とする
			if (mac == null || "02:00:00:00:00:00".equals(mac)) {
				return "";
			}
			return mac;
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			return "";
		}
	}

	/**
	 * このアプリのUUID（初回に作成して保存）
	 */
	public static String getUUID(Context context) {
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			// The UUID is created on the first call and stored under PREF_UUID, so later calls
			// return the same value until app data is cleared; commit writes it synchronously.
			String uuid = pref.getString(PREF_UUID, "");
			if ("".equals(uuid)) {
				uuid = UUID.randomUUID().toString();
				pref.edit().putString(PREF_UUID, uuid).commit();
			}
			return uuid;
		} catch (Exception e) {
			GenerateLog(e.getMessage());
			return "";
		}
	}

	/**
	 * 外部ストレージのアプリ用ディレクトリ（無い場合はnull）
	 */
	public static String getExternalDirectory(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir == null ? null : dir.getAbsolutePath();
	}

	/**
	 * ファイル・ディレクトリの削除（再帰）
	 */
	public static void PathDelete(File file) {
		// Children are deleted depth-first before their parent, since File.delete cannot remove a
		// non-empty directory.
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				PathDelete(child);
			}
		}
		file.delete();
	}

	/**
	 * 拡張子の取得（ドット付き、無い場合は空文字）
	 */
	public static String getFileExtension(String path) {
		if (path == null) {
			return "";
		}
		// A dot before the last slash belongs to a folder name and is ignored. Example: a/b.c/file
		// gives empty text, while a/b/file.txt gives .txt.
		int dot = path.lastIndexOf('.');
		return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot);
	}

	/**
	 * 16文字単位になるよう空白で埋める
	 */
	public static String fits16(String value) {
		StringBuilder sb = new StringBuilder(value);
		// Pads to the next multiple of 16 characters and leaves a length already divisible by 16,
		// including empty text, unchanged. Example: 20 characters get 12 spaces and reach 32.
		while (sb.length() % 16 != 0) {
			sb.append(' ');
		}
		return sb.toString();
	}

	/**
	 * GMT時刻の取得（サーバーの時刻、取得できない場合は端末の時刻）
	 * @param mode 0:yyyyMMddHHmm 1:yyyyMMddHHmmss
	 */
	public static String getGMTDateTime(Context context, String baseUrl, String userAgent, int mode) {
		long time = System.currentTimeMillis();
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(baseUrl).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			if (userAgent != null) {
				con.setRequestProperty("User-Agent", userAgent);
			}
			// Reading the header sends the request. A missing or unparsable Date header returns
			// the default 0, which keeps the device time taken above.
			long serverTime = con.getHeaderFieldDate("Date", 0);
			con.disconnect();
			if (serverTime != 0) {
				time = serverTime;
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		// Any mode other than 1 gives the 12-digit minute form, and mode 1 gives 14 digits with
		// seconds. GMT is used, so the result does not depend on the device time zone.
		SimpleDateFormat format = new SimpleDateFormat(mode == 1 ? "yyyyMMddHHmmss" : "yyyyMMddHHmm");
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	/**
	 * プログレスダイアログの表示
	 */
	public static void CreateProgressDialog(LayoutInflater inflater, String message, Activity activity) {
		// Any dialog still held is dismissed first, so no older dialog stays on screen without a
		// reference.
		DeleteProgressDialog();
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(false);
		dialog.show();
		progressDialog = dialog;
	}

	/**
	 * プログレスダイアログの削除（別スレッドからも呼び出し可）
	 */
	public static void DeleteProgressDialog() {
		// The field is read and cleared before dismiss, so a second call finds null and does
		// nothing.
		ProgressDialog dialog = progressDialog;
		progressDialog = null;
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * APIのエラーコードの変換
	 * @param kind 0:ログイン 1:端末登録 2:クライアント証明書認証
	 * @return ログインの場合はMainActivityで分岐する制御コード、それ以外は表示するメッセージ
	 */
	public static String getErrorCode(String authErrorCode, String returnCode, int kind, Context context) {
		// A null auth code is treated as empty text, so the string switch below cannot throw.
		String code = authErrorCode == null ? "" : authErrorCode;
		// Only logins (kind 0) turn the listed codes into control digits. Example: PASSWORD_FAILED
		// gives 2 for kind 0; for kind 1 with a return code other than 403, it gives the ERROR
		// text followed by PASSWORD_FAILED.
		if (kind == 0) {
			switch (code) {
				case "PASSWORD_EXPIRE": return "0";
				case "PASSWORD_NEW": return "1";
				case "PASSWORD_FAILED": return "2";
				case "TWO_AUTH": return "3";
				case "TWO_AUTH_ERROR": return "4";
				case "CLIENT_CERTIFICATE": return "5";
				case "CLIENT_CERTIFICATE_AUTH": return "6";
				case "TWO_FACTOR_AUTH_FACE": return "8";
			}
		}
		if ("TWO_FACTOR_AUTH_FAILED_TOTP".equals(code)) {
			return getLanguae(context, R.string.API_ERR_TWO_FACTOR_AUTH_FAILED_TOTP, "API_ERR_TWO_FACTOR_AUTH_FAILED_TOTP");
		} else if ("OTHER_CLIENT".equals(code)) {
			return getLanguae(context, R.string.API_ERR_OTHER_CLIENT, "API_ERR_OTHER_CLIENT");
		} else if ("403".equals(returnCode)) {
			return getLanguae(context, R.string.LOGIN_ERR_403, "LOGIN_ERR_403");
		}
		// The auth code is appended, or the return code when there is no auth code. Example: an
		// empty auth code with return code 500 gives the ERROR text followed directly by 500.
		return getLanguae(context, R.string.ERROR, "ERROR") + ("".equals(code) ? returnCode : code);
	}

	/**
	 * パスワード変更エラーのメッセージ
	 */
	public static String getPassErrorMessage(String passwordChangeErrorCode, Context context) {
		return getLanguae(context, R.string.PASSWORD_CHANGE_ERROR, "PASSWORD_CHANGE_ERROR") + " " + passwordChangeErrorCode;
	}

	/**
	 * 通信エラー（HTTPステータス、API内部エラー"9"）のメッセージ
	 */
	public static String getErrStatusCode(String status, Context context) {
		// Any status not listed, including null, gives the unknown-error text and the status in
		// brackets. Example: 500 adds (500), and null adds (null).
		switch (status == null ? "" : status) {
			case "9": return getLanguae(context, R.string.ERROR_CONNECT, "ERROR_CONNECT");
			case "401": return getLanguae(context, R.string.ERROR_AUTHENTICATION, "ERROR_AUTHENTICATION");
			case "403": return getLanguae(context, R.string.LOGIN_ERR_403, "LOGIN_ERR_403");
			case "407": return getLanguae(context, R.string.ERROR_PROXY_AUTHENTICATION, "ERROR_PROXY_AUTHENTICATION");
			case "429": return getLanguae(context, R.string.ERROR_TOO_MANY_REQUESTS, "ERROR_TOO_MANY_REQUESTS");
		}
		return getLanguae(context, R.string.ERROR_UNKNOWN, "ERROR_UNKNOWN") + " (" + status + ")";
	}

	/**
	 * 承認状態の表示文字列
	 * @param approvalStatus 端末登録時 1:ENTRY 2:APPROVAL 3:DENY、状態確認時 4:EXPIRE 5:DELETE 6:ENTRY 7:APPROVAL 8:DENY
	 * @param clientCertApprovalStatus クライアント証明書の申請状態（サーバーの値）
	 */
	public static String getApprovalStatusMessage(int approvalStatus, String clientCertApprovalStatus, Context context) {
		String message = getStatusText(approvalStatus, context);
		// The server's certificate status text is mapped onto getStatusText's 1 to 5. Any other
		// text, including null, gives 0 and adds no certificate line. Example: approval 7 with
		// DENY gives the approval text, a line break, then the certificate title, a colon and the
		// deny text.
		int certStatus = "ENTRY".equals(clientCertApprovalStatus) ? 1 : "APPROVAL".equals(clientCertApprovalStatus) ? 2
				: "DENY".equals(clientCertApprovalStatus) ? 3 : "EXPIRE".equals(clientCertApprovalStatus) ? 4
				: "DELETE".equals(clientCertApprovalStatus) ? 5 : 0;
		if (certStatus != 0) {
			// The line break is added only when the device part produced text, so an unknown
			// approval status leaves just the certificate line.
			if (!"".equals(message)) {
				message += "\n";
			}
			message += getLanguae(context, R.string.CLIENT_CERTIFICATE_TITLE, "CLIENT_CERTIFICATE_TITLE") + ": " + getStatusText(certStatus, context);
		}
		return message;
	}

	/**
	 * Codes 1 to 3 and 6 to 8 share the same three texts, 4 and 5 have texts of their own, and any
	 * other number gives empty text.
	 */
	private static String getStatusText(int status, Context context) {
		switch (status) {
			case 1: case 6: return getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_ENTRY, "DEVICE_REGISTERED_POPUP_ENTRY");
			case 2: case 7: return getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_APPROVAL, "DEVICE_REGISTERED_POPUP_APPROVAL");
			case 3: case 8: return getLanguae(context, R.string.DEVICE_REGISTERED_POPUP_DENY, "DEVICE_REGISTERED_POPUP_DENY");
			case 4: return getLanguae(context, R.string.DEVICE_REGISTERED_STATUS_EXPIRE, "DEVICE_REGISTERED_STATUS_EXPIRE");
			case 5: return getLanguae(context, R.string.DEVICE_REGISTERED_STATUS_DELETE, "DEVICE_REGISTERED_STATUS_DELETE");
		}
		return "";
	}

	/**
	 * サインアウト・ロックアウトの判定（画面復帰時）
	 * @description		SignOutTaskのタイマーが動けなかった間の経過時間も判定し、
	 * 					自動サインアウトの場合は画面を閉じ、ロックアウトの場合はロック画面を表示
	 */
	public static void SignOutCheck(Context context, Activity activity) {
		FavoriteLoadURL appState = (FavoriteLoadURL) context.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[0];
		String state = pref.getString(key, "");
		// A stored 11 is resolved here from the time elapsed since the calendar held by the
		// application object. The result, possibly empty, is written back, so the next check does
		// not measure again.
		if ("11".equals(state)) {
			// タイマー計測中に復帰した場合
			Calendar calendar = appState.getCalendar();
			// Integer division makes 59.9 seconds count as 59; without a stored calendar the value
			// is 0 and no limit can be reached.
			long seconds = calendar == null ? 0 : (Calendar.getInstance().getTimeInMillis() - calendar.getTimeInMillis()) / 1000;
			state = "";
			// Sign-out is tested first and wins when both limits are passed, and a limit of 0
			// turns that check off. Example: sign-out 300, lockout 60 and 120 elapsed give
			// LOCKOUT, while 400 elapsed gives AUTOLOGOUT.
			if (calendar != null && appState.getSignoutSeconds() != 0 && seconds >= appState.getSignoutSeconds()) {
				state = "AUTOLOGOUT";
			} else if (calendar != null && appState.getLockOutSecounds() != 0 && seconds >= appState.getLockOutSecounds()) {
				state = "LOCKOUT";
			}
			pref.edit().putString(key, state).commit();
		}
		if ("AUTOLOGOUT".equals(state)) {
			activity.finish();
		} else if ("LOCKOUT".equals(state)) {
			activity.startActivity(new Intent(activity, LockActivity.class));
		}
	}

	/**
	 * 共有設定値（BundleContents）の保存
	 */
	public static Bundle SaveInstanceState(Bundle outState) {
		// Each static BundleContents field is copied under a key of the same name.
		// RestoreInstanceState must read the same keys with the same types.
		outState.putString("SSODEVICE", BundleContents.SSODEVICE);
		outState.putString("USERPOSITION", BundleContents.USERPOSITION);
		outState.putString("FORBIDDENBOOKMARK", BundleContents.FORBIDDENBOOKMARK);
		outState.putString("HIDEADDRESSBAR", BundleContents.HIDEADDRESSBAR);
		outState.putString("USERAGENT", BundleContents.USERAGENT);
		outState.putString("LINKCONTROL", BundleContents.LINKCONTROL);
		outState.putString("UNIQUID", BundleContents.UNIQUID);
		outState.putString("MAILADDRESS", BundleContents.MAILADDRESS);
		outState.putString("FILEPREVIEW", BundleContents.FILEPREVIEW);
		outState.putString("CLIPBOARD", BundleContents.CLIPBOARD);
		outState.putString("ACCESSLOG", BundleContents.ACCESSLOG);
		outState.putString("ISBEHAVEASSB", BundleContents.ISBEHAVEASSB);
		outState.putString("DOMAIN", BundleContents.DOMAIN);
		outState.putString("RMAILADDRESS", BundleContents.RMAILADDRESS);
		outState.putString("DRIVEFORBIDDEN", BundleContents.DRIVEFORBIDDEN);
		outState.putString("PRINT", BundleContents.PRINT);
		outState.putInt("CONNECTNAME", BundleContents.CONNECTNAME);
		outState.putInt("SIGNOUTSECOND", BundleContents.SIGNOUTSECOND);
		outState.putInt("LOCKOUTSECOND", BundleContents.LOCKOUTSECOND);
		outState.putStringArrayList("NEWWINDOWURL", BundleContents.NEWWINDOWURL);
		outState.putStringArrayList("URLPATTERNURL", BundleContents.URLPATTERNURL);
		outState.putStringArrayList("SHAREDBMNAME", BundleContents.SHAREDBMNAME);
		outState.putStringArrayList("SHAREDBMURL", BundleContents.SHAREDBMURL);
		// 自動ログイン設定はJSON文字列にして保存
		JSONArray configs = new JSONArray();
		// Each DeputizeConfig becomes a JSON object with its params as a nested array, using the
		// key names RestoreInstanceState reads. A failure part-way keeps the configs built so far.
		try {
			if (BundleContents.DEPUTIZECONFIGARRAY != null) {
				for (DeputizeConfig config : BundleContents.DEPUTIZECONFIGARRAY) {
					JSONArray params = new JSONArray();
					for (Params param : config.getParamArr()) {
						params.put(new JSONObject().put("input_id", param.getInputID()).put("input_name", param.getInputName())
								.put("input_class", param.getInputClass()).put("input_value", param.getInputValue()));
					}
					configs.put(new JSONObject().put("action_url", config.getActionURL())
							.put("login_form_id", config.getLoginFormID()).put("login_form_name", config.getLoginFormName())
							.put("login_form_class", config.getLoginFormClass()).put("login_btn_id", config.getLoginBtnID())
							.put("login_btn_name", config.getLoginBtnName()).put("login_btn_class", config.getLoginBtnClass())
							.put("params", params));
				}
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
		// The string is stored even when the config list is null, in which case it is an empty
		// JSON array.
		outState.putString("DEPUTIZECONFIGARRAY", configs.toString());
		return outState;
	}

	/**
	 * 共有設定値（BundleContents）の復元
	 */
	public static void RestoreInstanceState(Bundle savedInstanceState) {
		BundleContents.SSODEVICE = savedInstanceState.getString("SSODEVICE");
		BundleContents.USERPOSITION = savedInstanceState.getString("USERPOSITION");
		BundleContents.FORBIDDENBOOKMARK = savedInstanceState.getString("FORBIDDENBOOKMARK");
		BundleContents.HIDEADDRESSBAR = savedInstanceState.getString("HIDEADDRESSBAR");
		BundleContents.USERAGENT = savedInstanceState.getString("USERAGENT");
		BundleContents.LINKCONTROL = savedInstanceState.getString("LINKCONTROL");
		BundleContents.UNIQUID = savedInstanceState.getString("UNIQUID");
		BundleContents.MAILADDRESS = savedInstanceState.getString("MAILADDRESS");
		BundleContents.FILEPREVIEW = savedInstanceState.getString("FILEPREVIEW");
		BundleContents.CLIPBOARD = savedInstanceState.getString("CLIPBOARD");
		BundleContents.ACCESSLOG = savedInstanceState.getString("ACCESSLOG");
		BundleContents.ISBEHAVEASSB = savedInstanceState.getString("ISBEHAVEASSB");
		BundleContents.DOMAIN = savedInstanceState.getString("DOMAIN");
		BundleContents.RMAILADDRESS = savedInstanceState.getString("RMAILADDRESS");
		BundleContents.DRIVEFORBIDDEN = savedInstanceState.getString("DRIVEFORBIDDEN");
		BundleContents.PRINT = savedInstanceState.getString("PRINT");
		BundleContents.CONNECTNAME = savedInstanceState.getInt("CONNECTNAME");
		BundleContents.SIGNOUTSECOND = savedInstanceState.getInt("SIGNOUTSECOND");
		BundleContents.LOCKOUTSECOND = savedInstanceState.getInt("LOCKOUTSECOND");
		BundleContents.NEWWINDOWURL = savedInstanceState.getStringArrayList("NEWWINDOWURL");
		BundleContents.URLPATTERNURL = savedInstanceState.getStringArrayList("URLPATTERNURL");
		BundleContents.SHAREDBMNAME = savedInstanceState.getStringArrayList("SHAREDBMNAME");
		BundleContents.SHAREDBMURL = savedInstanceState.getStringArrayList("SHAREDBMURL");
		// The list is replaced before parsing, so a missing or unparsable string leaves it empty.
		// A config without a params array stops the loop, and the configs already added stay.
		BundleContents.DEPUTIZECONFIGARRAY = new ArrayList<DeputizeConfig>();
		try {
			JSONArray configs = new JSONArray(savedInstanceState.getString("DEPUTIZECONFIGARRAY", "[]"));
			for (int i = 0; i < configs.length(); i++) {
				JSONObject object = configs.getJSONObject(i);
				DeputizeConfig config = new DeputizeConfig();
				config.setActionURL(object.optString("action_url"));
				config.setLoginFormID(object.optString("login_form_id"));
				config.setLoginFormName(object.optString("login_form_name"));
				config.setLoginFormClass(object.optString("login_form_class"));
				config.setLoginBtnID(object.optString("login_btn_id"));
				config.setLoginBtnName(object.optString("login_btn_name"));
				config.setLoginBtnClass(object.optString("login_btn_class"));
				JSONArray params = object.getJSONArray("params");
				for (int j = 0; j < params.length(); j++) {
					Params param = new Params();
					param.setInputID(params.getJSONObject(j).optString("input_id"));
					param.setInputName(params.getJSONObject(j).optString("input_name"));
					param.setInputClass(params.getJSONObject(j).optString("input_class"));
					param.setInputValue(params.getJSONObject(j).optString("input_value"));
					config.addParams(param);
				}
				BundleContents.DEPUTIZECONFIGARRAY.add(config);
			}
		} catch (Exception e) {
			GenerateLog(e.getMessage());
		}
	}
}
