/*
 * Handles client certificate issuance tied to a state token. setUid builds the state and check key
 * and fixes the domain URLs. getClientCertificateUrl returns the issuing URL with these values as
 * query parameters. ApiRequest polls the status endpoint with the same state, signing it again
 * with a fresh server time, and parses the reply into the certificate fields that the getters
 * read. Slot 0 of the result is "0" for success, "2" while the server reports PROCESSING, "1" for
 * other replies and "9" on exceptions; transport codes pass through unchanged.
 */
package jp.calrarel.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

/*
 *
 * クライアント証明書の申込みクラス
 *
 */

public class ClientCertificateApplyManager {
	
	// クラス内部の変数

	private Context context;					// 呼び出し元のコンテキスト
	private String sRootUrl;					// ルートURL
	private String client_url;					// URL
	private ProxyInformation proxy;				// プロキシ情報
	private String sUserAgent;					// ユーザーエージェント

	// json取得結果
	String ReturnCode;
	String Message;
	String Status;
	String AuthCode;
	String CommonName;
	String Subject;
	String SubjectKey;
	String Thumbprint;
	
	String state;
	String appid;
	
	String status_check_url = "";
	String sMD5Key = "";
	String target_type = "";
	String ck = "";
	String app_version = "";

	
	/*
	 * 
	 * コンストラクタ
	 * 
	 */
	public ClientCertificateApplyManager(Context cntx, int type, ProxyInformation pxInfo) {

		// Type 1 to 3 swaps in another server root, and other values keep root_url. The state
		// starts as the configured state_id and is extended in setUid.
		context	= cntx;
		proxy	= pxInfo;

		sMD5Key = context.getString(R.string.md5_key);
		sRootUrl = context.getString(R.string.root_url);

		if(type == 1) {
			sRootUrl	= context.getString(R.string.free_url
			);
		} else if(type == 2) {
			sRootUrl	= context.getString(R.string.KDDI_url);
		} else if(type == 3) {
			sRootUrl	= context.getString(R.string.education_url);
		}

		client_url = context.getString(R.string.certauth_with_state_url);
		status_check_url = context.getString(R.string.check_certauth_status_url);
		appid = context.getString(R.string.application_id);
		state = context.getString(R.string.state_id);
		ck = "";
		target_type = "android";
		app_version = CommonFunction.getVersionCode(context);

		ReturnCode = "";
		Message = "";
		Status = "";
		AuthCode = "";
		CommonName = "";
		Subject = "";
		SubjectKey = "";
		Thumbprint = "";
	}

	/*
	 * 
	 * アカウントを設定
	 * 
	 */
	public void setUid(String strUid, String strDomain, String sUserAgent) {

		// The state grows by the server time in mode 1 plus a random UUID, so each call yields a
		// new token. ck is then MD5 of state + server time in mode 0 + md5_key. A second call
		// extends the state again and puts the root in front of the URLs a second time.
		try {
			this.sUserAgent = sUserAgent;
			// GMT時刻を取得し
			String MD5String = CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 1);
			String uuId	= UUID.randomUUID().toString();
			state += MD5String + uuId;
			MD5String = CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 0);

			// パラメータ付きのデータをMD5ハッシュで取得
			MD5String = state + MD5String;
			MD5String = MD5.digestMd5(MD5String + sMD5Key);
			ck = MD5String;

