/*
 * Builds one login request for an SSO browser client, sends it, and keeps the settings the server
 * returns. The constructor picks a root URL by kind and loads keys and device identifiers. setUid
 * must run next, because it derives the time-based check key, the domain and the API URL that
 * ApiRequest posts to. The other setters fill request fields, and setPassword keeps the password
 * only in encrypted form. ApiRequest passes every field as a parameter map to
 * HttpRequestManager.httpPostRequest, hands the JSON reply to JsonParser, and reduces the outcome
 * to a two-element status array; the parsed flags, URL lists, bookmarks, deputize configs and
 * extensions are then read through the accessors.
 */
package jp.calrarel.API;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.DES;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;
import jp.calrarel.WEBEXT.BrowserExtension;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class LoginAccessApplyManager {
	Context context;
	ProxyInformation proxy;
	/**
	 * Read from string resources in the constructor: sMD5Key salts the check key, sDESKey encrypts
	 * the password, and sEncryptoMode is sent unchanged as encrypto_mode.
	 */
	String sMD5Key;
	String sDESKey;
	String sEncryptoMode;
	String sRootUrl,sSSOUrlTemplate,sApiUrlTemplate;
	String sApiUrl;
	/**
	 * Only ParseApiResponse assigns this, from an ApprovedAccessApplyKey element, so it stays
	 * empty after a JSON reply.
	 */
	String sApplyKey = "";
	String sCheckKey, sUid, sPassword, sCaptchaToken, sCaptcha;
	String sDeviceDistinguishId, sApplicationId, sDeviceMacAddress, sUUID, sLatitude, sLongitude, sDomain, sUserAgent;
	String sAccessKeyId, sAccessKey;
	/**
	 * ParseApiResponse also uses NewWindowURLPattern as a section marker that decides which list
	 * an XML Url element is added to.
	 */
	String sUrl, NewWindowURLPattern;
	String sNewPassword, sAutologin, PrimaryGoogleAppsDomain, TwoAuthCode, device_other_info, DriveForbidden, IsForbiddenPrint;
	String sCommonName, sSubject, sSubjectKey, sThumbprint, sClientCertificate, face;
	String TwoAuthKind;
	String AvailableTwoFactorAuthKinds;
	
	String app_version;
	String target_type ="android";
	
	/**
	 * Response values stay null until a parse assigns them; SErrorMessage is set only by
	 * getErrorMessage.
	 */
	String IsUseWebViewMode, IsForbiddenAutoLogin, SignoutSeconds, LockOutSeconds, IsActiveAccesslog, IsBehaveAsSecurityBrowser, PasswordChangeErrorCode, PasswordChangeErrorSubInfo, SErrorMessage, PasswordExpire;
	/**
	 * returnCode and resultAuthResult decide ApiRequest's success code, and resultErrorCode feeds
	 * getErrorMessage.
	 */
	String returnCode, resultAuthResult, resultErrorCode, OperatorUniqueID, Type, IsHideAddressBar, IsAvailableClipboard, IsForbiddenPersonalBookMark, IsExistApprovedAccessApply, errorinfoMessage, errorinfoMessageCode, errorinfoMessageValidate, IsAvailableAttachFilePreview, ReturnMailAddress;
	/**
	 * The parsers only append to these lists, and only the constructor clears them, so a second
	 * ApiRequest on the same instance adds to the earlier entries.
	 */
	ArrayList<String> URLPatternUrl = new ArrayList<>(), NewWindowURLPatternURL = new ArrayList<>(), SharedBookMarkURL = new ArrayList<>(),SharedBookMarkNAME = new ArrayList<>();
	/**
	 * Filled by JsonParser from general_sso.deputize_configs and never cleared, so it also grows
	 * with each parse.
	 */
	ArrayList<DeputizeConfig> deputizeConfigArr = new ArrayList<DeputizeConfig>();

	//拡張機能配列
	ArrayList<BrowserExtension> browserExtensions = new ArrayList<>();

	/**
	 * コンストラクタ
	 */
	public LoginAccessApplyManager(Context context ,int nKind, ProxyInformation proxy) {
		// The proxy is handed on unchanged to every httpPostRequest call.
		this.context = context;
		this.proxy = proxy;
		sMD5Key = context.getString(R.string.md5_key);
		sDESKey = context.getString(R.string.des_key);
		sEncryptoMode = context.getString(R.string.encrypto_mode);
		sRootUrl = context.getString(R.string.root_url);
		// Kinds 1, 2 and 3 replace the root_url default with another URL resource, and any other
		// kind keeps root_url; for example, kind 0 or 4 uses root_url.
		if (nKind ==1) {
			sRootUrl = context.getString(R.string.free_url);		
		}else if (nKind ==2) {
			sRootUrl = context.getString(R.string.KDDI_url);	
		
		}else if (nKind ==3) {
			sRootUrl = context.getString(R.string.education_url);
		}
		
		sSSOUrlTemplate = context.getString(R.string.sso_url);
		sApiUrlTemplate = context.getString(R.string.login_url);
		// Request fields start as empty strings rather than null, so every entry in ApiRequest's
		// parameter map has a string value unless a setter passes null.
		sCheckKey      ="";
		sUid           ="";
		sPassword      ="";
		sCaptchaToken  ="";
		sCaptcha       ="";
		sDeviceDistinguishId ="";
		sApplicationId 	=context.getString(R.string.application_id);

		sLatitude       ="";
		sLongitude      ="";
		sDomain         ="";
		sAccessKeyId    ="";
		sAccessKey      ="";
		sUrl			="";
		NewWindowURLPattern = "";
		sNewPassword ="";
		sAutologin ="";
		PrimaryGoogleAppsDomain ="";
		TwoAuthCode ="";
		device_other_info ="";
		DriveForbidden ="";
		IsForbiddenPrint ="";
		
		face ="";
		sCommonName ="";
		sSubject ="";
		sSubjectKey ="";
		sThumbprint ="";
		sClientCertificate ="";
		TwoAuthKind = "";
		AvailableTwoFactorAuthKinds = "";
		target_type ="android";
		URLPatternUrl.clear();
		NewWindowURLPatternURL.clear();
		SharedBookMarkURL.clear();
		SharedBookMarkNAME.clear();
		
		// Version code, MAC address and UUID are read once per instance and sent unchanged with
		// every request.
		app_version = CommonFunction.getVersionCode(context);
		sDeviceMacAddress = CommonFunction.getMacAddress(context);
		sUUID = CommonFunction.getUUID(context);
	}

	/**
	 * ユーザID設定
	 */
	public void setUid(String uid, String domain,String userAgent) {
		try {
			// The check key is uid + GMT time + md5_key, passed through MD5.digestMd5; it is
			// computed once here, so ApiRequest sends the value taken at the time of this call.
			sUid = uid;
			// チェックキーの計算
			String sGmtDateTime = CommonFunction.getGMTDateTime(context, sRootUrl, userAgent,0);
			sCheckKey = sUid + sGmtDateTime;
			sCheckKey = MD5.digestMd5(sCheckKey + sMD5Key);
			if( domain == null || "".equals(domain)){
				sDomain = sUid.substring(sUid.indexOf("@")+1);
			}else{				
				sDomain = domain;}
			
			// Every @DOMAIN@ in the template is replaced by the domain before the root URL is
			// prepended; ApiRequest posts to this URL.
			sApiUrl = sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", sDomain);
			// Device details are captured here, so the device_info parameter reflects the state
			// when setUid ran.
			device_other_info = setDeviceOtherInfo();
		}
		catch (Exception e) {
			// A failure, such as a null uid with no domain, is only logged; fields assigned before
			// the failure keep their new values, and the rest, including sApiUrl, keep their old
			// ones.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}
	
	/**
	 * setDeviceOtherInfo
	 */

	public String setDeviceOtherInfo() throws JSONException {
		// Builds a JSON object from Build fields; its text is sent as the device_info parameter.
		JSONObject device_info = new JSONObject();

		device_info.put("carrier_name", Build.BRAND);
		
		device_info.put("system_version",Build.VERSION.RELEASE);
		
	    device_info.put("sdk_version",Build.VERSION.SDK_INT);
	    
	    device_info.put("platform",Build.HARDWARE);
	    
	    device_info.put("device_model",Build.MODEL);
	    
	    device_info.put("device_product",Build.PRODUCT);
	    
	    device_info.put("device_user_info",Build.USER);
	    
	    device_info.put("device_build_id",Build.ID);
	    
	    // device_name reads the bluetooth_name secure setting through the static
	    // AccessApplyManager.contentResolver, which must be usable before setUid runs; any
	    // exception here ends in setUid's catch.
	    device_info.put("device_name",Settings.Secure.getString(AccessApplyManager.contentResolver, "bluetooth_name"));


		return   device_info.toString();
	}

	
	/**
	 * パスワード設定
	 */
	public void setPassword(String password) {
		try {
			// Only the DES.cipherEncrypt output is kept, with the des_key resource passed for both
			// key arguments; if encryption fails, the previous value (empty at first) stays and is
			// what ApiRequest sends.
			sPassword = DES.cipherEncrypt(password, sDESKey, sDESKey);
		}
		catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * デバイス情報設定
	 */
	public void setDeviceDistinguishId(String deviceDistinguishId){
		sDeviceDistinguishId = deviceDistinguishId;
	}

	/**
	 * setLatitude
	 */
	public void setLatitude(String Latitude){
		sLatitude = Latitude;
	}
	/**
	 * setLongitude
	 */
	public void setLongitude(String Longitude){
		sLongitude = Longitude;
	}
	/**
	 * setAccessKeyID
	 */
	public void setAccessKeyID(String AccessKeyID){
		sAccessKeyId = AccessKeyID;
	}
	/**
	 * setAccessKey
	 */
	public void setAccessKey(String AccessKey){
		sAccessKey = AccessKey;
	}


	/**
	 * setUserAgent
	 */
	public void setUserAgent(String UserAgent){
		sUserAgent = UserAgent;
	}
	
	/**
	 * setURL
	 */
	public void setUrl(String url){
		sUrl = url;
	}
	
	/**
	 * setNewPassword
	 */
	public void setNewPassword(String sPass){
		 // A non-empty value makes ApiRequest also send is_with_password_change as ACTIVE.
		 sNewPassword= sPass;
	}

	/**
	 * setAutoLogin
	 */
	public void setAutoLogin(String sAutoLogin){
		sAutologin= sAutoLogin;
	}

	/**
	 * setTwoAuthCode
	 */
	public void setTwoAuthCode(String sAuthCode){
		TwoAuthCode= sAuthCode;
	}

	/**
	 *    setCommonName
	**/
	public void setCommonName(String sCommonName1){
		sCommonName= sCommonName1;
	}
	
	/**
	 *    setSubject
	**/
	public void setSubject(String sSubject1){
		sSubject= sSubject1;
	}
	
	/**
	 *    setsSubjectKey
	**/
	public void setSubjectKey(String sSubjectKey1){
		sSubjectKey= sSubjectKey1;
	}
	
	/**
	 *    setThumbprint
	**/
	public void setThumbprint(String sThumbprint1){
		sThumbprint= sThumbprint1;
	}
	
	/**
	 *    setClientCertificate
	**/
	public void setClientCertificate(String sClientCertificate1){
		sClientCertificate= sClientCertificate1;
	}

	/**
	 *    setFace
	**/
	public void setFace(String sFace){
		face= sFace;
	}
	 /**
	  * TwoAuthKind
	  */
	 public void setTwoAuthKind(String twoAuthKind) {
		 this.TwoAuthKind = twoAuthKind;
	 }

	/**
	 * ＡＰＩ　Request
	 */

	public String[] ApiRequest() {
		// Slot 0 is the status: 0 when the server accepted the login, 1 when it did not, 9 when an
		// exception occurred here, or the code from httpPostRequest when the request itself did
		// not report 0. Slot 1 holds the response text or the exception message.
		String[] arRequestResult = new String[2];
		try {
			String sIsWithPasswordChange = "";
			// The password change flag is derived from the new password: an empty value sends an
			// empty flag, and any other value sends ACTIVE.
			if(!"".equals(sNewPassword)){
				sIsWithPasswordChange ="ACTIVE";
			}
			
		    Map<String, String> AParams = new HashMap<>();
			AParams.put("uid", sUid); // ユーザID
			AParams.put("pwd", sPassword); // パスワード
			AParams.put("ck", sCheckKey); // チェックキー
			// The application id goes out under both appid and application_id.
			AParams.put("appid", sApplicationId); // アプリID
			AParams.put("access_key_id", sAccessKeyId); // アクセスキーID
			AParams.put("access_key", sAccessKey); // アクセスキー
			AParams.put("captcha_token", sCaptchaToken); // キャプチャトークン
			AParams.put("captcha", sCaptcha); // キャプチャ認証コード
			AParams.put("device_distinguish_id", sDeviceDistinguishId); // 端末ID
			AParams.put("application_id", sApplicationId); //アプリケーションID
			AParams.put("device_mac_address", sDeviceMacAddress); // MACアドレス
			AParams.put("device_uuid", sUUID); // UUID
			AParams.put("encrypto_mode", sEncryptoMode);
			AParams.put("latitude", sLatitude); // 緯度
			AParams.put("longitude", sLongitude); // 経度
			AParams.put("output_format", "JSON");
			AParams.put("target_type", target_type);
			AParams.put("is_with_password_change", sIsWithPasswordChange);
			AParams.put("new_password", sNewPassword); //変更パスワード
			AParams.put("is_auto_login",sAutologin); // is_auto_login
			AParams.put("app_version",app_version); // バージョンコード
			AParams.put("two_factor_auth_code",TwoAuthCode); // 2ステップ認証の認証コード
			AParams.put("two_factor_auth_kind",TwoAuthKind);
			AParams.put("device_info",device_other_info); // device_other_info
			AParams.put("is_auth_with_client_certificate",sClientCertificate); // client_certificate
			AParams.put("client_certificate_cn",sCommonName); // common_name
			AParams.put("client_certificate_subject_key",sSubjectKey); // subject_key
			AParams.put("client_certificate_subject",sSubject); // subject
			AParams.put("client_certificate_thumbprint",sThumbprint); // thumbprint
			AParams.put("face",face); // face
			AParams.put("os_kind","android"); // OS種別
			// Without an explicit agent, the application object must be a FavoriteLoadURL;
			// otherwise the cast throws and the call returns status 9.
			if (sUserAgent == null) {
				sUserAgent  = ((FavoriteLoadURL) context.getApplicationContext()).getUserAgent();
			}
			// Example: with version code 12 and an agent lacking the marker, Mozilla/5.0 becomes
			// Mozilla/5.0/12. The result is written back to the field and reused by later calls.
			if(!sUserAgent.contains("/CalrarelSecurityBrowser/")){
				//Userエージェントに自社アプリの情報が含まれていない時のみ、Userエージェントをセット
				sUserAgent += "/"+ CommonFunction.getVersionCode(context);
			}

			// SSLエラー継続可否
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			//オプション設定_SSLエラー継続
			String sslContinueFlag=prefs.getString(context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
			// The option is stored under the third key of preference_ary_proxy; only the exact
			// string 1 enables it, so a missing or different value passes false.
			boolean continueOnSslError = "1".equals(sslContinueFlag);//SSLエラーでも継続する設定の時

			Log.e("","ApiRequest:1");
			arRequestResult = HttpRequestManager.httpPostRequest(sApiUrl, AParams,sUserAgent,proxy,continueOnSslError);
			Log.e("","ApiRequest:2");
			// A transport-level result is returned as is, without parsing, so slot 1 then holds
			// whatever httpPostRequest reported.
			if (arRequestResult[0] != "0") {
				return arRequestResult;
			}
			// Success needs both code 0 and auth_result SUCCESS; for example, code 0 with
			// auth_result FAILURE gives 1. Slot 1 keeps the raw body either way.
			JsonParser(arRequestResult[1]);
			if (returnCode.equals("0") && resultAuthResult.equals("SUCCESS")) {
				arRequestResult[0] = "0"; // API処理-OK
			}
			else {
				arRequestResult[0] = "1"; // API処理-NG
			}

		}
		catch (Exception e) {
			CommonFunction.GenerateLog(e.getMessage());
			// Exceptions here include a JSON reply that lacks code or auth_result, if that leaves
			// returnCode or resultAuthResult null.
			arRequestResult[0] = "9"; // アプリ内部エラー
			arRequestResult[1] = e.getMessage();
		}
		return arRequestResult;
	}
	/**
	 * parseApiResponseToJson
	 */
	private void JsonParser(String result){
		JSONObject objAccount ;
		JSONArray JsonDeputizeConfigs ;
		JSONArray JsonParams;
		JSONObject objAccount1;
		JSONObject objSsoClient;
		JSONObject objItem;
		JSONArray JsonNewWindowURLPattern;
		JSONArray JsonURLPattern;
		JSONArray JsonSharedBookMark;


		try{
			// Text that does not parse as JSON is only logged and the method returns, leaving
			// every response field as it was.
			objAccount = new JSONObject(result);


		}catch(JSONException e){
			Log.d("","JsonParser:e:"+e.getMessage());
			return;
		}
		Log.d("", "result:" + objAccount.optString("code"));
			// Top-level keys are read through CommonFunction.JsonParserToString, whose result is
			// stored even when the key is absent.
			returnCode = CommonFunction.JsonParserToString(objAccount, "code");
			resultAuthResult =CommonFunction.JsonParserToString(objAccount, "auth_result");
			resultErrorCode = CommonFunction.JsonParserToString(objAccount,"auth_error_code");
			IsExistApprovedAccessApply = CommonFunction.JsonParserToString(objAccount,"is_exist_approved_access_apply");
			PasswordChangeErrorCode = CommonFunction.JsonParserToString(objAccount,"password_change_error_code");
			PasswordChangeErrorSubInfo= CommonFunction.JsonParserToString(objAccount,"password_change_error_sub_info");
			PasswordExpire=CommonFunction.JsonParserToString(objAccount,"password_expire");
			OperatorUniqueID =CommonFunction.JsonParserToString(objAccount,"operator_unique_id");
			PrimaryGoogleAppsDomain =CommonFunction.JsonParserToString(objAccount,"primary_googleapps_domain");
			ReturnMailAddress =CommonFunction.JsonParserToString(objAccount,"user_id");
			AvailableTwoFactorAuthKinds = CommonFunction.JsonParserToString(objAccount, "available_two_factor_auth_kinds");

			// Each non-null entry of general_sso.deputize_configs becomes one DeputizeConfig with
			// its form, button and params settings. objAccount1 is reused for general_sso, each
			// entry and each param, so after the loops it no longer refers to general_sso.
			objAccount1 = CommonFunction.JsonParserToJsonObject(objAccount,"general_sso");
			if(objAccount1!=null) {
				JsonDeputizeConfigs = CommonFunction.JsonParserToJsonArray(objAccount1, "deputize_configs");
				if (JsonDeputizeConfigs != null) {
					for (int n = 0; n < JsonDeputizeConfigs.length(); n++) {
						objAccount1 = CommonFunction.JsonArrayToJsonObject(JsonDeputizeConfigs, n);
						if (objAccount1 != null) {
							DeputizeConfig deputizeConfig = new DeputizeConfig();
							deputizeConfig.setActionURL(CommonFunction.JsonParserToString(objAccount1, "action_url"));
							deputizeConfig.setLoginFormID(CommonFunction.JsonParserToString(objAccount1, "login_form_id"));
							deputizeConfig.setLoginFormName(CommonFunction.JsonParserToString(objAccount1, "login_form_name"));
							deputizeConfig.setLoginFormClass(CommonFunction.JsonParserToString(objAccount1, "login_form_class"));
							deputizeConfig.setLoginBtnID(CommonFunction.JsonParserToString(objAccount1, "login_btn_id"));
							deputizeConfig.setLoginBtnName(CommonFunction.JsonParserToString(objAccount1, "login_btn_name"));
							deputizeConfig.setLoginBtnClass(CommonFunction.JsonParserToString(objAccount1, "login_btn_class"));

							JsonParams = CommonFunction.JsonParserToJsonArray(objAccount1, "params");
							if (JsonParams != null) {
								for (int m = 0; m < JsonParams.length(); m++) {
									// Each params element becomes a Params object holding the
									// class, id, name and value of one form input, added to the
									// current config in array order.
									objAccount1 = CommonFunction.JsonArrayToJsonObject(JsonParams, m);
									Params params = new Params();
									params.setInputClass(CommonFunction.JsonParserToString(objAccount1, "input_class"));
									params.setInputID(CommonFunction.JsonParserToString(objAccount1, "input_id"));
									params.setInputName(CommonFunction.JsonParserToString(objAccount1, "input_name"));
									params.setInputValue(CommonFunction.JsonParserToString(objAccount1, "input_value"));
									deputizeConfig.addParams(params);
								}

							}
							deputizeConfigArr.add(deputizeConfig);
						}

					}
				}
			}

			// Client policy flags, link control, shared bookmarks and extensions are all read only
			// when sso_client is present; without it, those fields keep their previous values.
			objSsoClient = CommonFunction.JsonParserToJsonObject(objAccount,"sso_client");
			if(objSsoClient!=null){
				IsUseWebViewMode = CommonFunction.JsonParserToString(objSsoClient,"is_use_webview_mode");
				IsForbiddenAutoLogin =CommonFunction.JsonParserToString(objSsoClient,"is_forbidden_auto_login");
				DriveForbidden=CommonFunction.JsonParserToString(objSsoClient,"is_forbidden_save_to_drive");
				SignoutSeconds= CommonFunction.JsonParserToString(objSsoClient,"signout_seconds");
				LockOutSeconds= CommonFunction.JsonParserToString(objSsoClient,"lockout_seconds");
				IsActiveAccesslog =CommonFunction.JsonParserToString(objSsoClient,"is_active_access_log");
				IsAvailableAttachFilePreview=CommonFunction.JsonParserToString(objSsoClient,"is_available_attachfile_preview");
				IsForbiddenPersonalBookMark=CommonFunction.JsonParserToString(objSsoClient,"is_forbidden_personal_bookmark");
				IsHideAddressBar=CommonFunction.JsonParserToString(objSsoClient,"is_hide_address_bar");
				IsAvailableClipboard=CommonFunction.JsonParserToString(objSsoClient,"is_available_clipboard");
				IsForbiddenPrint =CommonFunction.JsonParserToString(objSsoClient,"is_forbidden_print");

				// Type and the two URL pattern lists come only from the link_control object; each
				// pattern entry contributes its url value.
				objAccount1 =CommonFunction.JsonParserToJsonObject(objSsoClient,"link_control");

				if (objAccount1 != null) {
					Type = CommonFunction.JsonParserToString(objAccount1, "type");

					JsonNewWindowURLPattern = CommonFunction.JsonParserToJsonArray(objAccount1, "new_window_url_pattern");
					if (JsonNewWindowURLPattern != null) {
						for (int j = 0; j < JsonNewWindowURLPattern.length(); j++) {
							objItem = CommonFunction.JsonArrayToJsonObject(JsonNewWindowURLPattern, j);
							if (objItem != null) {
								NewWindowURLPatternURL.add(CommonFunction.JsonParserToString(objItem, "url"));
							}
						}
					}

					JsonURLPattern = CommonFunction.JsonParserToJsonArray(objAccount1, "url_pattern");
					if (JsonURLPattern != null) {
						for (int k = 0; k < JsonURLPattern.length(); k++) {
							objItem = CommonFunction.JsonArrayToJsonObject(JsonURLPattern, k);
							if (objItem != null) {
								URLPatternUrl.add(CommonFunction.JsonParserToString(objItem, "url"));
							}

						}

					}
				}
				// Each shared_bookmarks entry wraps its fields in a bookmark object, and entries
				// without one are skipped. Name and url are appended together, so index i of
				// SharedBookMarkName and SharedBookMarkUrl describes the same bookmark.
				JsonSharedBookMark = CommonFunction.JsonParserToJsonArray(objSsoClient,"shared_bookmarks");
				if(JsonSharedBookMark!=null){
					for(int l = 0; l < JsonSharedBookMark.length(); l++) {
						objItem = CommonFunction.JsonParserToJsonObject(CommonFunction.JsonArrayToJsonObject(JsonSharedBookMark,l),"bookmark");
						if( objItem!=null){
							SharedBookMarkNAME.add(CommonFunction.JsonParserToString(objItem,"name"));
							SharedBookMarkURL.add(CommonFunction.JsonParserToString(objItem,"url"));
						}
					}

				}

			//拡張機能取得
			JSONArray JsonBrowserExtensions = objSsoClient.optJSONArray("browser_extensions");
			if(JsonBrowserExtensions != null){
				for(int l = 0; l < JsonBrowserExtensions.length(); l++){
					objItem = CommonFunction.JsonArrayToJsonObject(JsonBrowserExtensions,l);
					String id = CommonFunction.JsonParserToString(objItem,"id");
					String url = CommonFunction.JsonParserToString(objItem,"update_url");
					//IDとApkURLが空のものはセットしない
					if(!id.isEmpty() || !url.isEmpty()) {
						browserExtensions.add(new BrowserExtension(id,url));
					}
				}
			}
		}
	}

	/**
	 * parseApiResponse
	 */
	private void ParseApiResponse(String result) {
		// Reads an XML reply with a pull parser into the same response fields that JsonParser
		// fills, plus the approved access apply key and IsBehaveAsSecurityBrowser.
		try {
			XmlPullParser xmlPull = Xml.newPullParser();

			xmlPull.setInput(new StringReader(result));

			int eventType = xmlPull.getEventType();
			// prevTag records which section, Result or ErrorInfo, is open. Child elements are read
			// only while it is set, and the matching END_TAG clears it so later elements are not
			// taken as its children.
			String prevTag = "";
			String currentTag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {

				switch (eventType) {

				case XmlPullParser.END_TAG:
					currentTag = xmlPull.getName();
					if (currentTag.equals("Result")) {
						prevTag = "";
					}
					else if (currentTag.equals("ErrorInfo")) {
						prevTag = "";
					}
					break;

				case XmlPullParser.START_TAG:
					currentTag = xmlPull.getName();
					// ReturnCode is read wherever it appears, inside or outside a section.
					if (currentTag.equals("ReturnCode")) {
						returnCode = xmlPull.nextText();
					}
					else if (currentTag.equals("Result")) {
						prevTag = currentTag;
					}
					else if (currentTag.equals("ErrorInfo")) {
						prevTag = currentTag;
					}
					else if (prevTag.equals("Result")) {
						if (currentTag.equals("AuthResult")) {
							resultAuthResult = xmlPull.nextText();
						}
						else if(currentTag.equals("PrimaryGoogleAppsDomain")){
							PrimaryGoogleAppsDomain= xmlPull.nextText();
						}
						else if (currentTag.equals("UserID")) {
							ReturnMailAddress = xmlPull.nextText();
						}else if(currentTag.equals("OperatorUniqueID")){
							OperatorUniqueID =xmlPull.nextText();
						}
						else if(currentTag.equals("IsBehaveAsSecurityBrowser")){
							IsBehaveAsSecurityBrowser =xmlPull.nextText();
						}
						else if (currentTag.equals("AuthErrorCode")) {
							resultErrorCode = xmlPull.nextText();
						}
						else if (currentTag.equals("PasswordChangeErrorCode")) {
							PasswordChangeErrorCode = xmlPull.nextText();
						}
						else if (currentTag.equals("PasswordChangeErrorSubInfo")) {
							PasswordChangeErrorSubInfo = xmlPull.nextText();
						}
						else if (currentTag.equals("IsUseWebViewMode")) {
							IsUseWebViewMode = xmlPull.nextText();
						}
						else if (currentTag.equals("IsForbiddenAutoLogin")) {
							IsForbiddenAutoLogin = xmlPull.nextText();
						}
						else if (currentTag.equals("Type")) {
							Type = xmlPull.nextText();
						}
						else if (currentTag.equals("NewWindowUrlPattern")) {
							NewWindowURLPattern = "NewWindowURLPattern";
						}
						else if(currentTag.equals("UrlPattern")){
							NewWindowURLPattern = "PatternUrl";
						}
						else if(currentTag.equals("SharedBookMarks")){
							NewWindowURLPattern="SharedBookMark";
						}
						else if(currentTag.equals("IsForbiddenPersonalBookMark")){
							IsForbiddenPersonalBookMark = xmlPull.nextText();
						}

						else if(currentTag.equals("Name")){
							// Name elements go to the bookmark names whatever the marker says.
							SharedBookMarkNAME.add(xmlPull.nextText());
						}
						else if(currentTag.equals("IsAvailableAttachFilePreview")){
							IsAvailableAttachFilePreview = xmlPull.nextText();
						}
						else if(currentTag.equals("IsAvailableClipboard")){
							IsAvailableClipboard = xmlPull.nextText();
						}
						else if(currentTag.equals("IsActiveAccessLog")){
							IsActiveAccesslog =xmlPull.nextText();
						}
						else if(currentTag.equals("IdForbiddenPrint")){
							IsForbiddenPrint =xmlPull.nextText();
						}
						else if(currentTag.equals("IsHideAddressBar")){
							IsHideAddressBar =xmlPull.nextText();
						}
						else if(currentTag.equals("PasswordExpire")){
							PasswordExpire =xmlPull.nextText();
						}
						else if(currentTag.equals("SignOutSeconds")){
							SignoutSeconds =xmlPull.nextText();
						}
						else if(currentTag.equals("ApprovedAccessApplyKey")){
							sApplyKey =xmlPull.nextText();
						}
						else if(currentTag.equals("LockOutSeconds")){
							LockOutSeconds =xmlPull.nextText();
						}
						else if(currentTag.equals("Url")){
							if("NewWindowURLPattern".equals(NewWindowURLPattern)){
								NewWindowURLPatternURL.add(xmlPull.nextText());
							}else if("PatternUrl".equals(NewWindowURLPattern)){
								URLPatternUrl.add(xmlPull.nextText());

                            }
							else if("SharedBookMark".equals(NewWindowURLPattern)){
								SharedBookMarkURL.add(xmlPull.nextText());
							}

						}
						else if(currentTag.equals("IsExistApprovedAccessApply")){
							IsExistApprovedAccessApply =xmlPull.nextText();
						}
						else if(currentTag.equals("IsForbiddenSaveToDrive")){
							DriveForbidden =xmlPull.nextText();
						}

					}
					else if (prevTag.equals("ErrorInfo")) {
						if (currentTag.equals("Message")) {
							// A Message inside ErrorInfo gives the error text and its code and
							// validate attributes.
							errorinfoMessage = xmlPull.nextText();
							errorinfoMessageCode = xmlPull.getAttributeValue(null, "code");
							errorinfoMessageValidate = xmlPull.getAttributeValue(null, "validate");
						}
					}
					break;
				}

				// nextText calls above already consumed each element's text and end tag, so this
				// step moves on to the following event.
				eventType = xmlPull.next();
			}


		}
		catch (Exception e) {
			// A parser error is only logged, and values read before it stay in place.
			CommonFunction.GenerateLog(e.getMessage());
		}
	}

	/**
	 * getErrorMessage
	 */
	public String getErrorMessage() {
		// CommonFunction.getErrorCode maps the auth error code and return code to a result. Only a
		// result of 1 also stores the password change message, so PassChangeerror keeps its last
		// value otherwise (null at first).
		String result = CommonFunction.getErrorCode(resultErrorCode, returnCode,0,context);
		if("1".equals(result)){
			SErrorMessage = CommonFunction.getPassErrorMessage(PasswordChangeErrorCode,context);
		}
		return result;
	}


		public String IsUseWebViewMode(){
		return IsUseWebViewMode;
	}
	
	public String IsType(){
		return Type;
	}

	/**
	 * The list accessors return the instance's own lists rather than copies, so caller changes
	 * alter them and later parses append to what callers hold.
	 */
	public ArrayList<String> URLPatternUrl(){
		return URLPatternUrl;
	}

	public ArrayList<String> NewWindowURLPatternURL(){
		return NewWindowURLPatternURL;
	}

	public ArrayList<String> SharedBookMarkUrl(){
		return SharedBookMarkURL;
	}

	public ArrayList<String> SharedBookMarkName(){
		return  SharedBookMarkNAME;
	}
	public ArrayList<DeputizeConfig> DeputizeConfigArray() {
		return deputizeConfigArr;
	}

	public String IsForbiddenPersonalBookMark(){
		return IsForbiddenPersonalBookMark;
	}
	public String IsAvailableAttachFilePreview(){
		return IsAvailableAttachFilePreview;
	}
	public String IsAvailableClipboard(){
		return IsAvailableClipboard;
	}

	public String IsHideAddressBar(){
		return IsHideAddressBar;
	}
	public String IsOperatorUniqueid(){
		return OperatorUniqueID;
	}
	public String IsActiveAccesslog(){
		return IsActiveAccesslog;
	}
	public String IsBehaveAsSecurityBrowser(){
		return IsBehaveAsSecurityBrowser;
	}
	/**
	 * Holds a value only after getErrorMessage has returned 1.
	 */
	public String PassChangeerror(){
		return SErrorMessage;
	}
	public String IsForbiddenAutoLogin() {
		return IsForbiddenAutoLogin;
	}
	
	public String IsSignoutSeconds(){
		return SignoutSeconds;
	}	
	public String IsPrimaryGoogleAppsDomain(){
		return PrimaryGoogleAppsDomain;
	}
	
	public String IsReturnMailAddress(){
		return ReturnMailAddress;
	}
	
	public String IsLockOutSeconds(){
		return LockOutSeconds;
	}
	
	/**
	 * Set only by ParseApiResponse, so after the JSON path this returns the empty string from the
	 * field initializer.
	 */
	public String IssApplyKey(){
		return sApplyKey;
	}
	public String IsDriveForbidden(){
		return DriveForbidden;
	}
	public String IsForbiddenPrint(){
		return IsForbiddenPrint;
	}
	
	public String IsResultErrorCode(){
		return resultErrorCode;
	}
	
	public String getAvailableTwoFactorAuthKinds() {
		return AvailableTwoFactorAuthKinds;
	}



	/**
	 * Holds only the extensions that have an id or an update URL, in response order.
	 */
	public ArrayList<BrowserExtension> getBrowserExtensions() {
		return  browserExtensions;
	}
}
