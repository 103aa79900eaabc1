/*
 * Sends device-registration requests to a push server from a background thread. doInBackground
 * picks an operation from a substring of the first argument passed to execute. Each operation
 * builds a form-encoded body and hands it to postHttpURLConnection, which returns the HTTP status
 * code as a string. The proxy settings are read once in the constructor. The domain must be set
 * with setDomain before execute, because every request URL is the push_url resource, then the
 * domain, then a fixed path; any exception inside an operation becomes the string "400".
 */
package jp.calrarel.FCM;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.API.SSOX509TrustManager;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;

@SuppressWarnings("deprecation")
public class GAEClient extends AsyncTask<Object, Void, String> {

	/** URL **/
	private final String URL;

	/** POST Parameter **/
	private static final String POST_PARAM_ID = "register_id";
	private static final String POST_PARAM_EMAIL = "register_email";
	private static final String POST_PARAM_TIME_ZONE = "tz";
	private static final String POST_PARAM_MAIL = "is_notify_email";
	private static final String POST_PARAM_EVENT = "is_notify_event";
	private static final String POST_PARAM_WORKFLOW = "except_addons";
	private static final String POST_PARAM_NOTIFICATION_MODE = "notification_mode";
	private static final String POST_PARAM_FIREBASE = "use_firebase";
	private static final String POST_PARAM_LANG = "hl";

	private static final int API = android.os.Build.VERSION.SDK_INT;

	/** 端末標準のホスト名検証 **/
	private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Inserted between the push_url base and each path; it stays null until setDomain runs, and
	 * string concatenation would then put the text null into the URL.
	 */
	String domain;
	private ProxyInformation proxy;
	Context context;
	private final Proxydb proxydb;
	SharedPreferences pref;

	/**
	 * Loads the stored proxy settings once and closes the database right away, so later proxy
	 * changes are not seen by this instance.
	 */
	public GAEClient(Context c) {

		context = c;
		URL = c.getString(R.string.push_url);
		proxy = new ProxyInformation();
		proxydb = new Proxydb(context);
		proxy = proxydb.selectAll();
		proxydb.close();
		pref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected String doInBackground(Object... params) {

		// params[0] only selects the operation by substring and is not the request URL itself;
		// params[1] is the device id, and for registration params[2] and params[3] are the email
		// and the language.
		String mUrl = (String)params[0];
		// The paths are checked in this order and the first match wins; a null id returns null for
		// the three id-only operations, while registration has no such check.
		if(mUrl.contains("/gcm/register_device")){
			return storeRegistrationId((String)params[1], (String)params[2], (String)params[3]);
		}
		else if(mUrl.contains("/gcm/unregister_by_id")){
			String mId = (String)params[1];
			if (mId != null) {
				return removeRegistrationId(mId);
			}
		}
		else if(mUrl.contains("/gcm/get_device_by_id")){
			String mId = (String)params[1];
			if (mId != null) {
				return viewRegistrationId(mId);
			}
		}
		else if(mUrl.contains("trigger_send_notify_to_device_by_id")){
			String mId = (String)params[1];
			if (mId != null) {
				return triggerSendNotify(mId);
			}
		}
		// Also reached when no known path occurs in params[0].
		return null;
	}

	@Override
	protected void onPostExecute(String result) {

	}

	private String triggerSendNotify(String id) {

		// 結果格納用
		String mResult = null;

		try {
			// URL
			mResult = postHttpURLConnection(URL + domain + "/gcm/trigger_send_notify_to_device_by_id", POST_PARAM_ID + "=" + CommonFunction.URLEncode(id, "UTF-8"));
		} catch (Exception e) {
			// エラー時はダミーのデータを返す
			e.printStackTrace();
			// A failure is reported with the same string a real 400 response would produce.
			mResult = "400";
		}

		return mResult;

	}

	/**
	 * デバイスの登録
	 *
	 * @param id
	 *            端末情報
	 * @param email
	 *            ID
	 * @param lang
	 *            言語
	 */
	public String storeRegistrationId(String id, String email, String lang) {

		// 結果格納用
		String mResult = null;

		try {
			// URL
			String mURL = URL + domain + "/gcm/register_device?use_firebase=true";

			// Push通知
			String	mail = "";
			String	event = "";
			String	workflow = "";

			// Push通知
			mail = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[0], "");

			// An unset preference sends True, so email and event notifications default to on;
			// workflow below keeps an empty value instead.
			if ("".equals(mail)) {
				mail = "True";
			}

			// イベント
			event = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[1], "");

			if ("".equals(event)) {
				event = "True";
			}

			// ワークフロー
			workflow = pref.getString(context.getResources().getStringArray(R.array.preference_push_onoff)[2], "");

			// Each value is URL-encoded and the pairs are joined with &, for example
			// register_id=<id>&hl=<lang>&register_email=<email>&tz=<zone id>, followed by the
			// notification flags.
			String str = POST_PARAM_ID + "=" + CommonFunction.URLEncode(id, "UTF-8");
			str += "&" + POST_PARAM_LANG + "=" + CommonFunction.URLEncode(lang, "UTF-8");
			str += "&" + POST_PARAM_EMAIL + "=" + CommonFunction.URLEncode(email, "UTF-8");
			str += "&" + POST_PARAM_TIME_ZONE + "=" + CommonFunction.URLEncode(TimeZone.getDefault().getID(), "UTF-8");

			// Push通知
			str += "&" + POST_PARAM_MAIL + "=" + CommonFunction.URLEncode(mail, "UTF-8");
			str += "&" + POST_PARAM_EVENT + "=" + CommonFunction.URLEncode(event, "UTF-8");
			str += "&" + POST_PARAM_WORKFLOW + "=" + CommonFunction.URLEncode(workflow, "UTF-8");
			// notification_mode and use_firebase are fixed values; use_firebase is also already in
			// the query string of mURL.
			str += "&" + POST_PARAM_NOTIFICATION_MODE + "=" + CommonFunction.URLEncode("newest", "UTF-8");
			str += "&" + POST_PARAM_FIREBASE + "=" + CommonFunction.URLEncode("true", "UTF-8");

			// URL
			mResult = postHttpURLConnection(mURL, str);
		} catch (Exception e) {
			// エラー時はダミーのデータを返す
			e.printStackTrace();
			mResult = "400";
		}

