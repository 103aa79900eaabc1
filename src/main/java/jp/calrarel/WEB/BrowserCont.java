/*
 * Interface implemented by whatever hosts LightningV views, which call back into it to open, show
 * and delete tabs, report progress and URL changes, handle file choosers, window creation and long
 * presses, and control the action bar. It also stores small shared values: a mailto string and
 * basic-auth data set from a host and realm.
 */
package jp.calrarel.WEB;

import android.app.Activity;
import android.net.Uri;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.HashMap;

public interface BrowserCont {
    boolean getIsAvailableClipboard();

    void setBrowser(LightningV lightningV);

    void updateProgress(int progress);

    boolean CheckView(LightningV lightningV);

    /**
         * 初期表示するURLを取得する
         */
    String getInitialURL();

    void onHideCustomView();

    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams);

    void openFileChooser(ValueCallback<Uri> uploadMsg);

    /**
     * The from argument is a caller code; LightningDownloadListener passes 6 when it opens a tab
     * for a googleusercontent download.
     */
    void newTab(String url, boolean show, boolean clearData, int from);

    void CalrarelCheck(boolean ComplateFlag, LightningV lightningV);

    void onCreateWindow(boolean isUserGesture,Message resultMsg);

    /**
     * LightningDownloadListener passes type 4 when a download starts in a view whose WebView has
     * no URL.
     */
    void deletetab(LightningV lightningV, int typeFlg);

    void showTab(LightningV lightningV);

    boolean CalrarelCheck();

    Activity getActivity();

    void OpenFileChooser(ValueCallback<Uri[]> mFilePathCallback);

    void setMailToString(String mailto);

    String getMailToString();

    boolean getIsAvailabeAttachFilePreview();

    void longClickPage(String url);


    void onLongPress();

    HashMap<String, String> getBasicData();

    void setBasicData(String host, String realm);

    void cahngePosisionDrawerList(LightningV lightningV);

    void update();

    void showActionBar();

    void hideActionBar();

    boolean isActionBarShowing();

    void updateUrl(String url);


}
