/*
 * Builds one web-access log record, sends it to an SSO log API and turns the XML reply into a
 * result code. The constructor picks a root URL by loadUrlKbn, stamps the access date and time in
 * GMT and initialises the request and result fields. setUid must then run to compute the check
 * key, domain and API URL. The other setters fill in request details before ApiRequest hands
 * everything to a NewAsync task. ParseApiResponse stores ReturnCode, AuthResult and ErrorInfo
 * values in fields that ApiRequest compares afterwards.
 */
package jp.calrarel.API;

import android.content.Context;
import android.util.Xml;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.NewAsync;
import jp.calrarel.SSO.R;

import org.xmlpull.v1.XmlPullParser;

public class WebAccessLogApplyManager {

    Context context;
    String sMD5Key;
    String sDESKey;
    String sEncryptoMode;
    String sRootUrl;
    String sApiUrlTemplate;
    String sSSOUrlTemplate;
    String sCheckKey;

    //リクエスト情報
    String sUid;
    String sSUid;
    String sDESUid;
    String sOperatorUniqueID;
    String sAccessDate;
    String sAccessTime;
    String sAccessUrl;
    String sQueryString;
    String sApplicationId;
    String sReferrer;
    String sMethod;
    String sHttpStatus;
    String sTimeTaken;
    String sUserAgent;
    String sOutPutFormat;
    String sUserAge;
    String sIsBehaveAsSecurityBrowser;

    //結果用
    String returnCode;
    String resultAuthResult;
    String resultErrorCode;
    String errorinfoMessage;
    String errorinfoMessageCode;
    String errorinfoMessageValidate;

    //共通情報
    String sApiUrl;
    String sDomain;
    String app_version;

    public WebAccessLogApplyManager(Context _context,int loadUrlKbn) {
        context = _context;

        sMD5Key = context.getString(R.string.md5_key);
        sDESKey = context.getString(R.string.des_key);
        sEncryptoMode = context.getString(R.string.encrypto_mode);
        sRootUrl = context.getString(R.string.root_url);
        // 場所引数により読込時先を変える
        if(loadUrlKbn == 1){
            sRootUrl = context.getString(R.string.free_url);
        }
        else if(loadUrlKbn == 2){
            sRootUrl = context.getString(R.string.KDDI_url);
        }
        else if(loadUrlKbn == 3){
            sRootUrl = context.getString(R.string.education_url);
        }
        sApiUrlTemplate = context.getString(R.string.sso_acslog);
        sSSOUrlTemplate = context.getString(R.string.sso_url);
        sApiUrlTemplate = context.getString(R.string.sso_acslog);

        // Date and time are formatted in GMT, independent of the device time zone, as
        // year/month/day and 24-hour hour:minute:second.
        SimpleDateFormat dfDate = new SimpleDateFormat("yyyy/MM/dd");
        dfDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sBaseAccessDate = dfDate.format(new Date());

        SimpleDateFormat dfTime = new SimpleDateFormat("HH:mm:ss");
        dfTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        String sBaseAccessTime = dfTime.format(new Date());

        sCheckKey = "";
        sUid = "";
        sSUid = "";
        sDESUid = "";
        sOperatorUniqueID = "";
        sAccessDate = sBaseAccessDate;
        sAccessTime = sBaseAccessTime;
        sAccessUrl = "";
        sQueryString = "";
        sApplicationId = context.getString(R.string.application_id);
        sReferrer = "";
        sMethod = "";
        sHttpStatus = "";
        sTimeTaken = "";
        sOutPutFormat = "XML";
        sUserAge = "";

        //レスポンス
        returnCode = "";
        resultAuthResult = "";
        errorinfoMessage = "";
        errorinfoMessageCode = "";
        errorinfoMessageValidate = "";

        //その他
        sApiUrl = "";
        sDomain = "";
        app_version = CommonFunction.getVersionCode(context);
    }

    public void setUid(String _sUid,String _sDomain,String _sUserAgent) {
        try {
            sUid = _sUid;
            // The check key is the MD5 digest of the uid, the time reported by CheckKeyAsync and
            // the MD5 key from resources, joined in that order.
            CheckKeyAsync asyncCheckKey = new CheckKeyAsync(context);
            asyncCheckKey.execute(sRootUrl,_sUserAgent);
            sCheckKey = sUid + asyncCheckKey.getCurrentTime() + sMD5Key;
            sCheckKey = MD5.digestMd5(sCheckKey);

            if("".equals(_sDomain) || _sDomain == null){
                sDomain = _sUid.substring(_sUid.indexOf("@") + 1);
            }else{
                sDomain = _sDomain;
            }

            //APIURLに自社ドメイン名をセットする
            String sReplaceApiUrl = sApiUrlTemplate.replaceAll("@DOMAIN@", sDomain);
            sApiUrl = sRootUrl + sReplaceApiUrl;

        } catch (Exception ex) {
            CommonFunction.GenerateLog(ex.getMessage());
        }
    }

    public void setOperatorUniqueID(String _sOperatorUniqueID) {
        sOperatorUniqueID = _sOperatorUniqueID;
    }

