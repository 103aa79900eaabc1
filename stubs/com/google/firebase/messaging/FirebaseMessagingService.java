// Stand-in for Firebase's FirebaseMessagingService (Google's push servers cannot be reached here):
// the service that the messaging host hands each pushed message to, through onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
