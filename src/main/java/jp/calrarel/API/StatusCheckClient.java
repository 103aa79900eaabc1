/*
 * Posts a URL-encoded status-check form on a background thread and keeps the outcome in fields.
 * The constructor loads proxy settings from Proxydb. doInBackground builds the form from its
 * String arguments, reads the SSL preference and calls postHttpURLConnection. That method returns
 * the HTTP code, which is stored in status, and fills returnData with the body on HTTP 200. Two
 * certificate-related IOException messages are turned into status "1565" with the server host in
 * returnData. Because doInBackground returns null, callers read getstatus and getreturnData, which
 * hold results only once the background work has finished.
 */
package jp.calrarel.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;

public class StatusCheckClient extends AsyncTask<Object, Void, String> {
	Context context; // activity
	String returnData; // データ
	String status; // 状態
	private ProxyInformation proxy; // プロキシ情報
	private final static String EOL = "\r\n";
	private final Proxydb proxydb;
	private final static int API = Build.VERSION.SDK_INT;

	public StatusCheckClient(Context context) {
		// 初期化
		this.context = context;
		this.returnData = "";
		this.status = "";
		this.proxy = new ProxyInformation();
		// DB
		proxydb = new Proxydb(this.context);
		// Proxy settings are read once here and the database is closed straight away, so later
		// changes to the stored proxy do not reach this instance.
		proxy = this.proxydb.selectAll(); // 現在の設定を取得する
		this.proxydb.close();
	}

	@Override
	protected String doInBackground(Object... arguments) {
		// arguments must hold at least six Strings: the URL at index 0 and the form values at
		// indexes 1 to 5, in the order they are appended below.
		String url = (String) arguments[0];

		// SSLエラー継続有無取得
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this.context);
		String[] ary_proxy_key = this.context.getResources().getStringArray(
				R.array.preference_ary_proxy);
		// The third key in preference_ary_proxy names the flag; only the exact string "1" enables
		// continuing on SSL errors, and a missing value defaults to "" and leaves it off.
		String sslContinueFlag = sharedPreferences.getString(ary_proxy_key[2], "");
		boolean continueOnSslError = "1".equals(sslContinueFlag);

		String param = null;
		try {
			param = "access_apply_key="
					+ CommonFunction.URLEncode((String) arguments[1], "UTF-8");
			param = param + "&" + "ck="
					+ CommonFunction.URLEncode((String) arguments[2], "UTF-8");
			param = param + "&" + "appid="
					+ CommonFunction.URLEncode((String) arguments[3], "UTF-8");
			param = param
					+ "&"
					+ "app_version="
					+ CommonFunction.URLEncode((String) arguments[4], "UTF-8");
			param = param + "&" + "clientcert_apply_key="
					+ CommonFunction.URLEncode((String) arguments[5], "UTF-8");
			param = param + "&" + "target_type="
					+ CommonFunction.URLEncode("android", "UTF-8");
			// status receives the response code as text, for example "200", or "-1" when the
			// connection reports code 0.
			status = postHttpURLConnection(url, param, continueOnSslError);
		} catch (IOException e) {
			Pattern pattern = Pattern
					.compile(".*Trust anchor for certification path not found.");
			// String.valueOf turns a null message into "null" so the matcher never gets null; find
			// matches the phrase anywhere in the message.
			Matcher matcher = pattern.matcher(String.valueOf(e.getMessage()));
			if ("No peer certificate".equals(e.getMessage()) || matcher.find()) {
				URL tmpUrl = null;
				try {
					tmpUrl = new URL(url);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				String ssohost;
				if (tmpUrl != null) {
					ssohost = tmpUrl.getHost();
				} else {
					ssohost = url;
				}
				this.status = "1565";
				this.returnData = ssohost;
			}
			e.printStackTrace();
		}

		return null;
	}

	public String postHttpURLConnection(String url, String param,
			boolean continueOnSslError) throws IOException {
		HttpURLConnection connect;
		String proxyHost = proxy.getHost();
		// Authenticator.setDefault replaces the process-wide default, so these credentials answer
		// every later authentication request, not only this connection's; it is installed only
		// when both host and user are non-empty.
		if (!"".equals(proxyHost) && !"".equals(proxy.getUser())) {
			Authenticator.setDefault(new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(
							proxy.getUser(), proxy.getPass().toCharArray());
				}
			});
		}

		SSLContext ctx = null;
		if (continueOnSslError)
			ctx = setSSLContext(continueOnSslError);

		URL connectURL = new URL(url);
		connect = (HttpURLConnection) connectURL.openConnection();
		connect.setUseCaches(false); // キャッシュを無効化
		connect.setReadTimeout(40000); // 40秒

		connect.setRequestMethod("POST");
		connect.setDoInput(true);
		connect.setDoOutput(true);
		connect.setRequestProperty("Content-Length",
				Integer.toString(param.length()));

		// The cast requires an https URL whenever the flag is set.
		if (continueOnSslError)
			((HttpsURLConnection) connect).setSSLSocketFactory(ctx.getSocketFactory());

		PrintWriter out = new PrintWriter(connect.getOutputStream());
		out.print(param);
		out.close();

		int code = connect.getResponseCode();
		if (code == 0)
			code = -1;
		String responseCode = "" + code;

		if (code == HttpURLConnection.HTTP_OK) {
			StringBuilder responseText = new StringBuilder();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connect.getInputStream()));
			String line;
			// Every line, the last included, gets a CRLF appended, so a body "a\nb" becomes
			// "a\r\nb\r\n"; non-200 responses leave returnData unchanged.
			while ((line = in.readLine()) != null) {
				responseText.append(String.format("%s%s", line, EOL));
			}
			returnData = responseText.toString();
		}

		return responseCode;
	}

	public String getreturnData() {
		return returnData;
	}

	public String getstatus() {
		return status;
	}

	/**
	 * Builds an "SSL" context around SSOX509TrustManager; any of the three caught exceptions is
	 * printed and null is returned.
	 */
	public SSLContext setSSLContext(boolean enable) {
		SSLContext ctx = null;

		try {
			TrustManager[] trustAllCerts = new TrustManager[] { new SSOX509TrustManager(
					null) };
			ctx = SSLContext.getInstance("SSL");
			ctx.init(null, trustAllCerts, new SecureRandom());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return ctx;
	}
}
