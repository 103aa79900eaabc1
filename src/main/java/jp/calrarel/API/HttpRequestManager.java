/*
 * Sends HTTP POST and GET requests through HttpURLConnection and reduces each outcome to a
 * two-element String array: a result code first, then a body or message. Both request methods
 * follow the same path. They may build an SSLContext through setSSLContext, register a
 * process-wide proxy Authenticator, configure and send the request, then read the reply line by
 * line. Certificate-related IOExceptions map to code "1565" with the host name, and other
 * IOExceptions map to "9". The Authenticator set here is global to the JVM, so it stays in effect
 * for later connections made anywhere in the process.
 */
package jp.calrarel.API;

import android.os.Build;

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
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.calrarel.SSO.CommonFunction;

/**
 * API実行クラス<br />
 * APIの実行に用いるHTTPリクエスト発行クラス
 */
public class HttpRequestManager {

	/**
	 * 改行コード
	 */
	private static final String EOL = "\r\n";

	/**
	 * システムでサポートされているAPIのレベル
	 */
	private static int API = Build.VERSION.SDK_INT;

	/***********************************************************************
	 * HTTPPOSTリクエスト発行<br />
	 * リクエスト先:URL<br />
	 * 送信パラメータ：Map<String, String> params
	 ***********************************************************************/
	public static String[] httpPostRequest(final String URL, final Map<String, String> params,
			final String sUserAgent, final ProxyInformation proxy,
			boolean continueOnSslError)
			throws MalformedURLException {
		// returnData[0] is "0" on HTTP 200, the status code for other statuses, "1565" for the
		// certificate messages below, or "9" for other I/O errors. returnData[1] carries the body,
		// an error text or the host.
		String[] returnData = new String[2];
		HttpURLConnection con = null;
		BufferedReader reader = null;
		URL url = null;
		SSLContext sslCtx = null;

		// When the flag is true the URL must be https, because the connection is later cast to
		// HttpsURLConnection to install this context's socket factory.
		if (continueOnSslError) {
			sslCtx = setSSLContext(continueOnSslError, returnData);
		}

		try {

			// Credentials are registered only when a proxy object exists and both its host and
			// user are non-empty. Because the Authenticator is global, it answers any later
			// authentication challenge in the process with these credentials.
			if ((proxy != null) && !"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
					}
				});
			}

			// インスタンス生成
			url = new URL(URL);
			con = (HttpURLConnection) url.openConnection();

			// HTTPヘッダ/ボディ構築
			con.setUseCaches(false);
			// The read timeout is 40 seconds. No connect timeout is set here, so connection setup
			// uses the platform default.
			con.setReadTimeout(40000);
			con.setRequestMethod("POST");
			con.setRequestProperty("User-Agent", sUserAgent);

			// パラメータセット
			String strBodyParam = "";
			String strValue = "";

			// Joins key=value pairs with '&', URL-encoding only the values as UTF-8 and skipping
			// entries whose value is null. Keys are sent as given. Example: {a:"1", b:null, c:"2"}
			// builds "&a=1&c=2" (order follows the map's iteration), and the leading '&' is
			// stripped next.
			for (Map.Entry<String, String> me : params.entrySet()) {
				strValue = me.getValue();
				if (strValue != null) {
					strValue = CommonFunction.URLEncode(strValue, "UTF-8");
					strBodyParam += "&" + me.getKey() + "=" + strValue;
				}
			}
			// Only the leading separator is removed. An empty map, or one whose values are all
			// null, gives an empty body and Content-Length 0.
			strBodyParam = strBodyParam.replaceFirst("^&", "");
			con.setDoInput(true);
			con.setDoOutput(true);
			// Content-Length is the string's character count, so it matches the bytes written only
			// while the body consists of single-byte characters.
			con.setRequestProperty("Content-Length", Integer.toString(strBodyParam.length()));
			if (continueOnSslError) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslCtx.getSocketFactory());
			}
			// パラメータ送信
			PrintWriter writer = new PrintWriter(con.getOutputStream());
			// Closing the writer flushes the body; getResponseCode below then reads the server's
			// reply.
			writer.print(strBodyParam);
			writer.close();
			// リクエスト発行
			int iStatus = con.getResponseCode();
			// ステータスコードチェック
			if (iStatus != HttpURLConnection.HTTP_OK) {
				// HTTPエラーの場合
				if (0 == iStatus) {
					// getResponseCode returns -1 when no valid status line is read, and a 0 is
					// folded into -1 so callers see one code for that case.
					iStatus = -1;
				}
				// For non-200 statuses the body is not read; for example, a 404 gives {"404",
				// "HTTP_STATUS_ERROR:404"}.
				returnData[0] = "" + iStatus;
				returnData[1] = "HTTP_STATUS_ERROR:" + iStatus;
			} else {
				StringBuilder sb = new StringBuilder();

				// The reader uses the platform default charset. Every line, the last included,
				// gets CRLF appended, so a body "a\nb" comes back as "a\r\nb\r\n".
				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream()));

				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(String.format("%s%s", line, EOL));
				}

				returnData[0] = "0";
				returnData[1] = sb.toString();
			}

		} catch (IOException e) {
			// IOException発生時処理
			Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
			// String.valueOf turns a null message into "null", so the matcher never receives null.
			Matcher m = p.matcher(String.valueOf(e.getMessage()));

			// Certificate failures are recognized only by these two message texts; any other
			// SSL-related IOException takes the "9" branch.
			if ("No peer certificate".equals(e.getMessage()) || m.find()) {

				String domain = URL;
				try {
					// MalformedURLException is an IOException, so a bad URL also lands in this
					// catch. If re-parsing fails, url stays null and the raw URL string is
					// returned in place of a host.
					url = new URL(URL);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				if (url != null) {
					domain = url.getHost();
				}

				// 証明書不正エラー
				returnData[0] = "1565";
				returnData[1] = domain;
			} else {
				returnData[0] = "9";
				returnData[1] = "HTTP_CATCH:" + e.getMessage();
			}

		} finally {
			// finally処理
			try {
				// Runs on success and failure alike, releasing the reader before disconnecting the
				// connection.
				if (null != reader) {
					reader.close();
				}
				if (null != con) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return returnData;
	}

	/***********************************************************************
	 * HTTPGETリクエスト発行<br />
	 * リクエスト先:URL<br />
	 ***********************************************************************/
	public static String[] httpGetRequest(final String URL, final String sUserAgent, final ProxyInformation proxy,
			boolean continueOnSslError)
			throws MalformedURLException {
		// Same result contract as httpPostRequest: "0" plus body on 200, the status code plus an
		// error text, "1565" plus host, or "9" plus the exception message.
		String[] returnData = new String[2];
		HttpURLConnection con = null;
		BufferedReader reader = null;
		URL url = null;
		SSLContext sslCtx = null;

		if (continueOnSslError) {
			sslCtx = setSSLContext(continueOnSslError, returnData);
		}

		try {

			if ((proxy != null) && !"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
					}
				});
			}

			// インスタンス生成
			url = new URL(URL);
			con = (HttpURLConnection) url.openConnection();

			// HTTPヘッダ/ボディ構築
			con.setUseCaches(false);
			con.setReadTimeout(40000);
			con.setRequestMethod("GET");
			con.setRequestProperty("User-Agent", sUserAgent);

			con.setDoInput(true);
			con.setDoOutput(false);
			if (continueOnSslError) {
				((HttpsURLConnection) con).setSSLSocketFactory(sslCtx.getSocketFactory());
			}
			// リクエスト発行
			con.connect();
			// getResponseCode waits until the status line arrives or the 40-second read timeout
			// expires.
			int iStatus = con.getResponseCode();
			// ステータスコードチェック
			if (iStatus != HttpURLConnection.HTTP_OK) {
				// HTTPエラーの場合
				if (0 == iStatus) {
					iStatus = -1;
				}
				returnData[0] = "" + iStatus;
				returnData[1] = "HTTP_STATUS_ERROR:" + iStatus;
			} else {
				StringBuilder sb = new StringBuilder();

				reader = new BufferedReader(new InputStreamReader(
						con.getInputStream()));

				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(String.format("%s%s", line, EOL));
				}

				returnData[0] = "0";
				returnData[1] = sb.toString();
			}

		} catch (IOException e) {
			// IOException発生時処理
			Pattern p = Pattern.compile(".*Trust anchor for certification path not found.");
			Matcher m = p.matcher(String.valueOf(e.getMessage()));

			if ("No peer certificate".equals(e.getMessage()) || m.find()) {

				String domain = URL;
				try {
					url = new URL(URL);
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				if (url != null) {
					domain = url.getHost();
				}

				// 証明書不正エラー
				returnData[0] = "1565";
				returnData[1] = domain;
			} else {
				returnData[0] = "9";
				returnData[1] = "HTTP_CATCH:" + e.getMessage();
			}

		} finally {
			// finally処理
			try {
				if (null != reader) {
					reader.close();
				}
				if (null != con) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return returnData;
	}

	/**
	 * Builds an SSLContext whose only trust manager is an SSOX509TrustManager created with a null
	 * argument. Neither parameter is read, and status is not written. Each checked exception is
	 * printed and the current sslCtx is returned, which is null if getInstance failed.
	 */
	public static SSLContext setSSLContext(boolean continueOnSslError, String[] status) {
		SSLContext sslCtx = null;
		try {
			// The KeyStoreException handled below can only come from this constructor, since
			// getInstance and init do not declare it.
			TrustManager[] trust = new TrustManager[] { new SSOX509TrustManager(null) };

			sslCtx = SSLContext.getInstance("SSL");
			sslCtx.init(null, trust, new SecureRandom());

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
		return sslCtx;

	}

}
