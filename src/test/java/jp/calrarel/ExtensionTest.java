/*
 * Checks under Robolectric that signing in installs the browser extension the account's policy
 * names, that its script and CSS run only on pages whose host matches, that its images are served
 * from the installed folder, and that a newer served version replaces the old one. Each test signs
 * in through PageTest against the server from TestSupport.server. It then waits with installed()
 * until the version folder holds manifest.json and the extension manager's manifests map reports
 * that version. The LoadedUrls shadow, registered for every WebView through @Config, records each
 * loadUrl call so the injected javascript: URLs can be searched. The served extension version
 * lives on the server, so it is set to 1.0.0 before and after every test.
 */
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

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEBEXT.BrowserExtensionManager;
import jp.calrarel.WEBEXT.Manifest;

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

/** The policy's browser extensions are installed, updated and run on the pages they match. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExtensionTest.LoadedUrls.class)
public class ExtensionTest {
    /**
     * One value used as the extension id in the policy, the folder name under root(), the data
     * attribute the content script sets, and the host suffix of the resource URLs.
     */
    private static final String ID = "sampleext";
    private StandInServer server;

    @Before
    public void freshProcess() {
        server = TestSupport.server();
        // Every test except the update-file one expects 1.0.0 to be installed first, so the served
        // version is fixed before any sign-in.
        server.setExtensionVersion(ID, "1.0.0");
        // A static field keeps its value across test methods that share a class loader, so the
        // manager's root-folder field is reset before each sign-in.
        ReflectionHelpers.setStaticField(BrowserExtensionManager.class, "extensionRootFolder", "");
    }

    @After
    public void servedVersionBack() {
        // Lowers the served version again even when a test fails after raising it to 1.0.1.
        server.setExtensionVersion(ID, "1.0.0");
    }

    @Test
    public void signInInstallsTheExtensionWhichRunsOnMatchingPagesAndServesItsImages() throws Exception {
        BrowserAct browser = PageTest.signIn(new Account("ext@example.com", "password1"));
        // The install happens off the test thread, so this polls until version 1.0.0 is present
        // and loaded.
        File installed = installed("1.0.0");
        // FILES is a page whose host the sample extension's content script matches.
        WebView page = PageTest.open(browser, FILES);
        List<String> run = Shadow.<LoadedUrls>extract(page).urls;
        // The match is exact, including the trailing CR LF and space, so the script text reaches
        // loadUrl unchanged after the javascript: prefix.
        assertTrue(run.toString(), run.contains("javascript:document.body.setAttribute('data-" + ID + "', '1.0.0');\r\n "));
        // The CSS injector rewrites the stylesheet's image path to the stoextres resource host for
        // this ID, with slashes escaped as in a JSON string.
        assertTrue(run.toString(), run.stream().anyMatch(u -> u.startsWith("javascript:(function(){function injectCss()")
            && u.contains("url(https:\\/\\/stoextres." + ID + "\\/images\\/icon.png)")));
        // A page on the server's sso path does not match the content script, so none of its loaded
        // URLs mention the extension.
        WebView other = PageTest.open(browser, StandInServer.BASE + "example.com/sso");
        assertFalse(Shadow.<LoadedUrls>extract(other).urls.stream().anyMatch(u -> u.contains(ID)));

        // The resource host is never fetched over the network; the app's own WebViewClient answers
        // it.
        WebViewClient client = org.robolectric.Shadows.shadowOf(page).getWebViewClient();
        WebResourceResponse icon = client.shouldInterceptRequest(page, PageTest.get("https://stoextres." + ID + "/images/icon.png"));
        assertEquals("image/png", icon.getMimeType());
        // The response body must be byte-for-byte the file in the installed version folder.
        assertArrayEquals(Files.readAllBytes(new File(installed, "images/icon.png").toPath()), icon.getData().readAllBytes());
        // A null from shouldInterceptRequest lets the WebView fetch the URL itself; here a
        // non-image path on the extension's host gets null.
        assertNull(client.shouldInterceptRequest(page, PageTest.get("https://stoextres." + ID + "/content.js")));
        // A resource host for any other extension id is not answered either.
        assertNull(client.shouldInterceptRequest(page, PageTest.get("https://stoextres.other/images/icon.png")));
        // With manifest.json removed, the same image request gets null, so serving depends on the
        // manifest file still being in the folder.
        assertTrue(new File(installed, "manifest.json").delete());
        assertNull(client.shouldInterceptRequest(page, PageTest.get("https://stoextres." + ID + "/images/icon.png")));
    }

    @Test
    public void signInInstallsTheNewestEntryOfTheUpdateFile() throws Exception {
        // an update file whose later entry is the newer version; its links go to the stand-in's packages
        String link = "{\"version\":\"%s\",\"update_link\":\"" + StandInServer.BASE + "ext/" + ID + "/%<s.zip\"}";
        // Each String.format fills both %s and %<s with one version, so entry 1.0.1 links to the
        // 1.0.1 zip; the newer entry is listed second on purpose.
        byte[] list = ("{\"addons\":{\"" + ID + "\":{\"updates\":[" + String.format(link, "1.0.0") + ","
            + String.format(link, "1.0.1") + "]}}}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, read back below for the policy's update_url.
        HttpServer updates = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same update list with status 200 and an exact content length; close
        // ends the exchange.
        updates.createContext("/", x -> {
            x.sendResponseHeaders(200, list.length);
            x.getResponseBody().write(list);
            x.close();
        });
        updates.start();
        try {
            Account a = new Account("extnewest@example.com", "password1");
            // The policy entry points this extension's update check at the local list server.
            a.policy.put("browser_extensions", List.of(Map.of("id", ID,
                "update_url", "http://127.0.0.1:" + updates.getAddress().getPort() + "/")));
            PageTest.signIn(a);
            // Version 1.0.1 must win even though 1.0.0 comes first in the list.
            installed("1.0.1");
        } finally {
            // Stopped in finally, with no delay, so the port is released even if the wait above
            // fails.
            updates.stop(0);
        }
    }

    @Test
    public void contentScriptsMatchOnlyTheirHostsAndManifestsSerialize() throws Exception {
        // A minimal manifest: only the application id and one content script whose match pattern
        // covers any subdomain of the host.
        Manifest m = new Manifest("{\"applications\":{\"securitybrowser\":{\"id\":\"" + ID + "\"}},"
            + "\"content_scripts\":[{\"matches\":[\"https://*.example.com/*\"],\"js\":[\"content.js\"]}]}");
        // Match patterns are compiled into java.util.regex Patterns, one per entry.
        Pattern match = m.contentScripts.get(0).getMatches().get(0);
        assertTrue(match.matcher("https://www.example.com/sso").find());
        // The matching host appears only in the query string here, and find() must still fail, so
        // the pattern is tied to the URL's host part.
        assertFalse(match.matcher("https://other.org/login?next=https://www.example.com/").find());
        // writeObject throws NotSerializableException if any reachable field is not serializable,
        // so passing this line is the assertion.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(m);
    }

    @Test
    public void nextSignInUpdatesToTheNewerServedVersion() throws Exception {
        Account a = new Account("extupdate@example.com", "password1");
        PageTest.signIn(a);
        // The 1.0.0 folder is kept to check later that it is deleted.
        File old = installed("1.0.0");
        server.setExtensionVersion(ID, "1.0.1");
        // The same account signs in again, which is what triggers the version check.
        BrowserAct browser = PageTest.signIn(a);
        installed("1.0.1");
        waitFor("the old version removed", () -> !old.exists());   // removed on the download thread after the new one is set
        // The install record is rewritten to hold only the new version, compared as the exact JSON
        // text.
        String record = new String(Files.readAllBytes(new File(root(), "installedExtensions.json").toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"" + ID + "\":{\"version\":\"1.0.1\"}}", record);
        List<String> run = Shadow.<LoadedUrls>extract(PageTest.open(browser, FILES)).urls;
        // Pages opened after the update get the 1.0.1 script.
        assertTrue(run.toString(), run.contains("javascript:document.body.setAttribute('data-" + ID + "', '1.0.1');\r\n "));
    }

    private static File root() {
        // The folder the test expects installs under, inside the app's files dir.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "BrowserExtensions");
    }

    /** The version's folder, once the extension manager has it installed and its manifest loaded. */
    private static File installed(String version) {
        // Layout on disk: one folder per extension id, one subfolder per version.
        File folder = new File(root(), ID + "/" + version);
        // The check goes through FavoriteLoadURL's singleton, so it sees the manager instance the
        // app itself uses.
        waitFor(ID + " " + version + " installed", () -> new File(folder, "manifest.json").isFile()
            && FavoriteLoadURL.getInstance().browserExtensionManager.manifests.containsKey(ID)
            && version.equals(FavoriteLoadURL.getInstance().browserExtensionManager.manifests.get(ID).version));
        return folder;
    }

    /** Keeps every URL the app loads into a WebView, javascript: ones included. */
    @Implements(WebView.class)
    public static class LoadedUrls extends ShadowWebView {
        /**
         * One list per WebView shadow, in call order.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Recorded before calling super so ShadowWebView still tracks the last loaded URL as
            // usual.
            urls.add(url);
            super.loadUrl(url);
        }
    }
}
