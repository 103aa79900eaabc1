/*
 * Robolectric tests for the push token kept in the default shared preferences, its registration
 * with the server and its withdrawal, and how a pushed message becomes a notification and then a
 * link in the browser. Before each test the server's registrations are cleared and RegisterID's
 * static registerId is set to null, as a new process would have it. token() reads the token from
 * index 1 of preference_ary_favorite_logout, and key(0) holds the logout state. signIn() adds the
 * account, launches StartApp, clicks login and builds the BrowserAct from the intent the login
 * screen started.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static jp.calrarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import com.google.firebase.messaging.RemoteMessage;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.FCM.FCMService;
import jp.calrarel.SSO.PushDialogActivity;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;
import jp.calrarel.WEB.NotificationReceiver;
import jp.calrarel.WEB.RegisterID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Issues 11 and 14: the push token, its registration with the push server, and pushed messages and links. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Its domain part, example.com, is what the registration's domain field is expected to hold.
     */
    private static final String MAIL = "user@example.com";
    private static final String LINK = StandInServer.BASE + "files/";
    private StandInServer server;

    @Before
    public void freshProcess() {
        server = TestSupport.server();
        server.pushRegistrations().clear();
        ReflectionHelpers.setStaticField(RegisterID.class, "registerId", null);   // a new process: nothing cached
    }

    @Test
    public void startKeepsThePushTokenAndGetsTheSameOneNextTime() {
        StartApp.launch();
        String token = token();
        assertFalse(token.isEmpty());
        // the app's preferences lose it (the user clears the app's storage); a new process starts
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        // Resetting registerId as well means the second launch cannot take the token from memory,
        // yet the same token is expected.
        freshProcess();
        StartApp.launch();
        assertEquals(token, token());
    }

    @Test
    public void browserRegistersTheTokenForTheAccountAndSignOutWithdrawsIt() {
        ActivityController<BrowserAct> browser = signIn();
        // Registrations are keyed by token, and each value maps field names to what the browser
        // sent.
        Map<String, String> registration = server.pushRegistrations().get(token());
        assertEquals(MAIL, registration.get("register_email"));
        assertEquals("example.com", registration.get("domain"));
        browser.get().onOptionsItemSelected(new RoboMenuItem(BrowserAct.MENU_SIGN_OUT));
        assertTrue(browser.get().isFinishing());
        browser.pause().stop().destroy();   // the system destroys the finishing activity
        // The registration is withdrawn only after the activity is destroyed, and possibly later
        // still, so the test polls for an empty map.
        waitFor("the withdrawal", () -> server.pushRegistrations().isEmpty());
    }

    @Test
    public void registrationLeavesTheProcessWideHostNameCheckStrict() throws Exception {
        signIn();
        assertTrue(server.pushRegistrations().containsKey(token()));
        try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", StandInServer.PORT)) {
            s.startHandshake();   // the stand-in's certificate names 127.0.0.1 only
            // Registering must not leave a default verifier that accepts every host: a name the
            // certificate lacks must still fail.
            assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("other.example", s.getSession()));
        }
    }

    @Test
    public void signOutTimerWithdrawsTheTokenAndPushedLinksAreNotHandedOnAfterwards() {
        // A one-second sign-out delay so the automatic sign-out comes soon after the screen turns
        // off.
        server.account(MAIL).policy.put("signout_seconds", "1");
        ActivityController<BrowserAct> browser = signIn();
        assertTrue(server.pushRegistrations().containsKey(token()));
        // the withdrawal reaches the push server only after the sign-out shows: the UI thread must not wait for it
        CountDownLatch shown = new CountDownLatch(1);
        // Stays true unless the withdrawal request waits at the selector and is released within
        // ten seconds; if the UI thread made that request itself, the sign-out could never show,
        // the latch would time out and the flag would stay true.
        boolean[] waited = {true};
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                try {
                    // Only the withdrawal's path is held back; every other URI goes straight
                    // through.
                    if (uri.getPath().endsWith("/unregister_by_id")) waited[0] = !shown.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                // Delegates to the previous selector so connections are made as before.
                return direct.select(uri);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            waitFor("the automatic sign-out", () -> browser.get().isFinishing());
            shown.countDown();
            // The logout state key holds AUTOLOGOUT after a timed sign-out.
            assertEquals("AUTOLOGOUT", prefs().getString(key(0), ""));
            waitFor("the withdrawal", () -> server.pushRegistrations().isEmpty());
        } finally {
            // The default selector is restored even when a wait fails, so later tests connect
            // normally.
            ProxySelector.setDefault(direct);
        }
        assertFalse("the UI thread waited for the push server", waited[0]);
        Robolectric.buildActivity(PushDialogActivity.class, new Intent().putExtra("URL", LINK)).setup();
        // After the sign-out, a pushed link opened by the dialog activity leaves the application
        // state empty, so the link is not handed on.
        assertEquals("", ((FavoriteLoadURL) RuntimeEnvironment.getApplication()).getState());
    }

    @Test
    public void pushedMessageShowsANotificationWhoseTapOpensTheLinkInTheCurrentTab() throws Exception {
        ActivityController<BrowserAct> browser = signIn();
        // the messaging host delivers a message to the manifest's service
        Robolectric.buildService(FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage(Map.of("URL", LINK, "title", "New mail", "body", "from the push server")));
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The message's title is expected as the notification's content text.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New mail", shadowOf(notification).getContentText());
        notification.contentIntent.send();   // the user taps it
        // The tap's intent is recorded on the application's shadow, because a pending intent
        // starts the activity from the application context.
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushDialogActivity.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(PushDialogActivity.class, tap).setup();
        // Pausing and resuming the browser lets it pick up the link; the tab's last loaded URL
        // must then be that link.
        browser.pause().resume();
        WebView view = TestSupport.find(browser.get().getWindow().getDecorView(), WebView.class);
        assertEquals(LINK, shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void notificationReceiverResetsThePushFlagAndKeepsTheOtherPreferences() {
        StartApp.launch();
        String token = token();
        assertNotEquals("", token);
        // An explicit broadcast addressed to the receiver class, carrying no action.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent().setClassName(RuntimeEnvironment.getApplication(), NotificationReceiver.class.getName()));
        // The first key in preference_ary_push holds the push flag, which the receiver sets to 0.
        String seen = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.preference_ary_push)[0];
        waitFor("the receiver", () -> "0".equals(prefs().getString(seen, "")));
        // The token stays in place, so the receiver changes only the flag.
        assertEquals(token, token());
    }

    /** Signs in as LoginTest does and builds the browser the login screen starts. */
    private static ActivityController<BrowserAct> signIn() {
        addAccount(MAIL, "password1", true);
        Activity main = StartApp.launch();
        main.findViewById(R.id.a1_btnLogin).performClick();
        // TestSupport.started gives the intent with which the login screen started the browser,
        // and the browser is built from it.
        return Robolectric.buildActivity(BrowserAct.class, TestSupport.started(main, BrowserAct.class)).setup();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** preference_ary_favorite_logout[i]: 0 the logout state, 1 the push token. */
    private static String key(int i) {
        return RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.preference_ary_favorite_logout)[i];
    }

    private static String token() {
        // Empty when no token has been stored.
        return prefs().getString(key(1), "");
    }
}
