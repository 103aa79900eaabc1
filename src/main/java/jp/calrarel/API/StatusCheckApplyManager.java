/*
 * Queries an approval-status API for an access application or client certificate application and
 * exposes the parsed result. The constructor loads the base URL chosen by urlType and the keys
 * from string resources. setUid must run next: it stores the application keys, computes the check
 * key from a server time and builds api_url. ApiRequest then sends through StatusCheckClient and
 * fills the status and comment fields via ParseApiResponse, which the getters read afterward.
 */
package jp.calrarel.API;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;

import org.json.JSONObject;

public class StatusCheckApplyManager {
        /**
         * The constructor sets every field to a resource value or an empty string, except api_url
         * and sApplicationId, which stay null until setUid runs.
         */
        Context context;
        /** マスタ情報 URL */
        String root_url;
        /** ステータス確認用パス */
        String check_url;

        /**
         * sMD5Key and sDESKey come from resources. After setUid, sCheckKey holds the MD5.digestMd5
         * result of application key + server time + sMD5Key.
         */
        String sMD5Key;
        String sDESKey;
        String sCheckKey;
        String sUid;
        /** ドメイン */
        String sDomain;

        /** リクエスト発行先:APIのRUL **/
        String api_url;

        /** アプリケーションID **/
        String sApplicationId;

        /** アプリバージョン */
        String app_version;
        /** ユーザーエージェント */
        String sUserAgent;

        /** アクセス申請キー */
        String AccessApplyKey;
        /** 承認ステータス */
        String approvalStatus;
        /** 承認コメント */
        String ApprovalComment;
        /** APIからの返信コード（正常終了時は0） */
        String returnCode;

        /** クライアント証明書申請キー */
        String ClientCertApplyKey;
        /** クライアント証明書申込状況 */
        String clientCertApprovalStatus;
        /** クライアント証明書申込コメント */
        String clientCertApprovalComment;

        /*
         * 本インスタンス内部で利用する定数パラメータ取得
         */
        public StatusCheckApplyManager(Context context, int urlType) {
                this.context = context;

                // urlType 1, 2 or 3 replaces the default root_url with another resource; any other
                // value keeps the default.
                root_url = this.context.getString(R.string.root_url);
                if (urlType == 1) {
                        root_url = this.context.getString(R.string.free_url);
                } else if (urlType == 2) {
                        root_url = this.context.getString(R.string.KDDI_url);
                } else if (urlType == 3) {
                        root_url = this.context.getString(R.string.education_url);
                }

                check_url = this.context.getString(R.string.check_status_url);
                sMD5Key = this.context.getString(R.string.md5_key);
                sDESKey = this.context.getString(R.string.des_key);
                sCheckKey = "";
                sUid = "";
                sDomain = "";

                AccessApplyKey = "";
                app_version = CommonFunction.getVersionCode(this.context);
                sUserAgent = "";

                approvalStatus = "";
                ApprovalComment = "";
                returnCode = "";
                ClientCertApplyKey = "";
                clientCertApprovalStatus = "";
                clientCertApprovalComment = "";

        }

        /*
         * ログイン情報設定
         */
        public void setUid(String strUid, String strDomain, String accessApplyKey, String clientCertApplyKey,
                        String Useragent) {

                try {

                        /** 認証番号格納 **/
                        this.AccessApplyKey = accessApplyKey;
                        this.ClientCertApplyKey = clientCertApplyKey;

                        this.sUid = strUid;
                        this.sUserAgent = Useragent;

                        this.sApplicationId = context.getString(R.string.application_id);

                        // getCurrentTime is read right after execute with no get() wait, unlike
                        // the StatusCheckClient call in ApiRequest.
                        CheckKeyAsync ck = new CheckKeyAsync(context);
                        ck.execute(root_url, sUserAgent);
                        String sTime = ck.getCurrentTime();
                        // The access application key is used when it is non-empty. Otherwise the
                        // client certificate key is used even if empty, and a null key
                        // concatenates as "null".
                        if (AccessApplyKey != null && !"".equals(AccessApplyKey)) {
                                sCheckKey = AccessApplyKey + sTime + sMD5Key;
                        } else {
                                sCheckKey = ClientCertApplyKey + sTime + sMD5Key;
                        }

                        sCheckKey = MD5.digestMd5(sCheckKey);

                        if ("".equals(strDomain) || strDomain == null) {
                                sDomain = sUid.substring(sUid.indexOf("@") + 1);
                        } else {
                                sDomain = strDomain;
                        }
                        // Every "@DOMAIN@" placeholder in the check path is replaced with the
                        // domain, and the result is appended to root_url.
                        api_url = root_url + check_url.replaceAll("@DOMAIN@", sDomain);

                } catch (Exception e) {
                        // An exception here is only logged; fields assigned before it keep their
                        // new values, and later ones such as api_url keep their previous ones.
                        CommonFunction.GenerateLog(e.getMessage());
                }

        }

