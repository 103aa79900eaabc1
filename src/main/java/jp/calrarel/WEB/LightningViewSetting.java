/*
 * Builds javascript: URLs that a WebView can load to act on the current page.
 * DefaultSubstitutionInput returns a fixed script only for the Gmail host. DeputizeConfigCheck
 * compares the page URL, without its query, with the action URL of each DeputizeConfig in
 * BundleContents.DEPUTIZECONFIGARRAY. On a match it emits the securitybrowset raw resource, then
 * code that calls getForm, getElementsForm, getElements and pushButton to fill the configured
 * inputs and press the login button. escapeJs keeps configured values inside single-quoted
 * JavaScript strings.
 */
package jp.calrarel.WEB;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;

import jp.calrarel.API.DeputizeConfig;
import jp.calrarel.API.Params;
import jp.calrarel.CSI.BundleContents;
import jp.calrarel.SSO.R;

/**
 * LightningViewで使用する特別な設定。
 * <p/>
 */
public class LightningViewSetting {


    /***
     * 自動入力処理
     */
    public static String DefaultSubstitutionInput(String urlstr) {

        // WebKitによるアクセス先URLで振り分け。
        urlstr = (TextUtils.isEmpty(urlstr)) ? "" : urlstr;
        // Caret is percent-encoded first because URI.create throws IllegalArgumentException on a
        // raw ^. An empty or null input becomes "", which parses with a null host and falls
        // through to the empty result.
        urlstr = urlstr.replaceAll("\\^", "%5E");
        String host = URI.create(urlstr).getHost();
        String jsCode = "";

        // 各種フィルター(パターンディテクター)の処理。
        if ("mail.google.com".equals(host)) {

            // Gmail用のフィルターコード。
            jsCode = "javascript:";
            // Clicks a descendant of the sdppromo element reached by fixed child indexes 0, 1, 0,
            // 0, only when that element exists and has children.
            jsCode += "var element = document.getElementById('sdppromo');\n";

            jsCode += "if(element !== null){\n";
            jsCode += "if(element.childNodes.length !== 0){\n";
            jsCode += "element = element.childNodes[0].childNodes[1].childNodes[0].childNodes[0];\n";
            jsCode += "element.click();\n";
            jsCode += "}\n";
            jsCode += "}\n";

            return jsCode;
        } else if ("calendar.google.com".equals(host)) {
        }
        // Reached for the calendar host, whose branch is empty, and for every other host.
        return "";
    }

