/*
 * Lock screen that asks for the stored security code before the app can be used again. onResume
 * reads a logout state from the default preferences: AUTOLOGOUT or an empty value closes the
 * screen at once, and any other value shows a non-cancelable dialog. A matching code clears the
 * state, sets the lock check on the FavoriteLoadURL application object and finishes. A wrong code
 * reopens the dialog with extra text. The sign-out button stores AUTOLOGOUT and finishes.
 */
package jp.calrarel.WEB;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.R;

public class LockActivity extends Activity {

    EditText pass;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_view);
        // 端末のテーマを取得する
        Configuration config = getResources().getConfiguration();

        // RelativeLayoutを取得する
        RelativeLayout relativeLayout = findViewById(R.id.a1_top_main_layout_lock_view);
        TextView lock = findViewById(R.id.text_lock_view);
        // uiMode is compared as a whole value, not masked, so a phone in dark mode (0x20 | 0x01 =
        // 0x21) takes the third branch. Any value not listed, including a normal-type light
        // device, gets the light colors.
        if (config.uiMode == Configuration.UI_MODE_NIGHT_YES) {
            // 暗めのテーマ

            relativeLayout.setBackgroundColor(Color.DKGRAY);
            lock.setTextColor(Color.WHITE);
        } else if (config.uiMode == Configuration.UI_MODE_NIGHT_NO) {
            // 標準のテーマ

            relativeLayout.setBackgroundColor(Color.WHITE);
            lock.setTextColor(Color.BLACK);
        } else if (config.uiMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {
            // 暗めのテーマ(通常の端末)
            relativeLayout.setBackgroundColor(Color.DKGRAY);
            lock.setTextColor(Color.WHITE);
        } else {
            // その他

            relativeLayout.setBackgroundColor(Color.WHITE);
            lock.setTextColor(Color.BLACK);
        }

        // Set here because onResume, which always runs after onCreate, reads it.
        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The key is the first entry of preference_ary_favorite_logout; RegisterID stores its
        // token under the second entry of the same array.
        String state = pref.getString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
        if ("AUTOLOGOUT".equals(state)) {
            //ログアウト済み
            finish();

        } else if ("".equals(state)) {
            finish();
        } else {
            // Runs on every resume while the state is neither empty nor AUTOLOGOUT.
            showLockDialog("");
        }
    }

    public void showLockDialog(String error) {
        // The given text is appended after the standard lock message; the first call passes "", so
        // only that message appears.
        error = CommonFunction.getLanguae(this, R.string.LOCK_NOW_MESSAGE, "LOCK_NOW_MESSAGE") + error;
        final AlertDialog.Builder dlg = new AlertDialog.Builder(LockActivity.this);

        dlg.setTitle(CommonFunction.getLanguae(this, R.string.LOCK_NOW, "LOCK_NOW"));
        dlg.setMessage(error);
        // EditViewに表示するビューを作成

        LayoutInflater inflater = LayoutInflater.from(this);
        final View view = inflater.inflate(R.layout.input_dialog, null);
        // pass is reassigned each time the dialog is built, so the OK listener reads the field of
        // the dialog currently shown.
        pass = view.findViewById(R.id.editText);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // ダイアログのレイアウトにビューを設置
        dlg.setView(view);
        // ボタンを設置
        //はい
        dlg.setPositiveButton(CommonFunction.getLanguae(this, R.string.DIALOG_BUTTON_OK, "OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                String code = pass.getText().toString();
                String securityCode = pref.getString(getResources().getStringArray(R.array.preference_ary_security_code)[0], "");
                // Compared as plain text with the stored security code.
                if (code.equals(securityCode)) {
                    SharedPreferences.Editor editor = pref.edit();
                    // Emptying the state makes the next onResume finish at once instead of locking
                    // again.
                    editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "");
                    editor.commit();
                    // The cast requires the application class to be FavoriteLoadURL.
                    FavoriteLoadURL instance = (FavoriteLoadURL) getApplicationContext();
                    instance.setLockCheack(true);
                    finish();
                } else {

                    // On a wrong code the dialog is rebuilt with the LOCK_NOW text appended; there
                    // is no limit on attempts.
                    showLockDialog(CommonFunction.getLanguae(LockActivity.this, R.string.LOCK_NOW, "LOCK_NOW"));
                }

            }
        });

        //いいえ
        dlg.setNegativeButton(CommonFunction.getLanguae(this, R.string.BROWSER_MENU_SIGN_OUT, "BROWSER_MENU_SIGN_OUT"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                                int which) {
                SharedPreferences.Editor editor = pref.edit();
                // AUTOLOGOUT makes later onResume calls finish without showing the dialog.
                editor.putString(getResources().getStringArray(R.array.preference_ary_favorite_logout)[0], "AUTOLOGOUT");
                editor.commit();
                finish();
            }
        });
        // Non-cancelable, so back or an outside tap cannot dismiss the lock without choosing OK or
        // sign-out.
        dlg.setCancelable(false);
        dlg.show();
    }

}
