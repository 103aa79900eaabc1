/*
 * Parses a Chrome extension manifest.json into fields: version, content scripts, permissions, the
 * applications.securitybrowser id and web_accessible_resources. The constructor parses through
 * set, and any error is logged, leaving the fields filled so far. Wildcard patterns are kept as
 * strings and turned into regexes only on the first getter call, then cached.
 * IsMatchWebAccessibleResources uses those cached regexes to decide whether a resource path may be
 * served.
 */
package jp.calrarel.WEBEXT;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

import jp.calrarel.SSO.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * chrome拡張機能のmanifest.json情報を扱うクラス
 */
public class Manifest implements Serializable {

    /// 定数群

    static final public String RunAtDocumentStart = "document_start";
    /**
     * Known run_at values. The shown code stores run_at as given and never compares it with these.
     */
    static final public String RunAtDocumentEnd = "document_end";
    static final public String RunAtDocumentIdle = "document_idle";

    /// 分類ごとのクラス群

    public class SecurityBrowserAndroid implements Serializable {
        /**
         * Empty string when the securitybrowser object has no id.
         */
        public String id; // SB アプリ ID の指定

        void set(JSONObject json) {
            this.id = json.optString("id");
        }
    }

    /**
     * Filled only when the applications object contains a "securitybrowser" object.
     */
    public class Applications implements Serializable {
        public SecurityBrowserAndroid securityBrowserAndroid;

        void set(JSONObject json) {
            JSONObject jsonSBA = json.optJSONObject("securitybrowser");
            if( jsonSBA != null ) {
                if( securityBrowserAndroid == null ) {
                    securityBrowserAndroid = new SecurityBrowserAndroid();
                }
                securityBrowserAndroid.set(jsonSBA);
            }
        }
    }

    /**
     * One entry of content_scripts. As an inner class, each instance holds a reference to its
     * Manifest.
     */
    public class ContentScript implements Serializable {
        //// 以下JSONと同名のプロパティ

        // 挿入されるJavaScriptファイル名
        public ArrayList<String> js;

        // 挿入されるcssファイル名
        public ArrayList<String> css;

        // 実行タイミング
        // - document_idle:デフォルト(ブラウザの知見に従って実行)
        // - document_start: css実行後, JSは指定htmlの構築前
        // - document_end: 指定htmlロード直後
        public String runAt;

        // トップフレーム内でのみ実行の場合はfalse
        public boolean allFrames = false;

        //// 以下JSONにはない独自プロパティ

        // matches内のワイルドカードを正規表現に変換して保持しておくプロパティ
        private ArrayList<Pattern> matchesRegex;

        public void clear() {
            this.js = null;
            this.css = null;
            this.runAt = "";
            this.allFrames = false;
            this.matchesString = null;
            this.matchesRegex = null;
        }

        /**
         * An absent js, css or matches key gives null, and empty strings are dropped. run_at
         * defaults to "" and all_frames to false. The regex cache is dropped so getMatches
         * rebuilds it from the new strings.
         */
        public void set(JSONObject json) {
            this.js = getArrayStringItem( json.optJSONArray("js") );
            this.css = getArrayStringItem( json.optJSONArray("css") );
            this.runAt = json.optString("run_at");
            this.allFrames = json.optBoolean("all_frames", false );

            // 正規表現はリクエストのある毎に遅延生成
            this.matchesString = getArrayStringItem( json.optJSONArray("matches") );
            this.matchesRegex = null;
        }

        // ワイルドカードが正規表現に変換されていなければ変換して返します
        //
        // 各パターンの「*」はホスト部では「[^/]*」、パス部では「.*」に変換し、他の文字はそのまま照合、「^」を先頭に補完
        public ArrayList<Pattern> getMatches() {
            // Returns null when there was no matches key, and an empty list when every entry was
            // empty.
            if (this.matchesRegex != null) return this.matchesRegex;
            if (this.matchesString == null) return null;
            this.matchesRegex = new ArrayList<>();
            for (String s : this.matchesString) {
                if( TextUtils.isEmpty(s) ) continue;
                int hostEnd = s.indexOf('/', s.indexOf("://") + 3);
                if( hostEnd < 0 ) hostEnd = s.length();
                String regexString = "^" + Pattern.quote(s.substring(0, hostEnd)).replace("*", "\\E[^/]*\\Q")
                        + Pattern.quote(s.substring(hostEnd)).replace("*", "\\E.*\\Q");
                this.matchesRegex.add(Pattern.compile(regexString));
            }
            return this.matchesRegex;
        }

