/*
 * Turns each pushed data message into a notification built by NotificationHelper. The title and
 * body come from the data map's title and body entries. Tapping opens PushDialogActivity with the
 * message's URL, and dismissing sends a broadcast to NotificationReceiver.
 */
package jp.calrarel.FCM;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.calrarel.SSO.NotificationHelper;
import jp.calrarel.SSO.PushDialogActivity;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.NotificationReceiver;

/**
 * Receives pushed messages: shows each as a notification whose tap hands its link to the browser.
 */
public class FCMService extends FirebaseMessagingService {

	/** One id: the newest message replaces the earlier one (notification_mode=newest) **/
	private static final int NOTIFICATION_ID = 1;

	@Override
	public void onMessageReceived(RemoteMessage message) {

		Map<String, String> data = message.getData();

		// タップでリンクをブラウザへ渡す
		Intent intent = new Intent(this, PushDialogActivity.class);
		intent.putExtra("URL", data.get("URL"));
		// NEW_TASK is needed because the activity is started from a service context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT refreshes the extras of the existing pending intent with request
		// code 0, so a tap delivers the latest message's URL.
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0,
				new Intent(this, NotificationReceiver.class), PendingIntent.FLAG_IMMUTABLE);

		// 通知の発行
		NotificationHelper mNotification = new NotificationHelper(this);
		mNotification.notify(NOTIFICATION_ID, mNotification.getNotification(R.drawable.calrarel,
				getString(R.string.app_name), data.get("title"), data.get("body"), pending,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), deleteIntent));
	}
}
