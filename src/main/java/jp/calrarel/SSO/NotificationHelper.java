/*
 * Wraps a Context to build, post and cancel status-bar notifications. On Android O and later, the
 * constructor registers the "general" channel, and each builder is created on that channel id.
 * getNotification returns a configured builder, notify builds and posts it under an id, and
 * cancelAll removes all of this app's notifications. The NotificationManager is fetched lazily
 * once and reused.
 */
package jp.calrarel.SSO;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;

/**
 *
 *  プッシュ通知のヘルパークラス
 *
 */

public class NotificationHelper extends ContextWrapper {

    /**
     * Channel id used both when registering the channel and when creating builders; the two must
     * match or O+ notifications have no valid channel.
     */
    private static final String CHANNEL_GENERAL_ID = "general";

    /**
     * Cached by getManager; left null until the first call needs it.
     */
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);

        // Channels exist only from API 26 (O); re-creating a channel with the same id on later
        // constructions is accepted by the platform.
        if (isOreoOrLater()) {
            // 通知チャンネルの作成
            NotificationChannel channel = new NotificationChannel(CHANNEL_GENERAL_ID,
                    "General Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            // 作成した通知チャンネルを登録
            getManager().createNotificationChannel(channel);
        }
    }

    // Notificationのビルダー生成
    public Notification.Builder getNotification(int icon, String param, CharSequence title,
                                                CharSequence body, PendingIntent pendingIntent,
                                                Uri sound, PendingIntent pendingDeleteIntent) {
        // Current time in milliseconds, shown as the notification's timestamp.
        long when = System.currentTimeMillis(); // Now
        Notification.Builder builder;
        // On O and later the builder must carry the channel id; older versions use the deprecated
        // single-argument constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(this, CHANNEL_GENERAL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        // The two chains differ only in setDeleteIntent, which is added only when a delete intent
        // is given. Note the argument shift: param becomes the title, title becomes the content
        // text, and body becomes the sub-text.
        if (pendingDeleteIntent != null) {
            return builder.setContentTitle(param)
                    .setContentText(title)
                    .setSubText(body)
                    .setSmallIcon(icon)
                    .setWhen(when)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                    .setDeleteIntent(pendingDeleteIntent);
        } else {
            return builder.setContentTitle(param)
                    .setContentText(title)
                    .setSubText(body)
                    .setSmallIcon(icon)
                    .setWhen(when)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setSound(sound)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

    }

    // 通知の発行
    public void notify(int id, Notification.Builder notification) {
        // The builder is built at posting time; posting again with the same id replaces the
        // earlier notification.
        getManager().notify(id, notification.build());
    }

    // Notificationを全てキャンセル
    public void cancelAll() {
        getManager().cancelAll();
    }

    private NotificationManager getManager() {
        // Lazy lookup, so the constructor's first getManager call fills the cache on O and later.
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }


    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
