/*
 * Polls the server every five seconds, starting at once, for the approval state of an account's
 * pending device or certificate application. Each successful result is written to the account's
 * row, and the status text, detail button and hosting screen are updated on the main thread.
 * Nothing is scheduled when the account or database is missing or both apply keys are empty.
 * Polling continues until CancelTimer is called.
 */
package jp.calrarel.SSO;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.calrarel.API.StatusCheckApplyManager;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

/**
 * 申請画面からの結果（端末登録・クライアント証明書の承認状態）を取得するタイマー
 * @description		ログイン画面の表示中、申請キーの承認状態を定期的に確認してアカウントと画面に反映する
 */
public class StatusCheckTimer {
	private static final long INTERVAL = 5000;									//確認間隔（ミリ秒）
	private Timer timer;

	public StatusCheckTimer(final Context context, int userNumber, final String userAgent, final Button detailButton,
			final TextView statusText, final Userdb db, final UserInformation user) {
		if (user == null || db == null || (TextUtils.isEmpty(user.getApplyKey()) && TextUtils.isEmpty(user.getClientCertApplyKey()))) {
			return;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer's background thread, so the blocking request stays off
				// the UI thread. A result whose first element is not 0 is skipped until the next
				// tick.
				final StatusCheckApplyManager manager = new StatusCheckApplyManager(context, user.getConnect());
				String uid = "".equals(user.getAddress()) ? user.getEmployeeid() : user.getAddress();
				manager.setUid(uid, user.getDomain(), user.getApplyKey(), user.getClientCertApplyKey(), userAgent);
				if (!"0".equals(manager.ApiRequest()[0])) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// A tick already queued before CancelTimer cleared the field is dropped
						// here.
						if (timer == null) {
							return;
						}
						// Without a device apply key, the stored device status is kept and only
						// the certificate fields come from the server.
						int status = TextUtils.isEmpty(user.getApplyKey()) ? user.getApprovalStatus() : manager.getApprovalStatus();
						user.setId(userNumber);
						user.setApprovalStatus(status);
						user.setApprovalComment(manager.getApprovalComment());
						user.setClientCertApprovalStatus(manager.getClientCertApprovalStatus());
						user.setClientCertApprovalComment(manager.getClientCertApprovalComment());
						db.update(user);
						statusText.setText(CommonFunction.getApprovalStatusMessage(status, user.getClientCertApprovalStatus(), context));
						boolean comment = !TextUtils.isEmpty(user.getApprovalComment()) || !TextUtils.isEmpty(user.getClientCertApprovalComment());
						// The detail button appears only when either approval comment is
						// non-empty. The context must implement statusCheckCon, or the next cast
						// fails on the first successful tick.
						detailButton.setVisibility(comment ? View.VISIBLE : View.GONE);
						((statusCheckCon) context).StatusUIUpDate(status, user.getApprovalComment());
					}
				});
			}
		}, 0, INTERVAL);
	}

	/**
	 * タイマーの停止
	 */
	public void CancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
