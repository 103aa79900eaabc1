package jp.calrarel;

import static jp.calrarel.PageTest.FILES;
import static jp.calrarel.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEBEXT.BrowserExtensionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.Account;
import standin.StandInServer;

/** Issue 10: the policy's browser extensions are installed, updated and run on the pages they match. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtensionTest.LoadedUrls.class)
public class ExtensionTest {
    private static final String ID = "sampleext";
    private StandInServer server;

    @Before
    public void freshProcess() {
        server = TestSupport.server();
        server.setExtensionVersion(ID, "1.0.0");
        ReflectionHelpers.setStaticField(BrowserExtensionManager.class, "extensionRootFolder", "");
    }

    @After
    public void servedVersionBack() {
        server.setExtensionVersion(ID, "1.0.0");
    }

    @Test
    public void signInInstallsTheExtensionWhichRunsOnMatchingPagesAndServesItsImages() throws Exception {
        BrowserAct browser = PageTest.signIn(new Account("ext@example.com", "password1"));
        File installed = installed("1.0.0");
        WebView page = PageTest.open(browser, FILES);
        List<String> run = Shadow.<LoadedUrls>extract(page).urls;
        assertTrue(run.toString(), run.contains("javascript:document.body.setAttribute('data-" + ID + "', '1.0.0');\r\n "));
        assertTrue(run.toString(), run.stream().anyMatch(u -> u.startsWith("javascript:(function(){function injectCss()")
            && u.contains("url(https:\\/\\/stoextres." + ID + "\\/images\\/icon.png)")));
        WebView other = PageTest.open(browser, StandInServer.BASE + "example.com/sso");
        assertFalse(Shadow.<LoadedUrls>extract(other).urls.stream().anyMatch(u -> u.contains(ID)));

        WebViewClient client = org.robolectric.Shadows.shadowOf(page).getWebViewClient();
        WebResourceResponse icon = client.shouldInterceptRequest(page, PageTest.get("https://stoextres." + ID + "/images/icon.png"));
        assertEquals("image/png", icon.getMimeType());
        assertArrayEquals(Files.readAllBytes(new File(installed, "images/icon.png").toPath()), icon.getData().readAllBytes());
        assertNull(client.shouldInterceptRequest(page, PageTest.get("https://stoextres." + ID + "/content.js")));
    }

    @Test
    public void nextSignInUpdatesToTheNewerServedVersion() throws Exception {
        Account a = new Account("extupdate@example.com", "password1");
        PageTest.signIn(a);
        File old = installed("1.0.0");
        server.setExtensionVersion(ID, "1.0.1");
        BrowserAct browser = PageTest.signIn(a);
        installed("1.0.1");
        waitFor("the old version removed", () -> !old.exists());   // removed on the download thread after the new one is set
        String record = new String(Files.readAllBytes(new File(root(), "installedExtensions.json").toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"" + ID + "\":{\"version\":\"1.0.1\"}}", record);
        List<String> run = Shadow.<LoadedUrls>extract(PageTest.open(browser, FILES)).urls;
        assertTrue(run.toString(), run.contains("javascript:document.body.setAttribute('data-" + ID + "', '1.0.1');\r\n "));
    }

    private static File root() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "BrowserExtensions");
    }

    /** The version's folder, once the extension manager has it installed and its manifest loaded. */
    private static File installed(String version) {
        File folder = new File(root(), ID + "/" + version);
        waitFor(ID + " " + version + " installed", () -> new File(folder, "manifest.json").isFile()
            && FavoriteLoadURL.getInstance().browserExtensionManager.manifests.containsKey(ID)
            && version.equals(FavoriteLoadURL.getInstance().browserExtensionManager.manifests.get(ID).version));
        return folder;
    }

    /** Keeps every URL the app loads into a WebView, javascript: ones included. */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