        /*
         * 申込一括送信
         */
        public String[] ApiRequest() {

                String[] returnData = new String[2];

                StatusCheckClient statusCheckClient = new StatusCheckClient(context);

                try {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("access_apply_key", AccessApplyKey);
                        map.put("clientcert_apply_key", ClientCertApplyKey);
                        map.put("ck", sCheckKey);
                        map.put("appid", sApplicationId);
                        map.put("app_version", app_version);
                        map.put("target_type", "android");
                        // A null user agent falls back to the application's stored agent, and the
                        // version suffix is added under the same rule as Setting.getUserAgent.
                        if (sUserAgent == null) {
                                sUserAgent = ((FavoriteLoadURL) context.getApplicationContext()).getUserAgent();
                        }

                        if (!sUserAgent.contains("/CalrarelSecurityBrowser/")) {
                                sUserAgent = sUserAgent + "/" + CommonFunction.getVersionCode(context);
                        }
                        // get() blocks until StatusCheckClient finishes, so getstatus and
                        // getreturnData below read the completed results.
                        statusCheckClient.execute(api_url, AccessApplyKey, sCheckKey, sApplicationId, app_version,
                                        ClientCertApplyKey).get();

                        returnData[0] = statusCheckClient.getstatus();
                        returnData[1] = statusCheckClient.getreturnData();

                        // Only an HTTP "200" goes on to parsing; any other status and data from
                        // the client are returned as they are.
                        if (!"200".equals(returnData[0])) {
                                return returnData;
                        }

                        ParseApiResponse(returnData[1]);

                        // Code "0" turns the first element into "0", while any other code leaves
                        // "200". Callers can thus tell API success from an HTTP success carrying
                        // an API error. returnData[1] stays the raw JSON.
                        if ("0".equals(returnCode)) {

                                returnData[0] = "0";

                        }

                } catch (Exception e) {
                        // On failure, including an interrupted or failed get(), whatever status
                        // and data the client currently holds are returned.
                        CommonFunction.GenerateLog(e.getMessage());
                        returnData[0] = statusCheckClient.getstatus();
                        returnData[1] = statusCheckClient.getreturnData();
                }

                return returnData;

        }

        private void ParseApiResponse(String strLoadData) {
                JSONObject jsonData = null;

                try {
                        // getString throws on a missing key, so fields before it are already
                        // updated and fields after it keep their previous values.
                        jsonData = new JSONObject(strLoadData);

                        /** ステータス値取得 */
                        returnCode = jsonData.getString("code");
                        /** ステータス値取得 */
                        approvalStatus = jsonData.getString("approval_status");
                        /** ステータス値取得 */
                        ApprovalComment = jsonData.getString("approval_comment");
                        /*
                         * クライアント証明書申込状況
                         */
                        clientCertApprovalStatus = jsonData.getString("clientcert_approval_status");
                        /** クライアント証明書申込コメント */
                        clientCertApprovalComment = jsonData.getString("clientcert_approval_comment");

                } catch (Exception e) {
                        CommonFunction.GenerateLog(e.getMessage());
                }
                return;
        }

        /** 承認ステータスを返す */
        public int getApprovalStatus() {

                // ENTRY maps to 6, APPROVAL to 7, DENY to 8, EXPIRE to 4 and DELETE to 5. Anything
                // else, including the initial empty string left when no response was parsed, maps
                // to 0.
                if ("ENTRY".equals(approvalStatus)) {
                        return 6;
                } else if ("APPROVAL".equals(approvalStatus)) {
                        return 7;
                } else if ("DENY".equals(approvalStatus)) {
                        return 8;
                } else if ("EXPIRE".equals(approvalStatus)) {
                        return 4;
                } else if ("DELETE".equals(approvalStatus)) {
                        return 5;
                } else {
                        return 0;
                }

        }

        /** 承認コメントを返す */
        public String getApprovalComment() {
                return ApprovalComment;

        }

        /**
         * クライアント証明書申込ステータスを返す
         */
        public String getClientCertApprovalStatus() {
                return clientCertApprovalStatus;
        }

        /**
         * クライアント証明書申込コメントを返す
         */
        public String getClientCertApprovalComment() {
                return clientCertApprovalComment;
        }
}
