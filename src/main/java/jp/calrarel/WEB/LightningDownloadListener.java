/*
 * Handles downloads started in a LightningV's WebView. With attachment preview enabled, the
 * download's url, mimetype, contentDisposition and userAgent go as extras to the imageView
 * activity; for other file types from googleusercontent URLs, a new tab is opened one second later
 * instead. The tab URL is the google_docs_url string resource followed by the encoded download
 * URL. With preview disabled, a non-cancelable alert is shown. In both modes, a view whose WebView
 * has no URL is removed through BrowserCont.
 */
package jp.calrarel.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.image.imageView;

public class LightningDownloadListener implements DownloadListener {
    private WebView webView;
    private boolean IsAvailabeAttachFilePreview;
    private Activity mActivity;
    private LightningV lightning;
    private BrowserCont mBrowserController;

    LightningDownloadListener(Activity mactivity, LightningV lightningV, boolean IsAvailabeAttachFilePreview, BrowserCont BrowserController) {
        this.mActivity = mactivity;
        this.IsAvailabeAttachFilePreview = IsAvailabeAttachFilePreview;
        this.lightning = lightningV;
        webView = lightningV.getWebView();
        this.mBrowserController = BrowserController;
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, long contentLength) {
        if (IsAvailabeAttachFilePreview) {
            // A WebView with a null URL has no page to show, so its tab is deleted with type 4
            // before the download is routed.
            if (webView.getUrl() == null) {
                mBrowserController.deletetab(lightning, 4);
            }

            Intent mIntent = new Intent(mActivity, imageView.class);
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("mimetype", mimetype);
            extras.putString("contentDisposition", contentDisposition);
            extras.putString("userAgent", userAgent);
            Log.d("", "googleusercontent:" + mimetype);
            // zip, pdf, png and jpeg types always go to imageView, and so does any URL without
            // "googleusercontent". Only other types from googleusercontent URLs take the delayed
            // branch. Example: a text/plain file from a googleusercontent URL opens a new tab,
            // while the same file from another host goes to imageView.
            if(mimetype.contains("application/zip") || mimetype.contains("application/pdf") ||
                    mimetype.contains("image/png")|| mimetype.contains("image/jpeg")|| mimetype.contains("image/jpg") || !url.contains("googleusercontent")){
                mIntent.putExtras(extras);
                mActivity.startActivity(mIntent);
            }else{
                // The URL is encoded and the resource string read when the Runnable is built. The
                // tab opens 1000 ms later on the main looper: shown (true), data not cleared
                // (false), source code 6.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    String encodedUrl = CommonFunction.URLEncode(url, "UTF-8");
                    String DocsUrl =  mActivity.getString(R.string.google_docs_url);
                    @Override
                    public void run() {
                        mBrowserController.newTab(DocsUrl+encodedUrl,true,false,6);
                    }
                }, 1000);
            }

        }
        else {
            alertView();
            if (webView.getUrl() == null) {
                mBrowserController.deletetab(lightning, 4);
            }

        }

    }

    /**
     * Non-cancelable alert whose title, message and button text come from
     * CommonFunction.getLanguae. The button has no listener, so tapping it only dismisses the
     * alert.
     */
    public void alertView() {
        new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(CommonFunction.getLanguae(mActivity, R.string.FILE_SHOW_TITLE, "FILE_SHOW_TITLE"))
                .setMessage(CommonFunction.getLanguae(mActivity, R.string.FILE_SHOW_MESSAGE, "FILE_SHOW_MESSAGE"))
                .setPositiveButton(CommonFunction.getLanguae(mActivity, R.string.DIALOG_BUTTON_CLOSE, "DIALOG_BUTTON_CLOSE"), null)
                .setCancelable(false)
                .show();
    }


    /**
     * Gives the URL to whichever external app handles ACTION_VIEW for it.
     */
    public void NewWindowOpen(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mActivity.startActivity(intent);
    }
}
