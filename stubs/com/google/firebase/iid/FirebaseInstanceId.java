// Stand-in for Firebase's FirebaseInstanceId (Google's push servers cannot be reached here). The
// token is an instance id made once on the device and kept in the app's own preferences, so the
// same token comes back each time, as with the real service.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final String PREFS = "com.google.firebase.iid.standin";

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId();
    }

    public Task<InstanceIdResult> getInstanceId() {
        try {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[24];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b));
                }
                token = sb.toString();
                prefs.edit().putString("token", token).commit();
            }
            return new Task<InstanceIdResult>(new InstanceIdResult(token), null);
        } catch (IllegalStateException e) {
            return new Task<InstanceIdResult>(null, e);
        }
    }
}