    /**
     * 代理処理チェック
     */
    public static String DeputizeConfigCheck(String urlstr, Context context) {
        // WebKitによるアクセス先URLで振り分け。
        ArrayList<DeputizeConfig> DeputizeConfigArray = BundleContents.DEPUTIZECONFIGARRAY;
        // Stays empty unless a config matches. If several configs match, each match rebuilds
        // jsCode, so the last one wins.
        String jsCode = "";
        if (DeputizeConfigArray != null) {
            for (DeputizeConfig deputizeConfig : DeputizeConfigArray) {
                // The query is cut off and urlstr is overwritten inside the loop; splitting again
                // on later iterations changes nothing because no ? remains. Example: a URL ending
                // in /login?next=1 is compared as the same URL ending in /login.
                String[] arryURL = urlstr.split("\\?");
                urlstr = arryURL[0];
                Log.d("", "DeputizeConfigCheckUrl" + ":" + deputizeConfig.getActionURL());
                if (urlstr.equals(deputizeConfig.getActionURL())) {
                    InputStream is = null;
                    try {
                        is = context.getResources().openRawResource(R.raw.securitybrowset);
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuilder out = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null) {
                            out.append(line);
                        }
                        jsCode = out.toString();
                        jsCode = "javascript:" + jsCode;
                        // Each configured selector goes through escapeJs, so a quote or backslash
                        // in the configuration cannot close the string literal early.
                        jsCode += "var forms = getForm('" + escapeJs(deputizeConfig.getLoginFormID()) + "','" + escapeJs(deputizeConfig.getLoginFormName()) + "','" + escapeJs(deputizeConfig.getLoginFormClass()) + "');\n";

                        jsCode += "var elements = [];\n";
                        // For each parameter, inputs are searched inside the found forms. When no
                        // form was found, a page-wide getElements lookup runs only if all three
                        // form selectors are empty. Every element found gets the configured value.
                        for (Params params : deputizeConfig.getParamArr()) {

                            jsCode += "if(forms.length != 0){\n";
                            jsCode += "elements = getElementsForm(forms,'" + escapeJs(params.getInputID()) + "','" + escapeJs(params.getInputName()) + "','" + escapeJs(params.getInputClass()) + "');\n";
                            jsCode += "}else{\n";
                            jsCode += "if(''=='" + escapeJs(deputizeConfig.getLoginFormID()) + "'&&''=='" + escapeJs(deputizeConfig.getLoginFormName()) + "'&&''=='" + escapeJs(deputizeConfig.getLoginFormClass()) + "'){\n";
                            jsCode += "elements = getElements('" + escapeJs(params.getInputID()) + "','" + escapeJs(params.getInputName()) + "','" + escapeJs(params.getInputClass()) + "');\n";
                            jsCode += "}\n";
                            jsCode += "}\n";

                            jsCode += "for (var i = 0; i < elements.length; ++i) {\n";
                            jsCode += "elements[i].value = '" + escapeJs(params.getInputValue()) + "';\n";
                            jsCode += "}\n";
                        }

                        // The login button is searched inside the forms when any were found,
                        // otherwise page-wide whatever the form selectors are. Each match is
                        // passed to pushButton.
                        jsCode += "if(forms.length != 0){\n";
                        jsCode += "elements = getElementsForm(forms,'" + escapeJs(deputizeConfig.getLoginBtnID()) + "','" + escapeJs(deputizeConfig.getLoginBtnName()) + "','" + escapeJs(deputizeConfig.getLoginBtnClass()) + "');\n";
                        jsCode += "}else{\n";
                        jsCode += "elements = getElements('" + escapeJs(deputizeConfig.getLoginBtnID()) + "','" + escapeJs(deputizeConfig.getLoginBtnName()) + "','" + escapeJs(deputizeConfig.getLoginBtnClass()) + "');\n";
                        jsCode += "}\n";
                        jsCode += "for (var i = 0; i < elements.length; ++i) {\n";
                        jsCode += "pushButton(elements[i]);\n";
                        jsCode += "}\n";
                        // Hides the second child of the parent of the first element named
                        // "identifier".
                        jsCode += "document.getElementsByName(\"identifier\")[0].parentNode.children[1].hidden = true;" ;

                        // On the Google accounts origin, clicks the fourth button when the page
                        // has exactly five buttons, otherwise the third button when it has at
                        // least three.
                        jsCode +="if(window.origin == 'https://accounts.google.com'){if(document.getElementsByTagName('button').length ==5){document.getElementsByTagName('button')[3].click();}else " ;
                        jsCode += "    if(document.getElementsByTagName('button').length >= 3)" ;
                        jsCode +="{        document.getElementsByTagName('button')[2].click();    }" ;
                            jsCode += "}";

                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }

            }
        }
        // 入力値を含むため、コード本体はログに出さない
        Log.d("", "DeputizeConfigCheck" + ":" + jsCode.length());
        return jsCode;
    }

    /**
     * '…'で囲むJavaScript文字列に入れる値のエスケープ(javascript: URLは%を復号するため%も)
     */
    static String escapeJs(String value) {
        // String.valueOf turns null into "null". Backslashes are doubled first, so the backslashes
        // added by the later replacements are not doubled again. CR and LF become escapes so the
        // literal stays on one line. Example: it's 50% becomes it\'s 50\x25.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25").replace("\n", "\\n").replace("\r", "\\r");
    }

}
