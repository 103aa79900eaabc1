/*
 * Robolectric tests that sign an account in to BrowserAct, then call the tab's WebViewClient and
 * WebChromeClient by hand and check what the browser loads, starts, intercepts or refuses. Each
 * test first builds an account with account() and edits its policy map, then signs in, because
 * signIn() hands the account to the server and the device. open() adds a tab and replays
 * onPageStarted and onPageFinished, so the page-finished logic runs without a real page load. The
 * two shadows, PrintRecorder and DebugRecorder, keep static state that records print jobs and the
 * debugging flag across the whole run.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.dialogShowing;
import static jp.calrarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import standin.Account;
import standin.StandInServer;

/** What the signed-in browser does with the pages it finishes and the links they follow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageTest.PrintRecorder.class, PageTest.DebugRecorder.class})
public class PageTest {
    // Base URL of the files the server serves; tests open it, or a file under it, as an ordinary
    // page.
    static final String FILES = StandInServer.BASE + "files/";
    // What the browser loads into a finished ordinary page: it replaces window.print with a call
    // to the CalrarelSecurityBrowser bridge, and tests compare the tab's last loaded URL against
    // it.
    static final String PRINT_HOOK = "javascript:window.print = function () {window.CalrarelSecurityBrowser.print();};";
    private StandInServer server;

    @Before
    public void server() {
        server = TestSupport.server();
        // The job list is static and outlives each test, so it is emptied here before any print
        // can be counted.
        PrintRecorder.jobs.clear();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginPageOfADeputizeConfigGetsTheFormFillScript() throws Exception {
        Account a = account("formfill@example.com");
        // A login button name and an extra parameter are added; the parameter's value holds a
        // quote, a percent sign and a backslash so the expected script can show how each one is
        // escaped.
        a.deputizeConfigs.get(0).put("login_btn_name", "go");
        ((List<Object>) a.deputizeConfigs.get(0).get("params")).add(Map.of("input_id", "note", "input_name", "", "input_class", "", "input_value", "it's 100%\\"));
        BrowserAct browser = signIn(a);
        // After login.html finishes, the last URL the tab loaded is the form-fill script, not the
        // print hook.
        String script = shadowOf(open(browser, FILES + "login.html?next=home")).getLastLoadedUrl();
        String helpers;
        // The helper script is read from the raw resource and its lines are joined with no
        // separator, so the expected prefix must match it exactly.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                browser.getResources().openRawResource(R.raw.securitybrowset), StandardCharsets.UTF_8))) {
            helpers = r.lines().collect(Collectors.joining());
        }
        assertTrue(script.startsWith("javascript:" + helpers + "var forms = getForm('loginForm','','');"));
        assertTrue(script.contains("getElementsForm(forms,'username','','');"));
        assertTrue(script.contains("elements[i].value = 'formfill@example.com';"));
        assertTrue(script.contains("getElementsForm(forms,'password','','');"));
        assertTrue(script.contains("elements[i].value = 'password1';"));
        // Escaping traced on the value it's 100%\: the quote becomes \', the percent sign becomes
        // \x25 and the backslash becomes \\.
        assertTrue(script.contains("elements[i].value = 'it\\'s 100\\x25\\\\';"));
        assertTrue(script.contains("getElementsForm(forms,'loginButton','go','');"));
        assertTrue(script.contains("pushButton(elements[i]);"));
        // login.htm differs from login.html by one letter and gets only the print hook, so the
        // form fill depends on the exact page name.
        assertEquals(PRINT_HOOK, shadowOf(open(browser, FILES + "login.htm")).getLastLoadedUrl());
    }

    @Test
    public void accessLogPostsEachFinishedPageOnlyWhilePolicyHasItOn() throws Exception {
        Account a = account("acslog@example.com");
        // An empty value turns the log off, so the page opened by this first browser must not be
        // posted.
        a.policy.put("is_active_access_log", "");
        open(signIn(a), FILES + "?log=off");
        a.policy.put("is_active_access_log", "ACTIVE");
        BrowserAct browser = signIn(a);
        open(browser, FILES + "?log=on");
        open(browser, FILES + "login.html");
        // The entries may arrive after the calls return, so the test polls; exactly two means the
        // log=off page added nothing.
        waitFor("two access log entries", () -> entries(a).size() == 2);
        Map<String, String> first = entries(a).get(0);
        // The query is split off the URL: access_url holds FILES alone and query_string holds
        // log=on without the question mark.
        assertEquals(FILES, first.get("access_url"));
        assertEquals("log=on", first.get("query_string"));
        assertEquals(FILES + "login.html", entries(a).get(1).get("access_url"));
        // app_version is the package's versionCode, sent as a decimal string.
        String version = String.valueOf(browser.getPackageManager().getPackageInfo(browser.getPackageName(), 0).versionCode);
        assertEquals(version, first.get("app_version"));
        assertEquals(a.operatorUniqueId, first.get("operator_unique_id"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void denyListAllowsOnlyItsPatternsAndLoginPagesAndNewWindowPatternsOpenOutside() {
        Account a = account("deny@example.com");
        Map<String, Object> link = (Map<String, Object>) a.policy.get("link_control");
        link.put("type", "DENY");
        link.put("url_pattern", List.of(Map.of("url", "^https://intra\\.example\\.com/")));
        link.put("new_window_url_pattern", List.of(Map.of("url", "^https://outside\\.example\\.net/")));
        BrowserAct browser = signIn(a);
        WebView view = open(browser, FILES);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Discards every activity started so far, so viewed() below reads only the one started by
        // the new-window link.
        drainStarts(browser);
        // With DENY, false (the WebView loads it itself) is returned for a URL matching
        // url_pattern, and also for a sign-in page that matches no pattern.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://intra.example.com/wiki"));
        assertFalse(client.shouldOverrideUrlLoading(view, "https://accounts.google.com/signin"));
        // A URL matching new_window_url_pattern returns true and is handed to an ACTION_VIEW
        // intent instead of loading in the tab.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://outside.example.net/x"));
        assertEquals("https://outside.example.net/x", viewed(browser));
        // A URL matching nothing is refused: true is returned, the forbidden dialog shows and no
        // activity is started.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        dialogShowing(browser.getString(R.string.FORBIDDEN_URL));
        assertNull(shadowOf(browser).getNextStartedActivity());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void acceptListRefusesOnlyItsPatterns() {
        Account a = account("accept@example.com");
        Map<String, Object> link = (Map<String, Object>) a.policy.get("link_control");
        link.put("type", "ACCEPT");
        link.put("url_pattern", List.of(Map.of("url", "^https://blocked\\.example\\.com/")));
        BrowserAct browser = signIn(a);
        WebView view = open(browser, FILES);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // With ACCEPT the list works the other way: URLs outside it load, and a matching URL is
        // refused with the same dialog.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://www.example.org/"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://blocked.example.com/page"));
        dialogShowing(browser.getString(R.string.FORBIDDEN_URL));
    }

    @Test
    public void mailTelMarketAndIntentLinksGoToTheirApps() {
        BrowserAct browser = signIn(account("schemes@example.com"));
        WebView view = open(browser, FILES);
        WebViewClient client = shadowOf(view).getWebViewClient();
        drainStarts(browser);
        // A mailto link keeps its address as the recipient and loads the mail site in the tab
        // instead.
        assertTrue(client.shouldOverrideUrlLoading(view, "mailto:boss@example.com?subject=hi"));
        assertEquals("boss@example.com", browser.getMailToString());
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("https://mail.google.com/mail/"));
        client.onPageFinished(view, "https://mail.google.com/mail/mu/mp/1/");   // the compose page gets the recipient
        String to = "javascript:document.getElementById('composeto').value = 'boss@example.com'";
        waitFor("the recipient", () -> {
            // Each poll advances the main looper by a second, so work the browser posts with a
            // delay gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return to.equals(shadowOf(view).getLastLoadedUrl());
        });
        for (String url : List.of("tel:0312345678", "market://details?id=x.y", "intent://scan/#Intent;scheme=zxing;end")) {
            // Each of these schemes is handled by the browser and opened with an ACTION_VIEW whose
            // data is the unchanged URL.
            assertTrue(url, client.shouldOverrideUrlLoading(view, url));
            assertEquals(url, viewed(browser));
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no app takes it, nor can it be read
        // Even an intent link that can be neither parsed nor opened still returns true, so the
        // WebView never loads it.
        assertTrue(client.shouldOverrideUrlLoading(view, "intent:#Intent;X.y=1;end"));
    }

    @Test
    public void pageGetsTheCameraOnlyWhenTheUserAllowsItAndCannotBeDebugged() {
        WebView view = open(signIn(account("camera@example.com")), FILES);
        // The flag is null until the browser calls the setter, so comparing with FALSE also proves
        // the call was made.
        assertEquals(Boolean.FALSE, DebugRecorder.debugging);
        List<String> answers = new ArrayList<>();
        // The dialog is answered with the negative button first and then the positive one, so the
        // answers are expected in that order: deny, then grant.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(FILES); }
                @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("grant"); }
                @Override public void deny() { answers.add("deny"); }
            });
            TestSupport.answer(dialogShowing(view.getContext().getString(R.string.CAMERA_PERMISSION_MESSAGE)), null, button);
        }
        assertEquals(List.of("deny", "grant"), answers);
    }

    @Test
    public void pagePrintReachesThePrintManagerAndDriveRequestsPass() throws Exception {
        BrowserAct browser = signIn(account("print@example.com"));
        WebView view = open(browser, FILES);
        // An ordinary page gets only the print hook.
        assertEquals(PRINT_HOOK, shadowOf(view).getLastLoadedUrl());
        printFromPage(view);
        assertEquals(1, PrintRecorder.jobs.size());
        // Null from shouldInterceptRequest means the WebView fetches the request itself, so a
        // Drive upload passes when policy allows it.
        assertNull(shadowOf(view).getWebViewClient().shouldInterceptRequest(view, get("https://drive.google.com/upload")));
    }

    @Test
    public void forbiddenPrintAndDriveSaveAreRefusedWithTheirMessages() throws Exception {
        Account a = account("noprint@example.com");
        a.policy.put("is_forbidden_print", "FORBIDDEN");
        a.policy.put("is_forbidden_save_to_drive", "FORBIDDEN");
        BrowserAct browser = signIn(a);
        WebView view = open(browser, FILES);
        WebViewClient client = shadowOf(view).getWebViewClient();
        printFromPage(view);
        // Dismissed so that the next dialogShowing finds the dialog raised by the cloud print link
        // rather than this one.
        dialogShowing(browser.getString(R.string.FORBIDDEN_URL)).dismiss();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.google.com/cloudprint/#printers"));
        dialogShowing(browser.getString(R.string.FORBIDDEN_URL));
        assertTrue(PrintRecorder.jobs.isEmpty());
        WebResourceResponse denied = client.shouldInterceptRequest(view, get("https://drive.google.com/upload"));
        // A refused Drive upload is answered with a response whose body is Access Denied instead
        // of null.
        assertEquals("Access Denied", new String(denied.getData().readAllBytes(), StandardCharsets.UTF_8));
        dialogShowing(browser.getString(R.string.DRIVE_SAVE_FORBIDDEN_MESSAGE));
        // Other requests still pass while Drive saving is forbidden.
        assertNull(client.shouldInterceptRequest(view, get(FILES + "image.png")));
    }

    /** The page's window.print(), as the hook the browser put in calls it: the bridge's print(). */
    private static void printFromPage(WebView view) throws Exception {
        // Gets the object the browser registered under the name the print hook calls; reflection
        // reaches print() without depending on the bridge's type.
        Object bridge = shadowOf(view).getJavascriptInterface("CalrarelSecurityBrowser");
        Method print = bridge.getClass().getMethod("print");
        // setAccessible lets the call go through even when the bridge's class is not public.
        print.setAccessible(true);
        print.invoke(bridge);
        // Runs the work print() posted to the main thread, such as a print job or a refusal
        // dialog, before the caller checks for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private List<Map<String, String>> entries(Account a) {
        // Keeps only this account's entries, so entries posted for other accounts do not count.
        return server.accessLog().stream().filter(e -> a.uid.equals(e.get("uid"))).collect(Collectors.toList());
    }

    private static void drainStarts(Activity activity) {
        // Pops started activities until none are left; the empty body is intended.
        while (shadowOf(activity).getNextStartedActivity() != null) { }
    }

    /** The data of the next ACTION_VIEW the activity started. */
    private static String viewed(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        // Fails when the next started activity is not a view intent, and throws when nothing was
        // started at all.
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /** A new stand-in account with password1 and no browser extensions; its policy may be changed. */
    static Account account(String uid) {
        Account a = new Account(uid, "password1");
        // An empty extension list is set so the policy carries no browser extensions.
        a.policy.put("browser_extensions", new ArrayList<>());
        return a;
    }

    /** Signs in from the login screen as the account and builds the browser it starts. */
    static BrowserAct signIn(Account a) {
        TestSupport.server().addAccount(a);
        TestSupport.addAccount(a.uid, "password1", true);
        // Both registrations have to come first, because the login they start reads the account
        // from them.
        return BrowserTest.signIn(a).get();
    }

    /** Opens the URL in a new tab and plays the WebView's part: the page starts and finishes. */
    static WebView open(BrowserAct browser, String url) {
        browser.newTab(url, true, false, 1);
        WebView view = TestSupport.find(browser.findViewById(R.id.content_frame), WebView.class);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Both callbacks get the same URL, as after a load with no redirect.
        client.onPageStarted(view, url, null);
        client.onPageFinished(view, url);
        return view;
    }

    /** A GET of the URL, as the WebView hands it to shouldInterceptRequest. */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Not a main-frame request, like the sub-resource and upload requests the tests pass
            // in.
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Records whether the WebView's contents were opened to remote debugging. */
    @Implements(WebView.class)
    public static class DebugRecorder extends ShadowWebView {
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    /** Records the print jobs handed to the system's print service. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        /**
         * Only each job's name is kept; the list is static and shared by every test.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No job object is made.
            return null;
        }
    }
}
