/*
 * Requests the Firebase instance ID token unless one is already cached in the static registerId
 * field. On a successful asynchronous result, the token is cached and also written to the default
 * preferences under the second entry of preference_ary_favorite_logout. A failed task is only
 * logged and leaves the field unset, so the next call requests again.
 */
package jp.calrarel.WEB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import jp.calrarel.SSO.R;

public class RegisterID {

    private static String registerId;

    private static String broadcastMessage;
    private static BroadcastReceiver gcmReceiver;
    private static IntentFilter gcmFilter;
    static SharedPreferences pref;

    public static void getRegisterID(final Context context) {

        // registerId stays null until a listener succeeds, so every call made before then starts
        // another request.
        if (("".equals(registerId) || registerId == null)) {

            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w("", "getInstanceId failed", task.getException());
                                return;
                            }
                            // Get new Instance ID token
                            registerId = task.getResult().getToken();
                            Log.d("", "registerId:" + registerId);
                            // Uses the Context from the call that started this request, after the
                            // task completes.
                            pref = PreferenceManager.getDefaultSharedPreferences(context);
                            SharedPreferences.Editor editor = pref.edit();
                            // Same array whose first entry LockActivity uses as its logout-state
                            // key.
                            editor.putString(context.getResources().getStringArray(R.array.preference_ary_favorite_logout)[1], registerId);
                            editor.commit();
                        }
                    });
        }

    }
}
