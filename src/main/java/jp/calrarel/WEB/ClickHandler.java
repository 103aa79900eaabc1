/*
 * Runs on the main looper and forwards the "url" from a message's data to longClickPage, but only
 * when the context is a BrowserCont.
 */
package jp.calrarel.WEB;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * requestFocusNodeHrefの結果（長押しされたリンク）をブラウザに渡すハンドラ
 */
public class ClickHandler extends Handler {
	private final Context context;

	public ClickHandler(Context context) {
		// Using the main looper makes handleMessage run on the UI thread whatever thread sends the
		// message.
		super(Looper.getMainLooper());
		this.context = context;
	}

	@Override
	public void handleMessage(Message msg) {
		String url = msg.getData().getString("url");
		if (url != null && context instanceof BrowserCont) {
			((BrowserCont) context).longClickPage(url);
		}
	}
}
