package jp.calrarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import jp.calrarel.SSO.MainActivity;
import jp.calrarel.SSO.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts as the manifest says: its launcher activity is the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherActivityShowsTheLoginScreenWithItsVersion() {
        Activity activity = StartApp.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals("Version 5.12", ((TextView) activity.findViewById(R.id.a1_textVersion)).getText().toString());
    }
}
