/*
 * On any broadcast it receives, writes "0" to the default-preferences key named by the first entry
 * of preference_ary_push, using commit() so it is stored before onReceive returns.
 */
package jp.calrarel.WEB;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import jp.calrarel.SSO.R;

public class NotificationReceiver extends BroadcastReceiver {
    SharedPreferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getResources().getStringArray(R.array.preference_ary_push)[0], "0");
        editor.commit();
    }
}
