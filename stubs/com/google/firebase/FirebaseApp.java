// Stand-in for Firebase's FirebaseApp (Google's push servers cannot be reached here): keeps the
// application context and options that initializeApp is given, for FirebaseInstanceId.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;
    final Context context;
    final FirebaseOptions options;

    private FirebaseApp(Context context, FirebaseOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (instance == null) {
            instance = new FirebaseApp(context, options);
        }
        return instance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