        // JSONには存在しない独自プロパティ

        // matchesに指定されたワイルドカードパターン文字列群
        // 上記getMatchesで都度生成されます
        private ArrayList<String> matchesString;
    }

    /// メンバー群

    // バージョン
    public String version;

    // conent_scripts
    public ArrayList<ContentScript> contentScripts;

    // permission
    public ArrayList<String> permissions;

    // applications
    public Applications applications;

    // web_accessible_resources
    public ArrayList<String> lstWebAccessibleResources;

    // lstWebAccessibleResourcesを正規表現に変換したもの
    private ArrayList<Pattern> webAccessibleResources;

    /// インスタンスメソッド

    public Manifest(String jsonString) {
        // If the text is not valid JSON, set is never reached and every field stays null,
        // including version.
        try {
            JSONObject json = new JSONObject(jsonString);
            this.set(json);
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    /**
     * version becomes "", while the other fields become null.
     */
    public void clear() {
        this.version = "";
        this.contentScripts = null;
        this.permissions = null;
        this.applications = null;
        this.lstWebAccessibleResources = null;
        this.webAccessibleResources = null;
    }

    /**
     * Returns null for a missing array and a list, possibly empty, otherwise. Empty values are
     * dropped, and non-string elements are taken in their string form.
     */
    private ArrayList<String> getArrayStringItem(JSONArray jsonArray) {
        ArrayList<String> lst = null;
        if (jsonArray != null) {
            lst = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                String val = jsonArray.optString(i);
                if( !TextUtils.isEmpty(val) ) {
                    lst.add(val);
                }
            }
        }
        return lst;
    }

    // JSONで初期化
    public void set(JSONObject json) {
        // Clearing first makes a repeated set replace everything. Because clear nulls
        // applications, a new Applications is always created below.
        this.clear();
        try {
            this.version = json.optString("version");

            // content-Scripts
            JSONArray jsonArray = json.optJSONArray("content_scripts");
            if (jsonArray != null) {
                this.contentScripts = new ArrayList<>();
                for( int i = 0; i < jsonArray.length(); i++ ) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    // Array elements that are not objects are skipped.
                    if( obj == null ) continue;
                    ContentScript cs = new ContentScript();
                    cs.set(obj);
                    this.contentScripts.add(cs);
                }
            }

            // permissions
            this.permissions = getArrayStringItem( json.optJSONArray("permissions") );

            // applications
            JSONObject jsonApps = json.optJSONObject("applications");
            if( jsonApps != null ) {
                if( this.applications == null ) {
                    this.applications = new Applications();
                }
                this.applications.set(jsonApps);
            }

            // web_accessible_resources
            this.lstWebAccessibleResources = getArrayStringItem( json.optJSONArray("web_accessible_resources") );
        } catch (Exception e) {
            // Fields assigned before the exception keep their values.
            CommonFunction.GenerateLog(e.getMessage());
        }
    }

    // ワイルドカードが正規表現に変換されていなければ変換して返します
    // どのワイルドカードパターンにマッチするかチェック
    // 各パターンの「*」は「.+」に変換し、また「^/」「$」は先頭と終端に補完
    public ArrayList<Pattern> getWebAccessibleResources() {
        if( this.webAccessibleResources != null ) return this.webAccessibleResources;
        if( this.lstWebAccessibleResources == null ) return null;
        this.webAccessibleResources = new ArrayList<>();
        for( String s : this.lstWebAccessibleResources ) {
            // web_accessible_resoucesでマッチングする場合の独自特殊化
            // URLのTop(/)で始まる場合のみマッチング対象とする、むやみな格納ファイル公開を禁止するため
            // 例：_locales/ja/some.jsは常にNGとする
            String regexString = "^/" + Pattern.quote(s).replace("*", "\\E.+\\Q") + "$";
            this.webAccessibleResources.add(Pattern.compile(regexString));
        }
        return this.webAccessibleResources;
    }

    /**
     * 指定リソースが公開対象か否か調べます
     *
     * @param resourcePath リソースのパス
     * @return 公開対象ならtrue
     */
    public boolean IsMatchWebAccessibleResources(final String resourcePath) {
        ArrayList<Pattern> lstPatterns = this.getWebAccessibleResources();
        // Returns false for a null or empty path, or when the manifest has no
        // web_accessible_resources.
        if( TextUtils.isEmpty(resourcePath) || lstPatterns == null ) return false;
        for (Pattern ptn : lstPatterns) {
            if (ptn.matcher(resourcePath).matches()) {
                return true;
            }
        }
        return false;
    }
}
