/*
 * Checks two effects of a cold start through StartApp.launch: the launcher activity is
 * MainActivity showing the app's version, and bookmarks saved under the old key of server host and
 * mail address are moved into the account's number-keyed database. After the move the old database
 * is empty and the old server preference is blank.
 */
package jp.calrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.List;

import jp.calrarel.FAVO.Favorite;
import jp.calrarel.SSO.MainActivity;
import jp.calrarel.SSO.MyDBHelper;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.Userdb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts as the manifest says: its launcher activity is the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheLoginScreenWithItsVersion() {
        // StartApp.launch returns whatever activity the launcher intent starts, hence the type
        // check.
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("Version 5.12", ((TextView) activity.findViewById(R.id.a1_textVersion)).getText().toString());
    }

    @Test
    public void bookmarksKeptUnderTheOldServerAndMailNameMoveToTheAccountAtStart() {
        Context context = RuntimeEnvironment.getApplication();
        // Stored as the default account, which gives it the number the bookmarks are moved under.
        TestSupport.addAccount("user@example.com", "password1", true);
        // The first entry of this string array is the preference key that held the old server
        // host.
        String oldKey = context.getResources().getStringArray(R.array.preference_ary_connect_url)[0];
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(oldKey, "sso.example.com").commit();
        Favorite favorite = new Favorite();
        favorite.setTitle("Old page");
        favorite.setUrl("https://sso.example.com/old");
        // The bookmark is saved the old way, under a database keyed by server host and mail
        // address.
        new MyDBHelper(context, "sso.example.com", "user@example.com").insert(favorite);

        StartApp.launch();

        // The number of the only stored account.
        int number = new Userdb(context).selectAll(context).get(0).getNumber();
        // The new database is keyed by the literal NEW plus that number.
        List<Favorite> moved = new MyDBHelper(context, "NEW", "" + number).selectAll();
        assertEquals(1, moved.size());
        assertEquals("https://sso.example.com/old", moved.get(0).getUrl());
        // Moved, not copied: the old database holds nothing afterwards.
        assertTrue(new MyDBHelper(context, "sso.example.com", "user@example.com").selectAll().isEmpty());
        // The old server preference is emptied as well.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(oldKey, ""));
    }
}
