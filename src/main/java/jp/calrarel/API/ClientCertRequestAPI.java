/*
 * Requests a client certificate for one account by posting a signed form to the server and keeping
 * the apply key and approval status that come back. The constructor picks the server root and
 * reads the device identifiers. setUid then builds the check key, the domain-specific URL and the
 * device JSON, and setUserAgent must supply the agent before ApiRequest runs. ApiRequest sends the
 * form and parses the JSON reply into result fields. It copies them into the fields the getters
 * read only when the server code is "0".
 */
package jp.calrarel.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientCertRequestAPI {

	Context context;
	String sUid;				// UID
	String sDeviceMacAddress;	// デバイスのマックアドレス
	String sUUID;				// このアプリのUUID
	String sApplyComment;		// 申込み用コメント
	String sClientCertApplyKey;			// クライアント証明書の申込みキー
	String sClientCertApprovalStatus;	// クライアント証明書承認ステータス

	String sRootUrl;
	String sDomain;

	String returnCode;
	String returnMsg;

	String resultClientCertApplyKey;			// クライアント証明書の申込みキー
	String resultClientCertApprovalStatus;	// クライアント証明書承認ステータス
	String resultAuthResult;		// 認証結果
	String sUserAgent;

	String sApiUrl;
	String apiUrl;
	String sMD5Key;
	String sCheckKey;

	// API追加のため
	String sLatitude;	// 緯度
	String sLongitude;	// 経度
	String sApplicationId;	// アプリケーションID
	String device_other_info;
	String app_version;

	/**
	 * intUrl 1, 2 or 3 replaces root_url with another configured server root, and any other value
	 * keeps root_url. Form values the caller never sets go out as empty strings.
	 */
	public ClientCertRequestAPI(int intUrl, Context cntx) {

		context = cntx;
		sMD5Key = context.getString(R.string.md5_key);
		sRootUrl = context.getString(R.string.root_url);

		if (intUrl == 1) {
			sRootUrl = context.getString(R.string.free_url);
		} else if (intUrl == 2) {
			sRootUrl = context.getString(R.string.KDDI_url);
		} else if (intUrl == 3) {
			sRootUrl = context.getString(R.string.education_url);
		}
		apiUrl = context.getString(R.string.request_clientcert_api_url);
		sCheckKey = "";

		sUid = "";
		sApplyComment = "";

		sApplicationId = context.getString(R.string.application_id);
		sLatitude = "";
		sLongitude = "";

		sDomain = "";

		sClientCertApplyKey			= ""; // クライアント証明書の申込みキー
		sClientCertApprovalStatus	= ""; // クライアント証明書承認ステータス

		device_other_info = "";
		// 端末固有の情報を取得
		sDeviceMacAddress = CommonFunction.getMacAddress(context);
		sUUID = CommonFunction.getUUID(context);
		app_version = CommonFunction.getVersionCode(context);
	}

	/**
	 * Must run before ApiRequest, because only this method sets the check key, the request URL and
	 * the device JSON. The sUserAgent parameter hides the field and is used only for the time
	 * lookup, so setUserAgent is still needed. An exception is logged and leaves whatever was set
	 * before it.
	 */
	public void setUid(String strUid, String strDomain, String sUserAgent) {
		try {
			sUid = strUid;

			// GMT時刻を取得し
			sCheckKey = strUid + CommonFunction.getGMTDateTime(context, sRootUrl, sUserAgent, 0);

			// パラメータ付きのデータをMD5ハッシュで取得
			sCheckKey = MD5.digestMd5(sCheckKey + sMD5Key);

			if ("".equals(strDomain) || strDomain == null) {
				sDomain = strUid.substring(strUid.indexOf("@") + 1);
			} else {
				sDomain = strDomain;
			}
			sApiUrl = sRootUrl + apiUrl.replaceAll("@DOMAIN@", sDomain);
			
			device_other_info = setDeviceOtherInfo();

		} catch (Exception ex) {
			CommonFunction.GenerateLog(ex.getMessage());
		}
	}

	/**
	 * Device properties go out as the device_info form value. The Bluetooth name is read through
	 * AccessApplyManager's static content resolver; if the setting is absent, getString returns
	 * null and put leaves that key out.
	 */
	public String setDeviceOtherInfo() throws JSONException {
		
		JSONObject jsDeviceOtherInfo = new JSONObject();
		
		jsDeviceOtherInfo.put("carrier_name",			android.os.Build.BRAND);
		jsDeviceOtherInfo.put("system_version",			android.os.Build.VERSION.RELEASE);
		jsDeviceOtherInfo.put("sdk_version",			android.os.Build.VERSION.SDK_INT);
		jsDeviceOtherInfo.put("platform",				android.os.Build.HARDWARE);
		jsDeviceOtherInfo.put("device_model",			android.os.Build.MODEL);
		jsDeviceOtherInfo.put("device_product",			android.os.Build.PRODUCT);
		jsDeviceOtherInfo.put("device_user_info",		android.os.Build.USER);
		jsDeviceOtherInfo.put("device_build_id",		android.os.Build.ID);
		jsDeviceOtherInfo.put("device_name",			Settings.Secure.getString(AccessApplyManager.contentResolver, "bluetooth_name"));
		
		
		return jsDeviceOtherInfo.toString();
	}
	
	public void setApplyComment(String comment) {
		sApplyComment = comment;
	}

	// API追加のための追加メソッド
	public void setLatitude(String latitude) {
		sLatitude = latitude;
	}
	public void setLongitude(String longitude) {
		sLongitude = longitude;
	}

	public void setUserAgent(String userAgent) {
		sUserAgent = userAgent;
	}
	
	public String getClientCertApplyKey() {
		return sClientCertApplyKey;
	}

	public String getClientCertApprovalStatus() {
		return sClientCertApprovalStatus;
	}
	
	public String[] ApiRequest(ProxyInformation pxInfo) {
		// 戻り値
		String[] strReturn = {"", resultAuthResult};

		try {
			String sDeviceIds = sDeviceMacAddress;
			Log.d("", "ApiRequest:" + "1");

			// Joins the MAC address and the UUID with a comma and skips empty parts: "m" and "u"
			// give "m,u", an empty MAC gives "u", and an empty UUID leaves only the MAC.
			if (!"".equals(sUUID)){

				if(!"".equals(sDeviceIds)) {
					sDeviceIds += ",";
				}
				sDeviceIds += sUUID;
			}

			Map<String, String> params = new HashMap<String, String>();
			params.put("ck",					sCheckKey);
			params.put("uid",					sUid);
			params.put("device_distinguish_ids",	sDeviceIds);
			params.put("appid",					sApplicationId);
			params.put("latitude",				sLatitude);
			params.put("longitude", 			sLongitude);
			params.put("apply_comment", 		sApplyComment);
			params.put("output_format", 		"JSON");
			params.put("os_kind",				"android");
			params.put("app_version",			app_version);
			params.put("device_info",			device_other_info);
			
			// Appends "/" plus the version code unless the agent already carries the browser
			// marker. The suffix is written into the field, so without the marker every call
			// appends it again. A null agent throws here, and the method returns "9".
			if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
				sUserAgent += "/" + CommonFunction.getVersionCode(context);
			}
			Log.d("", "ApiRequest:" + "sUserAgent:" + sUserAgent);


			// The third entry of preference_ary_proxy is the preference key; a stored "1" lets the
			// request continue past SSL errors.
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String[] strProxys = context.getResources().getStringArray(R.array.preference_ary_proxy);
			boolean continueOnSslError =	"1".equals(sp.getString(strProxys[2], ""));

			strReturn = HttpRequestManager.httpPostRequest(sApiUrl, params, sUserAgent, pxInfo, continueOnSslError);

            Log.d("", "ApiRequest:" + "strReturn:" + strReturn[0]);
            Log.d("", "ApiRequest:" + "strReturn:" + strReturn[1]);

            if (strReturn[0] != "0") {
				// すでに定義済みのエラーを戻す
				return strReturn;
			}
			ParseApiResponse(strReturn[1]);

			// Only code "0" publishes the new apply key and status. Any other code gives "1", and
			// getErrorMessage then returns the server's msg.
			if (returnCode.equals("0")) {

				sClientCertApplyKey			= resultClientCertApplyKey;
				sClientCertApprovalStatus	= resultClientCertApprovalStatus;

				strReturn[0] = "0";
			} else {

				strReturn[0] = "1";
			}
		} catch (Exception ex) {

			CommonFunction.GenerateLog(ex.getMessage());

			// Any exception gives code "9", with its message in the second slot.
			strReturn[0] = "9";
			strReturn[1] = ex.getMessage();
		}

		return strReturn;
	}

	/**
	 * Malformed JSON is logged and the method returns without touching the result fields, so they
	 * keep the values from any earlier call.
	 */
	private void ParseApiResponse(String result) {
		JSONObject json;
		try {
			json = new JSONObject(result);
		} catch (JSONException e) {
			Log.d("", "JsonParser:" + "e:" + e.getMessage());
			return;
		}
		Log.d("", "result:" + result);

		returnCode		= CommonFunction.JsonParserToString(json, "code");			//戻りコード
		returnMsg		= CommonFunction.JsonParserToString(json, "msg");			//備考

		resultClientCertApplyKey			= CommonFunction.JsonParserToString(json, "clientcert_apply_key");		// クライアント証明書の申込みキー
		resultClientCertApprovalStatus = CommonFunction.JsonParserToString(json, "clientcert_approval_status");	// クライアント証明書承認ステータス

	}

	public String getErrorMessage(){

		return returnMsg;
	}
}
