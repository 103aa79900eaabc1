/*
 * Checks that BrowserAct survives process death. After sign-in and a second tab, the test saves
 * the instance state, clears the BundleContents statics that carry the session, and rebuilds the
 * browser from the saved bundle. It then expects the SSO address, the shared-bookmark URL, the
 * first deputize action URL and both tabs to be restored.
 */
package jp.calrarel;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The browser keeps its tabs and the session's settings when the system recreates it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserRestoreTest {

    @Test
    public void recreatedBrowserReopensItsTabsWithTheSessionSettings() {
        TestSupport.server();
        TestSupport.addAccount("user@example.com", "password1", true);
        android.app.Activity main = StartApp.launch();
        main.findViewById(R.id.a1_btnLogin).performClick();
        Intent intent = TestSupport.started(main, BrowserAct.class);
        ActivityController<BrowserAct> controller = Robolectric.buildActivity(BrowserAct.class, intent).setup();
        BrowserAct browser = controller.get();
        // A second tab is opened so that the restore has two tabs to bring back.
        browser.newTab("https://127.0.0.1:18443/files/", true, false, 1);
        String sso = BundleContents.SSODEVICE;
        // The values are kept before they are cleared so that they can be compared after the
        // restore.
        String action = BundleContents.DEPUTIZECONFIGARRAY.get(0).getActionURL();

        Bundle saved = new Bundle();
        // The controller saves the instance state as the system would before ending the process.
        controller.saveInstanceState(saved);
        // what the system keeps when it ends the process: the bundle, not the app's statics
        BundleContents.SSODEVICE = null;
        BundleContents.SHAREDBMURL = null;
        BundleContents.DEPUTIZECONFIGARRAY = new ArrayList<>();
        // The browser is rebuilt with the same intent and the saved bundle, so anything restored
        // can only come from the bundle.
        BrowserAct again = Robolectric.buildActivity(BrowserAct.class, intent).setup(saved).get();

        assertEquals(sso, BundleContents.SSODEVICE);
        assertEquals("https://127.0.0.1:18443/files/", BundleContents.SHAREDBMURL.get(0));
        assertEquals(action, BundleContents.DEPUTIZECONFIGARRAY.get(0).getActionURL());
        // The drawer lists both tabs: the sign-in tab and the one opened above.
        assertEquals(2, ((ListView) again.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }
}