    public void setAccessUrl(String _sAccessUrl) {
        sAccessUrl = _sAccessUrl;
    }

    public void setQueryString(String _sQueryString) {
        sQueryString = _sQueryString;
    }

    public void setReferrer(String _sReferrer) {
        sReferrer = _sReferrer;
    }

    public void setHttpStatus(String _sHttpStatus) {
        sHttpStatus = _sHttpStatus;
    }

    public void setTimeTaken(String _sTimeTaken) {
        sTimeTaken = _sTimeTaken;
    }

    public void setUserAgent(String _sUserAgent) {
        sUserAgent = _sUserAgent;
    }

    public void setUserAge(String _sUserAge) {
        sUserAge = _sUserAge;
    }

    public void setMethod(String _sMethod) {
        sMethod = _sMethod;
    }

    public void setIsBehaveAsSecurityBrowser(String _sIsBehaveAsSecurityBrowser) {
        sIsBehaveAsSecurityBrowser = _sIsBehaveAsSecurityBrowser;
    }

    public String[] ApiRequest(ProxyInformation proxy) {
        //戻り値
        String[] aReturnData = new String[2];
        try {
            // The referrer is always sent empty, whatever setReferrer stored.
            sReferrer = "";
            // When no user agent was set, the one held by the application object is used; that
            // object must be a FavoriteLoadURL.
            if (sUserAgent==null){
            	sUserAgent = ((FavoriteLoadURL)context.getApplicationContext()).getUserAgent();
            }
            // The version code is appended only when the agent lacks the
            // "/CalrarelSecurityBrowser/" marker, so an agent already carrying it is sent
            // unchanged.
            if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
            	sUserAgent += " "  + CommonFunction.getVersionCode(context);
            }

            //WEBAPI実行
            NewAsync task = new NewAsync(proxy);
            // The values reach the task as one positional array, so their order decides which
            // value the task finds at each index; sApplicationId and sUserAgent each appear twice.
            task.execute(
                    sApiUrl,
                    sUserAgent,
                    sUid,
                    sCheckKey,
                    sApplicationId,
                    sOperatorUniqueID,
                    sAccessDate,
                    sAccessTime,
                    sAccessUrl,
                    sReferrer,
                    sApplicationId,
                    sHttpStatus,
                    sEncryptoMode,
                    sTimeTaken,
                    sUserAgent,
                    sQueryString,
                    sMethod,
                    app_version);

            if (aReturnData[0] == "0") {
                //レスポンス変換
                ParseApiResponse(aReturnData[1]);

                //結果を判別
                if (returnCode.equals("0") && resultAuthResult.equals("SUCCESS")) {
                    aReturnData[0] = "0";
                }
                else {
                    aReturnData[0] = "1";
                }
            }

            return aReturnData;
        } catch (Exception ex) {
            // Any exception yields code "9", with the exception message in the second slot.
            aReturnData[0] = "9";
            aReturnData[1] =  ex.getMessage();
            return aReturnData;
        }
    }

    /**
     * Walks the XML events once, tracking whether the parser is inside Result or ErrorInfo so that
     * same-named child tags elsewhere are ignored. For example
     * <Result><AuthResult>SUCCESS</AuthResult></Result> sets resultAuthResult to "SUCCESS", while
     * ReturnCode is taken wherever it appears. A parse error stops the walk silently, leaving the
     * fields as they were at that point.
     */
    private void ParseApiResponse(String response) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(response));

            String currentTag = "";
            // 現在処理中のセクション（Result / ErrorInfo）
            String sectionTag = "";

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();

                        if (currentTag.equals("ReturnCode")) {
                            // nextText leaves the parser on the element's END_TAG, so the END_TAG
                            // case below only sees closing tags of elements not read this way,
                            // such as Result and ErrorInfo.
                            returnCode = parser.nextText();
                        } else if (currentTag.equals("Result")) {
                            sectionTag = currentTag;
                        } else if (currentTag.equals("ErrorInfo")) {
                            sectionTag = currentTag;
                        } else {
                            if (sectionTag.equals("Result")) {
                                if (currentTag.equals("AuthResult")) {
                                    resultAuthResult = parser.nextText();
                                } else if (currentTag.equals("AuthErrorCode")) {
                                    resultErrorCode = parser.nextText();
                                }
                            } else if (sectionTag.equals("ErrorInfo")) {
                                if (currentTag.equals("Message")) {
                                    errorinfoMessage = parser.nextText();
                                    errorinfoMessageCode = parser.getAttributeValue(null, "code");
                                    errorinfoMessageValidate = parser.getAttributeValue(null, "validate");
                                }
                            }
                        }
                        break;
                    // Closing Result or ErrorInfo ends the section, so later AuthResult or Message
                    // tags outside them are skipped.
                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        if (currentTag.equals("Result")) {
                            sectionTag = "";
                        } else if (currentTag.equals("ErrorInfo")) {
                            sectionTag = "";
                        }
                        break;
                }

                eventType = parser.next();
            }
        } catch (Exception ex) {
        }
    }

}
