package jp.calrarel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.calrarel.CSI.BundleContents;
import jp.calrarel.FAVO.FavoriteFolderActivity;
import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEB.LightningV;
import jp.calrarel.WEB.LockActivity;
import jp.calrarel.WEB.RegisterID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.Account;
import standin.StandInServer;

/** The in-app browser's tabs, address bar, sign-out, inactivity lock, private screens and file upload. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private static final String FILES = StandInServer.BASE + "files/";
    private static int accounts;
    /**
     * Set before each test; the sign-out test reads its push registrations.
     */
    private StandInServer server;

    @Before
    public void server() {
        server = TestSupport.server();
        ReflectionHelpers.setStaticField(RegisterID.class, "registerId", null);   // a new process: nothing cached
    }

    @Test
    public void newTabsOpenTheNewPageFromMenuButtonAndPageAndTheDrawerListSwitchesToATab() {
        BrowserAct browser = signIn(account()).get();
        WebView first = tab(browser);
        assertEquals(BundleContents.SSODEVICE, shadowOf(first).getLastLoadedUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_NEW_TAB));
        browser.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_tab));
        browser.findViewById(R.id.new_tab_button).performClick();
        assertTrue(shadowOf(tab(browser)).getLastLoadDataWithBaseURL().data.contains(text(R.string.BROWSER_NEW_PAGE)));
        // This builds what a page's window.open hands the chrome client; the browser must put its
        // new tab into the transport.
        WebView.WebViewTransport transport = first.new WebViewTransport();   // the page's window.open
        Message opened = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowOf(first).getWebChromeClient().onCreateWindow(first, false, true, opened));
        assertSame(tab(browser), transport.getWebView());
        ListView list = browser.findViewById(R.id.left_drawer);
        // Five tabs: the sign-in tab, three from the menu, the action and the button, and one from
        // window.open.
        assertEquals(5, list.getAdapter().getCount());

        shadowOf(first).getWebChromeClient().onReceivedTitle(first, "Sign-in page");
        View row = list.getAdapter().getView(0, null, list);
        // The row shows the received title followed by a newline.
        assertEquals("Sign-in page\n", TestSupport.texts(row));
        list.performItemClick(row, 0, 0);
        assertSame(first, tab(browser));
        // Switching tabs also puts that tab's address in the address bar.
        assertEquals(BundleContents.SSODEVICE, search(browser).getText().toString());
    }

    @Test
    public void tabsCloseFromMenuRowIconAndBackButNeverTheLast() {
        BrowserAct browser = signIn(account()).get();
        for (int i = 0; i < 3; i++) {
            browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_NEW_TAB));
        }
        ListView list = browser.findViewById(R.id.left_drawer);
        // With four tabs, index 2 is the third; closing the current tab (the fourth) from the menu
        // leaves the third current.
        WebView third = webViewOf(list, 2);
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_CLOSE_TAB));
        assertSame(third, tab(browser));
        // The delete icon on row 0 closes the first tab, while the current tab stays the third.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete1).performClick();
        assertEquals(2, list.getAdapter().getCount());
        assertSame(third, tab(browser));
        shadowOf(third).pushEntryToHistory(FILES);
        shadowOf(third).pushEntryToHistory(FILES + "sample.txt");
        // With history to go back through, back goes back one page and the tab stays open.
        pressBack(browser);   // one page back
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(1, shadowOf(third).getGoBackInvocations());
        // At the start of the history, back closes the tab.
        pressBack(browser);   // at the start of the history
        assertEquals(1, list.getAdapter().getCount());
        // Back on the last tab shows a toast instead of closing the tab or the activity.
        pressBack(browser);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(text(R.string.BROWSER_NOT_DELETE_TAB), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.isFinishing());
        assertFalse(menu(browser).findItem(BrowserAct.MENU_CLOSE_TAB).isVisible());
    }

    @Test
    public void rowIconClosesTheTabItsRowShowsAfterTheListReusesTheRow() {
        BrowserAct browser = signIn(account()).get();
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_NEW_TAB));
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_NEW_TAB));
        ListView list = browser.findViewById(R.id.left_drawer);
        WebView second = webViewOf(list, 1);
        WebView third = webViewOf(list, 2);
        View row = list.getAdapter().getView(2, null, list);
        // Row 2 is reused for position 0, so its delete icon must close the first tab, not the
        // third tab it was first built for.
        list.getAdapter().getView(0, row, list).findViewById(R.id.delete1).performClick();   // scrolled: the row shows the first tab
        assertSame(second, webViewOf(list, 0));
        assertSame(third, webViewOf(list, 1));
    }

    @Test
    public void addressBarLoadsTheTypedAddressAddingHttpAndItsClearIconEmptiesIt() {
        BrowserAct browser = signIn(account()).get();
        AutoCompleteTextView search = search(browser);
        search.setText("127.0.0.1:18443/files/");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://127.0.0.1:18443/files/", shadowOf(tab(browser)).getLastLoadedUrl());
        search.setText(FILES + "sample.txt");
        // The keyboard's action key loads the typed address just as Enter does.
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);   // the keyboard's action key
        assertEquals(FILES + "sample.txt", shadowOf(tab(browser)).getLastLoadedUrl());
        // The touch lands one pixel inside the right padding, where the clear icon is drawn.
        int x = search.getWidth() - search.getPaddingRight() - 1;
        int y = search.getHeight() / 2;
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("", search.getText().toString());
    }

    @Test
    public void addressBarHiddenFromTheMenuStaysHiddenAtTheNextSignInUntilShownAgain() {
        Account account = account();
        BrowserAct browser = signIn(account).get();
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_HIDE_URL_BAR));
        assertEquals(View.INVISIBLE, browser.findViewById(R.id.searchLinear).getVisibility());
        // Hiding the address bar hides its menu item and shows the item that brings it back.
        assertFalse(menu(browser).findItem(BrowserAct.MENU_HIDE_URL_BAR).isVisible());
        assertTrue(menu(browser).findItem(BrowserAct.MENU_SHOW_URL_BAR).isVisible());
        BrowserAct again = signIn(account).get();
        // The hidden state is kept for the account, so its next sign-in starts with the bar
        // hidden.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.searchLinear).getVisibility());
        again.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_SHOW_URL_BAR));
        assertEquals(View.VISIBLE, again.findViewById(R.id.searchLinear).getVisibility());
        assertEquals(View.VISIBLE, signIn(account).get().findViewById(R.id.searchLinear).getVisibility());
    }

    @Test
    public void menuGoesBackAndForwardAndReloadsTheCurrentTab() {
        BrowserAct browser = signIn(account()).get();
        WebView view = tab(browser);
        shadowOf(view).pushEntryToHistory(FILES);
        shadowOf(view).pushEntryToHistory(FILES + "sample.txt");
        // Forward is disabled at the newest history entry and enabled once back has been used.
        assertFalse(menu(browser).findItem(BrowserAct.MENU_FORWARD).isEnabled());
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_BACK));
        assertEquals(FILES, view.getOriginalUrl());
        assertTrue(menu(browser).findItem(BrowserAct.MENU_FORWARD).isEnabled());
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_FORWARD));
        assertEquals(FILES + "sample.txt", view.getOriginalUrl());
        browser.onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_RELOAD));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void longPressOnBackSignsOutClearingCookiesAndWebDataAndWithdrawingThePushRegistration() {
        account();
        Activity main = login();
        ActivityController<BrowserAct> browser = browserFrom(main);
        // state(1) is the push token that the sign-in registered with the server.
        String token = state(1);
        assertTrue(server.pushRegistrations().containsKey(token));
        CookieManager.getInstance().setCookie(StandInServer.BASE, "session=1");
        WebViewDatabase data = WebViewDatabase.getInstance(browser.get());
        // Stored HTTP auth data that the sign-out must clear.
        data.setHttpAuthUsernamePassword("127.0.0.1", "files", "user", "secret");
        long now = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0);
        browser.get().dispatchKeyEvent(down);
        // A repeat with FLAG_LONG_PRESS 600 ms after the press makes the back key a long press;
        // the up event 100 ms later ends it.
        browser.get().dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, now + 600, 1, KeyEvent.FLAG_LONG_PRESS));
        browser.get().dispatchKeyEvent(new KeyEvent(now, now + 700, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        assertTrue(browser.get().isFinishing());
        // The web data is checked only after destroy, so that whatever the activity does on the
        // way down has already run.
        browser.pause().stop().destroy();
        assertNull(CookieManager.getInstance().getCookie(StandInServer.BASE));
        assertFalse(data.hasHttpAuthUsernamePassword());
        assertTrue(shadowOf(data).wasClearFormDataCalled());
        assertEquals("AUTOLOGOUT", state(0));
        // The push registration is withdrawn in the background, so the test waits instead of
        // checking at once.
        TestSupport.waitFor("the withdrawal", () -> !server.pushRegistrations().containsKey(token));
        assertFalse(main.isFinishing());   // the login screen under it shows again
    }

    @Test
    public void comingBackAfterTheSignOutTimeEndsTheSessionButComingBackSoonerDoesNot() {
        ActivityController<BrowserAct> browser = signIn(account("signout_seconds", "300"));
        leave(browser, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);   // the home button
        // Leaving records "11" as the logout state; the next resume compares the time away with
        // signout_seconds.
        assertEquals("11", state(0));
        away(240);
        // After 240 seconds away, less than the policy's 300, the session goes on.
        browser.restart().start().resume();
        assertFalse(browser.get().isFinishing());
        leave(browser, Intent.ACTION_SCREEN_OFF);
        away(300);
        // After 300 seconds away, the policy's full time, the browser finishes and records
        // AUTOLOGOUT.
        browser.restart().start().resume();
        assertTrue(browser.get().isFinishing());
        assertEquals("AUTOLOGOUT", state(0));
    }

    @Test
    public void lockOutTimerLocksAndTheLockScreenAsksAgainUntilTheRightCode() {
        ActivityController<BrowserAct> browser = signIn(account("lockout_seconds", "1"));
        leave(browser, Intent.ACTION_SCREEN_OFF);
        // With a one-second lockout the real timer sets LOCKOUT while the app is in the
        // background.
        TestSupport.waitFor("the lock-out timer", () -> "LOCKOUT".equals(state(0)));
        browser.restart().start().resume();
        LockActivity lock = lockScreen(browser.get());
        // "0000" is not the code set at sign-in, so the lock screen asks again with the LOCK_NOW
        // text added.
        TestSupport.answer(TestSupport.dialogShowing(text(R.string.LOCK_NOW_MESSAGE)), "0000", AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = TestSupport.dialogShowing(text(R.string.LOCK_NOW_MESSAGE) + text(R.string.LOCK_NOW));
        assertFalse(lock.isFinishing());
        // "4321" is the code signIn gave, so the lock screen closes and the logout state is
        // cleared to "".
        TestSupport.answer(again, "4321", AlertDialog.BUTTON_POSITIVE);
        assertTrue(lock.isFinishing());
        browser.pause().resume();
        assertFalse(browser.get().isFinishing());
        assertEquals("", state(0));
    }

    @Test
    public void lockScreenSignOutEndsTheSession() {
        ActivityController<BrowserAct> browser = signIn(account("lockout_seconds", "600"));
        leave(browser, Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // Being away the whole lockout time locks the browser on its next resume.
        away(600);
        browser.restart().start().resume();
        LockActivity lock = lockScreen(browser.get());
        // The negative answer signs out: the lock screen closes and the browser finishes when
        // resumed.
        TestSupport.answer(TestSupport.dialogShowing(text(R.string.LOCK_NOW_MESSAGE)), null, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(lock.isFinishing());
        browser.pause().resume();
        assertTrue(browser.get().isFinishing());
    }

    @Test
    public void screensAreSecureAndTheClipboardIsEmptiedUnlessThePolicyAllowsTheClipboard() {
        Account account = account();
        ActivityController<BrowserAct> browser = signIn(account);
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "secret"));
        // Stopping the browser empties the clipboard when the policy does not allow the clipboard.
        browser.pause().stop();
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(secure(browser.get()));
        assertTrue(search(browser.get()).performLongClick());   // no copy and paste
        browser.get().onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_BOOKMARKS));
        // The bookmark folder screen opened from the browser is also secure.
        assertTrue(secure(Robolectric.buildActivity(FavoriteFolderActivity.class,
            TestSupport.started(browser.get(), FavoriteFolderActivity.class)).setup().get()));

        // The next sign-in uses this policy, which keeps the clipboard and drops the secure flag.
        account.policy.put("is_available_clipboard", "AVAILABLE");
        ActivityController<BrowserAct> allowed = signIn(account);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "shared"));
        allowed.pause().stop();
        assertEquals("shared", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(secure(allowed.get()));
    }

    @Test
    public void pageFileChooserOffersFilesAndTheCameraAndHandsTheChosenFileToThePage() {
        BrowserAct browser = signIn(account()).get();
        List<Uri[]> answers = new ArrayList<>();
        Intent chooser = chooseFile(browser, answers);
        // The chooser wraps a GET_CONTENT intent for any type and offers the camera as an extra
        // initial intent.
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertEquals("*/*", files.getType());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes its photo to a FileProvider Uri under this authority.
        assertEquals("jp.calrarel.SSO.fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        assertEquals(Manifest.permission.CAMERA, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        Uri chosen = Uri.parse("content://media/external/file/7");
        // A picked file comes back as the result's data and is handed to the page's callback as a
        // one-element array.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(chosen));
        assertArrayEquals(new Uri[] {chosen}, answers.get(0));
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);   // file Uris are refused from N on
        try {
            camera = (Intent) chooseFile(browser, answers).getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Even with SDK_INT set to P the camera is given a content Uri.
        assertEquals("content", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getScheme());
    }

    @Test
    public void cameraPhotoReachesThePageAndACancelledOrReplacedChooserAnswersNothing() {
        BrowserAct browser = signIn(account()).get();
        List<Uri[]> first = new ArrayList<>();
        chooseFile(browser, first);
        List<Uri[]> second = new ArrayList<>();
        Intent chooser = chooseFile(browser, second);
        // Opening a second chooser answers the pending first one with null, so the page is not
        // left waiting.
        assertArrayEquals(new Uri[][] {null}, first.toArray(new Uri[0][]));
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // RESULT_OK with no data means the camera was used: the page gets a file Uri for the
        // photo, whose last segment is the same as the camera's output Uri.
        shadowOf(browser).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("file", second.get(0)[0].getScheme());
        assertEquals(photo.getLastPathSegment(), second.get(0)[0].getLastPathSegment());
        List<Uri[]> third = new ArrayList<>();
        shadowOf(browser).receiveResult(chooseFile(browser, third), Activity.RESULT_CANCELED, null);
        // A cancelled chooser answers the page with null.
        assertArrayEquals(new Uri[][] {null}, third.toArray(new Uri[0][]));
    }

    /** A new stand-in account with the given policy entries (key, value, ...), made the device's default account. */
    static Account account(String... policy) {
        // The address is unique within the run because of the static counter.
        Account account = new Account("browser" + (++accounts) + "@example.com", "password1");
        // Policy arguments are read two at a time as key and value; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < policy.length; i += 2) {
            account.policy.put(policy[i], policy[i + 1]);
        }
        StandInServer.start().addAccount(account);
        // The device account is stored as non-default first; use() then makes it the only default.
        TestSupport.addAccount(account.uid, "password1", false);
        use(account);
        return account;
    }

    /** Makes the account the default one, the one the login screen signs in with. */
    static void use(Account account) {
        Context app = RuntimeEnvironment.getApplication();
        Userdb db = new Userdb(app);
        // Every stored account is rewritten so that exactly the one with this address carries the
        // default flag.
        for (UserInformation stored : db.selectAll(app)) {
            // update is given the row's number as its id, so each row writes back onto itself.
            stored.setId(stored.getNumber());
            stored.setCheack(account.uid.equals(stored.getAddress()) ? 1 : 0);
            // setCheackChange(true) is set on every row before the update.
            stored.setCheackChange(true);
            db.update(stored);
        }
        db.close();
    }

    /** Starts the app, signs in with the default account (giving a lock code when its policy asks) and builds the browser. */
    static ActivityController<BrowserAct> signIn(Account account) {
        Activity main = login();
        // When the policy's lockout_seconds is not "", the login asks for a lock code and then
        // asks again to confirm it; "4321" is given both times, and the lock tests later unlock
        // with it.
        if (!"".equals(account.policy.get("lockout_seconds"))) {
            TestSupport.answer(TestSupport.dialogShowing(text(R.string.LOCK_MESSAGE_LOGIN)), "4321", AlertDialog.BUTTON_POSITIVE);
            TestSupport.answer(TestSupport.dialogShowing(text(R.string.LOCK_MESSAGE_MORE)), "4321", AlertDialog.BUTTON_POSITIVE);
        }
        // The browser is built from the intent the login screen started, so it gets the same
        // extras as on a device.
        return browserFrom(main);
    }

    private static Activity login() {
        Activity main = StartApp.launch();
        main.findViewById(R.id.a1_btnLogin).performClick();
        return main;
    }

    private static ActivityController<BrowserAct> browserFrom(Activity main) {
        return Robolectric.buildActivity(BrowserAct.class, TestSupport.started(main, BrowserAct.class)).setup();
    }

    static WebView tab(Activity browser) {
        // The current tab is the WebView found inside content_frame.
        return TestSupport.find(browser.findViewById(R.id.content_frame), WebView.class);
    }

    private static WebView webViewOf(ListView list, int position) {
        // Drawer items are LightningV tabs, so positions map straight to WebViews.
        return ((LightningV) list.getAdapter().getItem(position)).getWebView();
    }

    private static AutoCompleteTextView search(Activity browser) {
        return browser.getActionBar().getCustomView().findViewById(R.id.search);
    }

    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // A fresh menu is built and prepared each time, so its visible and enabled states show the
        // browser's current state.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void pressBack(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
        // Idling the main looper runs the work the back key posted before the test checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page asks for files; returns the chooser the browser starts. */
    private static Intent chooseFile(BrowserAct browser, List<Uri[]> answers) {
        // Pictures in the shared storage as on a device
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory("").toPath());
        // Without the camera feature the chooser would not be checked for a camera intent.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        WebView page = tab(browser);
        // answers::add is the page's callback; each answer, even null, appends one entry.
        assertTrue(shadowOf(page).getWebChromeClient().onShowFileChooser(page, answers::add, null));
        // Started activities are drained until the chooser appears; the other intents started
        // along the way are skipped.
        for (Intent i; (i = shadowOf(browser).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CHOOSER.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no chooser");
    }

    /** The system broadcast that starts the inactivity timer, then the browser goes to the background. */
    private static void leave(ActivityController<BrowserAct> browser, String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // The broadcast is processed on the main looper before the browser stops, so the timer
        // starts first.
        shadowOf(Looper.getMainLooper()).idle();
        browser.pause().stop();
    }

    /** The given seconds pass while the app is in the background. */
    private static void away(int seconds) {
        ((FavoriteLoadURL) RuntimeEnvironment.getApplication()).getCalendar().add(Calendar.SECOND, -seconds);
    }

    private static LockActivity lockScreen(BrowserAct browser) {
        return Robolectric.buildActivity(LockActivity.class, TestSupport.started(browser, LockActivity.class)).setup().get();
    }

    private static boolean secure(Activity activity) {
        // A window is secure when FLAG_SECURE is set, which keeps its content out of screenshots
        // and the recents view.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    /** preference_ary_favorite_logout[i]: 0 the logout state, 1 the push token. */
    private static String state(int i) {
        String key = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.preference_ary_favorite_logout)[i];
        // A key that is absent reads as "", which is also what a cleared logout state looks like.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
