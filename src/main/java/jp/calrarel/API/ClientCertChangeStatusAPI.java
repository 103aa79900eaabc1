/*
 * Sends a request to change a client certificate's status and reads the server's JSON answer. The
 * constructor chooses the root URL from the type and loads the URL template. setUid then derives
 * the domain and the API URL, and setUniqueID and setUserAgent must also run before ApiRequest.
 * ApiRequest fetches the server GMT time, hashes it into a check key, posts the form asking for
 * JSON output, and stores the reply's code and message, which set the returned status and feed
 * getErrorMessage.
 */
package jp.calrarel.API;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * クライアント証明書ステータス変更
 *
 */
public class ClientCertChangeStatusAPI {

	// 変数
	String sApiUrl;

	String apiUrl;

	String sMD5Key;

	String sUid;
	String sDomain;
	String sUniqueID;
	String sStatus;
	String sApplicationId;
	String sLatitude;
	String sLongitude;

	String sRootUrl;

	String app_version;

	Context context;

	// レスポンス
	String returnCode;
	/**
	 * Code and message from the JSON reply; they keep their earlier values when a reply cannot be
	 * parsed.
	 */
	String returnMsg;

	String sUserAgent;


	/**
	 * constructor
	 */
	public ClientCertChangeStatusAPI(int type , Context context){

		this.context = context;

		// 変数の設定
		this.sMD5Key = context.getString(R.string.md5_key);
		this.sRootUrl = context.getString(R.string.root_url);

		// Type 1, 2 or 3 selects another root URL resource; other values keep root_url.
		if(type == 1){
			this.sRootUrl = context.getString(R.string.free_url);
		}
		else if(type == 2){
			this.sRootUrl = context.getString(R.string.KDDI_url);
		}
		else if(type == 3){
			this.sRootUrl = context.getString(R.string.education_url);
		}

		this.apiUrl = context.getString(R.string.changestatus_clientcert_api_url);

		this.sStatus = "";
		this.sApplicationId = context.getString(R.string.application_id);
		this.sLatitude = "";
		this.sLongitude = "";
		this.sDomain = "";

		this.app_version = CommonFunction.getVersionCode(context);

	}


	// #####################
	// ### メンバセッター ###
	// #####################


	/**
	 * ＵＩＤセット
	 */
	public void setUid(String sUid , String sDomain, String sTmpUserAgent){

		try{

			// ＵＩＤ
			this.sUid = sUid;

			// ドメイン
			if("".equals(sDomain) || sDomain == null){
				this.sDomain = sUid.substring(sUid.indexOf("@") + 1);
			}
			else{
				this.sDomain = sDomain;
			}

			this.sApiUrl = this.sRootUrl + apiUrl.replaceAll("@DOMAIN@", this.sDomain);

		}
		catch(Exception e){

			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * ユニークＩＤセット
	 */
	public void setUniqueID(String uniqueid){

		this.sUniqueID = uniqueid;
	}

	/**
	 * ステータス
	 */
	public void setStatus(String Status){

		this.sStatus = Status;
	}

	/**
	 * 緯度セット
	 */
	public void setLatitude(String sLatitude){

		// 緯度
		this.sLatitude = sLatitude;
	}

	/**
	 * 経度セット
	 */
	public void setLongitude(String sLongitude){

		// 経度
		this.sLongitude = sLongitude;
	}

	/**
	 * ユーザエージェントセット
	 */
	public void setUserAgent(String sUserAgent){

		this.sUserAgent = sUserAgent;
	}

	// #######################
	// ### パブリックメソッド ###
	// #######################

	public String[] ApiRequest(ProxyInformation proxy){

		// [0] is "0" when the code is "0", "1" when the server answered with another code and "9"
		// on an exception; other HTTP-layer statuses pass through with the raw body in [1].
		String[] strReturn = new String[2];
		try{

			Log.d("","ApiRequest:1");

			// 現在時刻取得
			String sGmtDateTime = CommonFunction.getGMTDateTime(context, this.sRootUrl, this.sUserAgent, 0);

			// チェックキーの作成
			String sCheckKey = MD5.digestMd5(this.sUniqueID + sGmtDateTime + sMD5Key);

			// リクエスト用パラメータの作成
			Map<String, String> params = new HashMap<String, String>();
			// ck is the MD5 digest of unique id + GMT time fetched from the root URL + MD5 key. It
			// is computed fresh on each call, so setUniqueID must come first.
			params.put("ck", sCheckKey);
			params.put("uid", sUid);
			params.put("unique_id", sUniqueID);
			params.put("status", sStatus);
			params.put("appid", sApplicationId);
			params.put("latitude", sLatitude);
			params.put("longitude", sLongitude);
			params.put("output_format", "JSON");
			params.put("app_version", app_version);

			// sUserAgent has no null fallback here, so setUserAgent must be called first, or the
			// exception path returns "9".
			if(! this.sUserAgent.contains("/CalrarelSecurityBrowser/")){
				this.sUserAgent = this.sUserAgent + "/" + CommonFunction.getVersionCode(this.context);
			}

			Log.d("","ApiRequest:sUserAgent:" + sUserAgent);

			String sslContinueFlag = PreferenceManager.getDefaultSharedPreferences(context).
					getString(context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
			boolean continueOnSslError = "1".equals(sslContinueFlag);

			strReturn = HttpRequestManager.httpPostRequest(this.sApiUrl, params, this.sUserAgent , proxy, continueOnSslError);

			Log.d("","ApiRequest:strReturn:" + strReturn[0]);
			Log.d("","ApiRequest:strReturn:" + strReturn[1]);

			if("0".equals(strReturn[0])){

				this.ParseApiResponse(strReturn[1]);

				// If the reply was not JSON, returnCode keeps its earlier value. On a fresh
				// instance it is null, this comparison throws, and the result becomes "9".
				if(returnCode.equals("0")){

					// 正常時
					strReturn[0] = "0";
				}
				else{
					// 失敗時(APIとしては正常に判定を返却してる)
					strReturn[0] = "1";
				}
			}
		}
		catch(Exception e){

			CommonFunction.GenerateLog(e.getMessage());

			// 例外発生時
			strReturn[0] = "9";
			strReturn[1] = e.getMessage();
		}

		return strReturn;
	}

	// #######################
	// ### プライベートメソッド ###
	// #######################


	/**
	 * クライアント証明書ステータス変更API実行レスポンス解析
	 *
	 * @param sApiResponse
	 */
	private void ParseApiResponse(String sApiResponse){

		// Reads the "code" and "msg" members through CommonFunction.JsonParserToString; a parse
		// failure is logged and leaves both fields unchanged.
		JSONObject json = null;
		try{
			json = new JSONObject(sApiResponse);
		}
		catch(JSONException e){
			Log.d("","JsonParser:e:" + e.getMessage());
			return;
		}
		Log.d("","result:" + sApiResponse);

		this.returnCode = CommonFunction.JsonParserToString(json, "code");

		this.returnMsg = CommonFunction.JsonParserToString(json, "msg");
	}

	// エラーメッセージ取得
	public String getErrorMessage(){

		// Returns the server's msg text from the last parsed reply, or null if none was parsed.
		return returnMsg;
	}

}