		return mResult;
	}

	/**
	 * デバイスの削除
	 *
	 * @param id
	 *            端末情報
	 */
	public String removeRegistrationId(String id) {

		// 結果格納用
		String mResult = null;

		try {
			// URL
			mResult = postHttpURLConnection(URL + domain + "/gcm/unregister_by_id", POST_PARAM_ID + "=" + CommonFunction.URLEncode(id, "UTF-8"));
		} catch (Exception e) {
			// エラー時はダミーのデータを返す
			Log.w("", "result:" + e);
			e.printStackTrace();
			mResult = "400";
		}

		return mResult;
	}

	/**
	 * デバイスの取得
	 *
	 * @param id
	 *            端末情報
	 */
	public String viewRegistrationId(String id) {

		// 結果格納用
		String mResult = null;

		try {
			// URL
			mResult = postHttpURLConnection(URL + domain + "/gcm/get_device_by_id", POST_PARAM_ID + "=" + CommonFunction.URLEncode(id, "UTF-8"));
		} catch (Exception e) {
			// エラー時はダミーのデータを返す
			e.printStackTrace();
			mResult = "400";
		}

		return mResult;
	}

	/**
	 * Returns the status code as text, for example "200", and never reads the response body.
	 * IOException is left to the caller, and each caller in this class turns it into "400".
	 */
	public String postHttpURLConnection(String urlValue, String str) throws IOException{

		// proxy設定
		if ((!"".equals(proxy.getHost())) && (!"".equals(proxy.getUser()))) {
			// Installed process-wide through Authenticator.setDefault, and only when both the
			// proxy host and the user are non-empty; a host without a user sets no credentials
			// here.
			Authenticator proxyServerAuth = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {

					return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
				}
			};
			Authenticator.setDefault(proxyServerAuth);
		}

		// SSL通信無視
		SSLContext mSSLCon = setSSLContext();

		// URL設定
		URL url = new URL(urlValue);
		// setSSLContext has already run, so the hostname verifier it installs as the default is in
		// place when this connection is created; a non-HTTPS URL makes this cast throw
		// ClassCastException.
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		urlConnection.setUseCaches(false);
		urlConnection.setReadTimeout(40000);
		urlConnection.setRequestMethod("POST");
		urlConnection.setDoInput(true);
		urlConnection.setDoOutput(true);

		// Counts the characters of the body, which matches its byte count only while the body is
		// plain ASCII.
		urlConnection.setRequestProperty("Content-Length", Integer
				.toString(str.length()));

		// If setSSLContext returned null after a failure, this call throws NullPointerException,
		// which the callers turn into "400".
		urlConnection.setSSLSocketFactory(mSSLCon.getSocketFactory());

		// 送信
		OutputStream outputStream = urlConnection.getOutputStream();
		PrintWriter writer = new PrintWriter(outputStream);
		writer.print(str);
		// Closing the writer flushes the body; getResponseCode then sends the request and waits,
		// up to the 40-second read timeout set above.
		writer.close();

		// レスポンス
		int statusCode = urlConnection.getResponseCode();

		return statusCode + "";
	}

	/**
	 * Must be called before execute, since every request URL is built from this value.
	 */
	public void setDomain(String d){
		domain=d;
	}
	/** SSL 無視設定 **/
	@SuppressLint("TrulyRandom")
	public SSLContext setSSLContext(){

		// Stays null when any of the caught exceptions occurs, and null is then returned.
		SSLContext sc = null;

		try {
			TrustManager[] trustAllCerts = new TrustManager[1];
			// Decisions on the server certificate come from SSOX509TrustManager, created here with
			// null.
			trustAllCerts[0] = new SSOX509TrustManager(null);
			sc = SSLContext.getInstance("SSL");

			sc.init(null, trustAllCerts, new SecureRandom());
			// Replaces the default verifier for every HttpsURLConnection created afterwards in the
			// process, not only for this client's connections.
			HttpsURLConnection.setDefaultHostnameVerifier(
					new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							Log.d("", "hostname:" + hostname);
							// ホスト名がいずれかの文字列を含み、証明書がそのホスト名のものであれば許可
							String[] allowURL = { "vendor", "google", "blogspot","ggpht","doubleclickusercontent","unfiltered.news" , "." };
							// Because "." is in the list, any hostname containing a dot reaches
							// the platform check; a hostname matching no entry is rejected at
							// once.
							for (int i = 0; i < allowURL.length; i++) {
								if (hostname.indexOf(allowURL[i]) != -1) {
									// PLATFORM_VERIFIER was captured when the class loaded, before
									// this verifier became the default, so delegating to it does
									// not loop back here.
									return PLATFORM_VERIFIER.verify(hostname, session);
								}
							}

							return false;
						}
					});

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return sc;
	}


}
