/*
 * Builds an access-application request for a user and device, posts it, reads the XML reply, and
 * turns the issued keys into an SSO URL. The constructor loads keys, URL templates and device
 * identifiers from resources. setUid must then run before ApiRequest or getSSOUrl, because it
 * derives the encrypted uid, check key, domain, API URL and device JSON. setDeviceOtherInfo reads
 * the device name through the static contentResolver, so that value depends on setContentResolver
 * having run before setUid. On success, ApiRequest copies the issued identifiers back into the
 * request fields, and getSSOUrl puts them into its query string.
 */
package jp.calrarel.API;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;
import android.util.Xml;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.DES;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccessApplyManager {

	/**
	 * Proxy settings handed to HttpRequestManager on every ApiRequest call, stored as given.
	 */
	ProxyInformation proxy;

	// 変数
	String sCheckKey;
	/**
	 * Plain uid, sent as-is in the API form; getSSOUrl sends the DES-encrypted copy held in
	 * sDESUid instead.
	 */
	String sUid;
	/**
	 * After setPassword this holds the DES ciphertext, not the plain password, and both ApiRequest
	 * and getSSOUrl send that ciphertext.
	 */
	String sPassword;
	String sApplyComment;
	String sCaptchaToken;
	String sCaptcha;
	String sDeviceDistinguishId;
	String sApplicationId;
	String sDeviceMacAddress;
	String sUUID;
	String sEncryptoMode;
	String sLatitude;
	String sLongitude;

	/**
	 * Built by setUid from the root URL and domain; it stays null until setUid succeeds, and
	 * ApiRequest posts to it.
	 */
	String sApiUrl;
	String sSSOUrl;
	String sApiUrlTemplate;
	String sSSOUrlTemplate;

	String sDomain;
	String sDESKey;
	String sMD5Key;
	String sDESUid;
	String sAccessKeyId;
	String sAccessKey;
	String sUserAgent;
	String sUrl;
	String device_other_info;
	String sCommonName;
	String sSubject;
	String sSubjectKey;
	String sThumbprint;
	String sClientCertificate;

	String sApplyKey;

	String app_version;

	String sRootUrl;

	Context context;

	/**
	 * Reply fields filled by ParseApiResponse; they start null, and a later reply only overwrites
	 * the tags it contains, so values from an earlier call can remain.
	 */
	String returnCode;
	String resultAuthResult;
	String resultErrorCode;
	String resultAccessKeyID;
	String resultAccessKey;
	String resultDeviceDistinguishID;
	String resultApprovalStatus;
	String resultCaptchaRequired;
	String resultCaptchaToken;
	String resultCaptchaURL;
	String applicationbrowserurl;
	String anotherbrowserurl;

	/**
	 * Parsed with Integer.parseInt from the reply; they stay 0 when the tags are absent.
	 */
	int anotherbrowserurlcount;
	int applicationbrowserurlcount;

	String errorinfoMessage;
	String errorinfoMessageCode;
	String errorinfoMessageValidate;

	/**
	 * Static, so the one resolver given to setContentResolver is shared by every instance.
	 */
	static ContentResolver contentResolver;

	/**
	 * constructor
	 */
	public AccessApplyManager(Context context , int type , ProxyInformation proxy){

		this.context = context;

		this.proxy = proxy;

		// 変数の設定
		this.sMD5Key = context.getString(R.string.md5_key);
		this.sDESKey = context.getString(R.string.des_key);
		this.sEncryptoMode = context.getString(R.string.encrypto_mode);
		this.sApiUrlTemplate = context.getString(R.string.api_url);
		this.sSSOUrlTemplate = context.getString(R.string.sso_url);
		this.sRootUrl = context.getString(R.string.root_url);

		// Type 1, 2 or 3 swaps in another root URL resource, and any other type keeps root_url.
		// The root URL prefixes both the API and SSO URLs and is also passed when fetching GMT
		// time.
		if(type == 1){
			this.sRootUrl = context.getString(R.string.free_url);
		}
		else if(type == 2){
			this.sRootUrl = context.getString(R.string.KDDI_url);
		}
		else if(type == 3){
			this.sRootUrl = context.getString(R.string.education_url);
		}

		// Request fields start as empty strings, so any left unset are sent empty rather than as
		// null.
		this.sCheckKey = "";
		this.sUid = "";
		this.sPassword = "";
		this.sApplyComment = "";
		this.sCaptchaToken = "";
		this.sCaptcha = "";
		this.sDeviceDistinguishId = "";
		this.sApplicationId = context.getString(R.string.application_id);
		this.sLatitude = "";
		this.sLongitude = "";
		this.sDomain = "";
		this.sAccessKeyId = "";
		this.sAccessKey = "";
		this.sUrl = "";
		this.device_other_info = "";
		this.sApplyKey = "";
		this.sCommonName = "";
		this.sSubject = "";
		this.sSubjectKey = "";
		this.sThumbprint = "";
		this.sClientCertificate = "";

		// Version code, MAC address and UUID are read once here and reused by every request and
		// SSO URL.
		this.app_version = CommonFunction.getVersionCode(context);
		this.sDeviceMacAddress = CommonFunction.getMacAddress(context);
		this.sUUID = CommonFunction.getUUID(context);
	}


	// #####################
	// ### メンバセッター ###
	// #####################


	/**
	 * ＵＩＤセット
	 */
	public void setUid(String sUid , String sDomain, String sTmpUserAgent){

		// Order matters: the DES uid and check key are derived before the domain, API URL and
		// device JSON. If any step throws, the exception is only logged and the later fields keep
		// their earlier values, e.g. sApiUrl stays null on a fresh instance.
		try{

			// ＵＩＤ
			this.sUid = sUid;
			// The DES key fills both key arguments. The check key that follows is the MD5 digest
			// of uid + GMT time fetched from the root URL with sTmpUserAgent + MD5 key, so it
			// changes with the server time.
			this.sDESUid = DES.cipherEncrypt(this.sUid, this.sDESKey, this.sDESKey);

			// チェックキー
			this.sCheckKey = this.sUid + CommonFunction.getGMTDateTime(context, this.sRootUrl, sTmpUserAgent, 0) + this.sMD5Key;
			this.sCheckKey = MD5.digestMd5(this.sCheckKey);

			// ドメイン
			if("".equals(sDomain) || sDomain == null){
				this.sDomain = sUid.substring(sUid.indexOf("@") + 1);
			}
			else{
				// Once the domain is fixed, it replaces @DOMAIN@ in the API template, and the
				// device info JSON is rebuilt.
				this.sDomain = sDomain;
			}

			// URLセット
			this.sApiUrl = this.sRootUrl + sApiUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);

			// デバイスプロパティ情報セット
			this.device_other_info = setDeviceOtherInfo();

		}
		catch(Exception e){

			CommonFunction.GenerateLog(e.getMessage());

		}
	}


	/**
	 * デバイス詳細情報
	 *
	 * @return JSON文字列
	 * @throws JSONException
	 */
	public String setDeviceOtherInfo() throws JSONException{

		// Only builds and returns a JSON string; no field is set here. carrier_name carries
		// Build.BRAND, sdk_version is stored as a number, and device_name is the secure setting
		// "bluetooth_name" read through the static contentResolver.
		JSONObject jsonObject = new JSONObject();

		// ブランド名（carrier_name として送信）
		jsonObject.put("carrier_name", android.os.Build.BRAND);

		// システムバージョン
		jsonObject.put("system_version", android.os.Build.VERSION.RELEASE);

		// sdkバージョン
		jsonObject.put("sdk_version", android.os.Build.VERSION.SDK_INT);

		// platformバージョン
		jsonObject.put("platform", android.os.Build.HARDWARE);

		// デバイスモデル
		jsonObject.put("device_model", android.os.Build.MODEL);

		// デバイス品番
		jsonObject.put("device_product", android.os.Build.PRODUCT);

		// デバイスユーザ情報
		jsonObject.put("device_user_info", android.os.Build.USER);

		// ビルドID
		jsonObject.put("device_build_id", android.os.Build.ID);

		// Bluetooth名（デバイス名？）
		jsonObject.put("device_name", Settings.Secure.getString(contentResolver, "bluetooth_name"));

		return jsonObject.toString();
	}

	/**
	 * パスワードセット
	 */
	public void setPassword(String sPassword){

		// The password is kept only in DES-encrypted form. On failure the error is logged and the
		// previous value, initially empty, stays.
		try{

			// パスワード
			this.sPassword = DES.cipherEncrypt(sPassword, this.sDESKey, this.sDESKey);
		}
		catch(Exception e){

			CommonFunction.GenerateLog(e.getMessage());

		}
	}

	/**
	 * 申請コメントセット
	 */
	public void setApplyComment(String sApplyComment){

		// 申請コメント
		this.sApplyComment = sApplyComment;
	}

	/**
	 * デバイス識別IDセット
	 */
	public void setDeviceDistinguishId(String sDeviceDistinguishId){

		// デバイスＩＤ
		this.sDeviceDistinguishId = sDeviceDistinguishId;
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
	 * アクセスキーＩＤセット
	 */
	public void setAccessKeyID(String sAccessKeyId){

		// アクセスキーＩＤ
		this.sAccessKeyId = sAccessKeyId;
	}

	/**
	 * アクセスキーセット
	 */
	public void setAccessKey(String sAccessKey){

		// アクセスキー
		this.sAccessKey = sAccessKey;
	}

	/**
	 * ユーザエージェントセット
	 */
	public void setUserAgent(String sUserAgent){

		this.sUserAgent = sUserAgent;
	}

	/**
	 * 遷移先URLセット
	 */
	public void setUrl(String sUrl){

		this.sUrl = sUrl;
	}
	/**
	 * 共通名セット
	 */
	public void setCommonName(String sCommonName){

		// 共通名
		this.sCommonName = sCommonName;
	}

	/**
	 * サブジェクトセット
	 */
	public void setSubject(String sSubject){

		// サブジェクト
		this.sSubject = sSubject;
	}

	/**
	 * サブジェクトキーセット
	 */
	public void setSubjectKey(String sSubjectKey){

		// サブジェクトキー
		this.sSubjectKey = sSubjectKey;
	}

	/**
	 * フィンガープリントセット
	 */
	public void setThumbprint(String sThumbprint){

		// フィンガープリント
		this.sThumbprint = sThumbprint;
	}

	/**
	 * クライアント証明書セット
	 */
	public void setClientCertificate(String sClientCertificate){

		// クライアント証明書
		this.sClientCertificate = sClientCertificate;
	}

	/**
	 * ContentResolver セット
	 */
	public static void setContentResolver(ContentResolver cr){

		// Affects every instance, since the field is static.
		contentResolver = cr;
	}

	// #####################
	// ### メンバゲッター ###
	// #####################


	/**
	 * デバイス識別IDゲッター
	 */
	public String getDeviceDistinguishId(){

		return sDeviceDistinguishId;
	}

	/**
	 * アクセスキーＩＤゲッター
	 */
	public String getAccessKeyId(){

		return sAccessKeyId;
	}

	/**
	 * アクセスキーゲッター
	 */
	public String getAccessKey(){

		return sAccessKey;
	}

	/**
	 * 申請ステータスゲッター
	 */
	public String getresultApprovalStatus(){

		return this.resultApprovalStatus;
	}

	/**
	 * 申請キーゲッター
	 */
	public String getsApplyKey(){

		return this.sApplyKey;
	}

	// #######################
	// ### パブリックメソッド ###
	// #######################

	public String[] ApiRequest(){

		// Result pair: [0] is a status and [1] is the reply body or error text. This method sets
		// "0" for an accepted login, "1" when the server answered with a failure and "9" on any
		// exception; any other [0] value from HttpRequestManager is returned untouched.
		String[] strReturn = new String[2];
		try{

			// リクエスト用パラメータの作成
			Map<String, String> params = new HashMap<String, String>();
			params.put("check_key", sCheckKey);
			params.put("uid", sUid);
			params.put("password", sPassword);
			params.put("captcha_token", sCaptchaToken);
			params.put("captcha", sCaptcha);
			params.put("device_distinguish_id", sDeviceDistinguishId);
			params.put("application_id", sApplicationId);
			params.put("device_mac_address", sDeviceMacAddress);
			params.put("device_uuid", sUUID);
			params.put("encrypto_mode", sEncryptoMode);
			params.put("latitude", sLatitude);
			params.put("longitude", sLongitude);
			params.put("apply_comment", sApplyComment);
			params.put("app_version", app_version);
			params.put("device_info", device_other_info);

			// A null user agent is taken from the application object, which must be a
			// FavoriteLoadURL, or the cast throws and the call returns "9".
			if(this.sUserAgent == null){
				this.sUserAgent = ((FavoriteLoadURL)context.getApplicationContext()).getUserAgent();
			}

			// Without the marker segment, "/" and the version code are appended to the field
			// itself, e.g. "UA" with version 12 becomes "UA/12".
			if(! this.sUserAgent.contains("/CalrarelSecurityBrowser/")){
				this.sUserAgent = this.sUserAgent + "/" + CommonFunction.getVersionCode(this.context);
			}

			// The preference key is the third entry of preference_ary_proxy; only the stored value
			// "1" lets the request continue past SSL errors.
			String sslContinueFlag = PreferenceManager.getDefaultSharedPreferences(context).
					getString(context.getResources().getStringArray(R.array.preference_ary_proxy)[2], "");
			boolean continueOnSslError = "1".equals(sslContinueFlag);

			strReturn = HttpRequestManager.httpPostRequest(this.sApiUrl , params , this.sUserAgent , proxy, continueOnSslError);
			// The reply is parsed only when the HTTP layer reports "0"; any other status is passed
			// back without parsing.
			if("0".equals(strReturn[0])){

				this.ParseApiResponse(strReturn[1]);

				// Success needs both ReturnCode "0" and AuthResult "SUCCESS". Only then are the
				// issued distinguish id and access key pair copied into the request fields, where
				// the getters and getSSOUrl read them.
				if(returnCode.equals("0") && resultAuthResult.equals("SUCCESS")){

					this.sDeviceDistinguishId = resultDeviceDistinguishID;
					this.sAccessKeyId = resultAccessKeyID;
					this.sAccessKey = resultAccessKey;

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

			// Any exception, including a NumberFormatException raised while parsing, ends here and
			// is reported as "9" with its message.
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
	 * 認証API実行レスポンス解析
	 *
	 * @param sApiResponse
	 */
	private void ParseApiResponse(String sApiResponse){

		// Walks the XML with a pull parser. sTagName remembers whether the cursor is inside a
		// Result or ErrorInfo section, and child tags are read only there. nextText leaves the
		// parser on the element's end tag, so next() continues after it. I/O and XML errors are
		// printed, and the fields parsed so far are kept.
		try{
			XmlPullParser xp = Xml.newPullParser();
			xp.setInput(new StringReader(sApiResponse));

			int  eventtype = xp.getEventType();
			String sTagName = "";
			String sNodeName = "";

			//終了タグまで解析をくり返す。
			while(eventtype != XmlPullParser.END_DOCUMENT){
				//eventtypeで各解析をする。
				switch(eventtype){
					case XmlPullParser.START_DOCUMENT:
						//特になにもしない
						break;
					case XmlPullParser.START_TAG:
						sNodeName = xp.getName();
						// ReturnCode is checked first, so it is read wherever it appears, not only
						// inside a section.
						if(sNodeName.equals("ReturnCode")){
							// 成果が格納されているタグの判定
							returnCode = xp.nextText();
						}
						else if(sNodeName.equals("Result") || sNodeName.equals("ErrorInfo")){
							// 成果が格納されているタグの判定
							sTagName = sNodeName;
						}
						else if(sTagName.equals("Result")){
							// 成果が格納されているタグの判定
							if(sNodeName.equals("AuthResult")){
								// E.g. <Result><AuthResult>SUCCESS</AuthResult></Result> sets
								// resultAuthResult to "SUCCESS".
								resultAuthResult = xp.nextText(); //成果が格納されているタグの値を取得
							}
							else if(sNodeName.equals("AuthErrorCode")){
								resultErrorCode = xp.nextText();
							}
							else if(sNodeName.equals("DeviceDistinguishID")){
								resultDeviceDistinguishID = xp.nextText();
							}
							else if(sNodeName.equals("AccessKeyID")){
								resultAccessKeyID = xp.nextText();
							}
							else if(sNodeName.equals("AccessKey")){
								resultAccessKey = xp.nextText();
							}
							else if(sNodeName.equals("ApprovalStatus")){
								resultApprovalStatus = xp.nextText();
							}
							else if(sNodeName.equals("CaptchaRequired")){
								resultCaptchaRequired = xp.nextText();
							}
							else if(sNodeName.equals("CaptchaToken")){
								resultCaptchaToken = xp.nextText();
							}
							else if(sNodeName.equals("CaptchaURL")){
								resultCaptchaURL = xp.nextText();
							}
							else if(sNodeName.equals("ApplicationBrowserURL"))
							{
								applicationbrowserurl = xp.nextText();
							}
							else if(sNodeName.equals("ApplicationBrowserURLcount"))
							{
								// Non-numeric text throws NumberFormatException, which neither
								// catch below handles, so it reaches ApiRequest.
								applicationbrowserurlcount = Integer.parseInt(xp.nextText());
							}
							else if(sNodeName.equals("AnotherBrowserURL"))
							{
								anotherbrowserurl = xp.nextText();
							}
							else if(sNodeName.equals("AnotherBrowserURLcount"))
							{
								anotherbrowserurlcount = Integer.parseInt(xp.nextText());
							}
							else if(sNodeName.equals("AccessApplyKey")){
								this.sApplyKey = xp.nextText();
							}
						}
						else if(sTagName.equals("ErrorInfo")){
							// 成果が格納されているタグの判定
							if(sNodeName.equals("Message")){
								errorinfoMessage = xp.nextText(); //成果が格納されているタグの値を取得
								errorinfoMessageCode = xp.getAttributeValue(null , "code");
								errorinfoMessageValidate = xp.getAttributeValue(null, "validate");
							}
						}
						break;
					case  XmlPullParser.END_TAG:
						sNodeName = xp.getName();
						// Closing a section clears sTagName, so tags between sections are ignored
						// until the next Result or ErrorInfo opens.
						if(sNodeName.equals("Result") || sNodeName.equals("ErrorInfo")){
							sTagName = "";
							sNodeName = "";
						}
						break;
					case  XmlPullParser.TEXT:
						//とくになにもしない。
						break;
				}
				eventtype = xp.next();
			}
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(XmlPullParserException e){
			e.printStackTrace();
		}
	}

	/**
	 * SSOURLの取得
	 */
	public String getSSOUrl(){

		// Rebuilds the URL from the template on every call, so query parameters never pile up
		// across calls. It appends the app id, the distinguish id and access keys from a
		// successful ApiRequest, the MAC and UUID DES-encrypted here, the uid and password already
		// encrypted by setUid and setPassword, the check key, an always-empty rurl, the location,
		// the certificate fields and the encrypto mode, each URL-encoded as UTF-8.
		try{
			// 呼ぶたびにクエリを付け直す
			this.sSSOUrl = this.sRootUrl + sSSOUrlTemplate.replaceAll("@DOMAIN@", this.sDomain);

			// appid
			this.sSSOUrl += "?appid=" + CommonFunction.URLEncode(this.sApplicationId, "utf-8");

			// distid
			this.sSSOUrl += "&distid=" + CommonFunction.URLEncode(this.sDeviceDistinguishId, "utf-8");

			// acskyid
			this.sSSOUrl += "&acskyid=" + CommonFunction.URLEncode(this.sAccessKeyId, "utf-8");

			// acsky
			this.sSSOUrl += "&acsky=" + CommonFunction.URLEncode(this.sAccessKey, "utf-8");

			// mcaddr
			this.sSSOUrl += "&mcaddr=" + CommonFunction.URLEncode(DES.cipherEncrypt(this.sDeviceMacAddress , this.sDESKey , this.sDESKey) , "utf-8");

			// uuid
			this.sSSOUrl += "&uuid=" + CommonFunction.URLEncode(DES.cipherEncrypt(this.sUUID , this.sDESKey , this.sDESKey) , "utf-8");

			// uid
			this.sSSOUrl += "&uid=" + CommonFunction.URLEncode(this.sDESUid, "utf-8");

			// pwd
			this.sSSOUrl += "&pwd=" + CommonFunction.URLEncode(this.sPassword, "utf-8");

			// ck
			this.sSSOUrl += "&ck=" + CommonFunction.URLEncode(sCheckKey, "utf-8");

			// rurl
			this.sSSOUrl += "&rurl=" + CommonFunction.URLEncode("", "utf-8");

			// latitude
			this.sSSOUrl += "&latitude=" + CommonFunction.URLEncode(this.sLatitude, "utf-8");

			// longitude
			this.sSSOUrl += "&longitude=" + CommonFunction.URLEncode(this.sLongitude, "utf-8");

			// athcc
			this.sSSOUrl += "&athcc=" + CommonFunction.URLEncode(this.sClientCertificate, "utf-8");

			// cn
			this.sSSOUrl += "&cn=" + CommonFunction.URLEncode(this.sCommonName, "utf-8");

			// sbjky
			this.sSSOUrl += "&sbjky=" + CommonFunction.URLEncode(this.sSubjectKey, "utf-8");

			// sbj
			this.sSSOUrl += "&sbj=" + CommonFunction.URLEncode(this.sSubject, "utf-8");

			// tp
			this.sSSOUrl += "&tp=" + CommonFunction.URLEncode(this.sThumbprint, "utf-8");

			// encrypto_mode
			this.sSSOUrl += "&encrypto_mode=" + CommonFunction.URLEncode(this.sEncryptoMode, "utf-8");
		}
		catch(Exception e){
			CommonFunction.GenerateLog(e.getMessage());
			// On failure the last parsed ErrorInfo message is returned instead of a URL; it is
			// null if no reply carried one.
			return this.errorinfoMessage;
		}

		return this.sSSOUrl;
	}

	// エラーメッセージ取得
	public String getErrorMessage(){

		// Maps the AuthErrorCode and ReturnCode from the last parsed reply through
		// CommonFunction.getErrorCode with the fixed argument 1.
		return CommonFunction.getErrorCode(resultErrorCode, returnCode, 1, this.context);

	}

}
