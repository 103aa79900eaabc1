package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 6: sign in from the login screen against the stand-in and reach the browser. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void server() {
        TestSupport.server();
    }

    @Test
    public void storedPasswordSignsInAtOnceAndOpensTheBrowserOnTheSsoPage() {
        addAccount("user@example.com", "password1", true);
        Activity main = StartApp.launch();
        main.findViewById(R.id.a1_btnLogin).performClick();
        TestSupport.started(main, BrowserAct.class);
        assertTrue(BundleContents.SSODEVICE, BundleContents.SSODEVICE.startsWith("https://127.0.0.1:18443/example.com/sso?"));
        assertEquals("user@example.com", BundleContents.RMAILADDRESS);
    }
}