			// A missing domain becomes the text after the first "@", or the whole uid if there is
			// none.
			if("".equals(strDomain) || strDomain == null) {
				strDomain = strUid.substring(strUid.indexOf("@") + 1);
			}
			client_url =  sRootUrl + client_url.replaceAll("@DOMAIN@", strDomain);
			status_check_url =  sRootUrl + status_check_url.replaceAll("@DOMAIN@", strDomain);
		} catch (Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	public String getClientCertificateUrl() {

		// Values are joined as they are: appid "A", state "S" and ck "C" give client_url +
		// "?appid=A&state=S&ck=C".
		String postData = "?appid=" + appid;
		postData += "&state=" + state;
		postData += "&ck=" + ck;

		Log.d("", "postData:" + postData);
		Log.d("", "client_url:" + client_url);

		return client_url + postData;
	}

	/*
	 * 
	 * APIへリクエストを投げる
	 * クライアント証明書の発行状況を確認する
	 * 
	 */
	public String[] ApiRequest() {

		// 戻り値
		String[] strReturn = {"", ""};

		try {

			// GMT時刻を取得し
			String MD5String = CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 0);

			// パラメータ付きのデータをMD5ハッシュで取得
			MD5String = state + MD5String;
			MD5String = MD5.digestMd5(MD5String + sMD5Key);
			ck = MD5String;

			// パラメータ指定
			Map<String, String> params = new HashMap<>();
			params.put("appid",	appid);
			params.put("state",	state);
			params.put("ck",	ck);
			params.put("target_type", target_type);
			params.put("app_version", app_version);

			// Without a stored agent the application object supplies one, which needs the
			// Application to be a FavoriteLoadURL. Otherwise the cast throws and the result is
			// "9".
			if (sUserAgent == null) {
				sUserAgent = ((FavoriteLoadURL) context.getApplicationContext()).getUserAgent();
			}

			if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
				sUserAgent += "/" + CommonFunction.getVersionCode(context);
			}

			// SSLエラーでも継続するのか判定する
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String[] strProxys = context.getResources().getStringArray(R.array.preference_ary_proxy);
			boolean continueOnSslError =	"1".equals(sp.getString(strProxys[2], ""));

			strReturn = HttpRequestManager.httpPostRequest(status_check_url, params, sUserAgent, proxy, continueOnSslError);

			Log.d("", "strResult[0]:" + strReturn[0]);
			Log.d("", "strResult[1]:" + strReturn[1]);

			// 戻り値チェック
			if(strReturn[0] != "0"){
				// すでに定義済みのエラーを戻す
				return strReturn;
			}

			JsonParser(strReturn[1]);

			// Success needs both code "0" and status SUCCESS. PROCESSING maps to "2", which keeps
			// a pending certificate apart from a failure.
			if(ReturnCode.equals("0") && Status.equals("SUCCESS")) {
				strReturn[0] = "0";
			} else {
                Log.d("", "Status:" + Status);
				if("PROCESSING".equals(Status)) {
					strReturn[0] = "2";
				} else {
					strReturn[0] = "1";
				}
			}

		} catch (Exception ex) {
			Log.d("", "ex.getMessage():" + ex.getMessage());
			CommonFunction.GenerateLog(ex.getMessage());
			strReturn[0] = "9";
			strReturn[1] = ex.getMessage();
		}
		return strReturn;
	}


	/*
	 * 
	 * Jsonを分解する関数
	 * 
	 */
	private void JsonParser(String result) {
		// getString throws on a missing key. The fields are set in order up to the first absent
		// key, and the rest keep their earlier values; the exception is only printed.
		JSONObject json;
		try {
			json = new JSONObject(result);

			// トークン取得
			ReturnCode = json.getString("code");				// 戻りコード
			Message = json.getString("msg");					// エラーメッセージなど
			Status = json.getString("status");
			AuthCode = json.getString("auth_code");			// 認証コード
			CommonName = json.getString("cn");				// コモンネーム
			Subject = json.getString("subject");				// サブジェクト
			SubjectKey = json.getString("subject_key");		// サブジェクトキー
			Thumbprint = json.getString("thumbprint");		// サムプリント

		} catch (JSONException e1) {
			e1.printStackTrace();
		}          
	}

	public String getStatus() {
		return Status;
	}

	public String getAuthCode() {
		return AuthCode;
	}

	public String getCommonName() {
		return CommonName;
	}

	public String getSubject() {
		return Subject;
	}

	public String getSubjectKey() {
		return SubjectKey;
	}

	public String getThumbprint() {
		return Thumbprint;
	}

	/*
	 * 
	 * エラーメッセージを取得するメソッド
	 * 
	 */
	public String getErrorMessage(){
		// The message is built from the auth code and the return code, not from the server's msg.
		return CommonFunction.getErrorCode(AuthCode, ReturnCode, 2, context);
	}
	
}
