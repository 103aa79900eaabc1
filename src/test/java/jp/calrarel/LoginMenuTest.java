/*
 * Drives the login screen's options menu with clickMenuItem and answers each resulting
 * AlertDialog, found by its message, through TestSupport.answer. It covers setting, checking and
 * removing the app lock across restarts, saving proxy credentials and their use by the default
 * Authenticator, the registered information screen, the system app-settings screen and the crash
 * report. Proxy system properties, the default Authenticator and the default uncaught exception
 * handler are global to the JVM, so tests that change them save the old values first and restore
 * them in finally. leave() pauses the login screen between launches, which is what brings the lock
 * back.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static jp.calrarel.TestSupport.answer;
import static jp.calrarel.TestSupport.dialogShowing;
import static jp.calrarel.TestSupport.started;
import static jp.calrarel.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.SSO.Info.InfoView;
import jp.calrarel.SSO.R;
import jp.calrarel.WEB.BrowserAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The login screen's menu jobs (app lock, proxy credentials, registered information, app settings) and the crash report. */
@RunWith(RobolectricTestRunner.class)
public class LoginMenuTest {
    /**
     * Short name for the positive button that confirms each dialog.
     */
    private static final int OK = AlertDialog.BUTTON_POSITIVE;

    @Test
    public void lockCodeEnteredTwiceLocksTheNextStartUntilTheRightCodeAndCanBeRemoved() {
        addAccount("user@example.com", "password1", true);
        Activity main = StartApp.launch();
        // First round: a 4-character code confirmed with the same code sets the lock to 1234.
        shadowOf(main).clickMenuItem(R.id.a1_menu_lock);
        answer(dialogShowing("Enter a 4-character security code."), "1234", OK);
        answer(dialogShowing("Enter the security code again."), "1234", OK);
        answer(dialogShowing("The app lock is set."), null, OK);
        shadowOf(main).clickMenuItem(R.id.a1_menu_lock);
        // Second round: a 3-character code is rejected and nothing changes.
        answer(dialogShowing("Enter a 4-character security code."), "567", OK);
        answer(dialogShowing("The security code must be 4 characters."), null, OK);
        shadowOf(main).clickMenuItem(R.id.a1_menu_lock);
        // Third round: the confirmation 5679 differs from 5678, so the lock stays at 1234.
        answer(dialogShowing("Enter a 4-character security code."), "5678", OK);
        answer(dialogShowing("Enter the security code again."), "5679", OK);
        answer(dialogShowing("The security code does not match."), null, OK);
        leave(main);

        main = StartApp.launch();
        // With a lock set, Login stays hidden until the code is entered.
        assertEquals(View.GONE, main.findViewById(R.id.a1_btnLogin).getVisibility());
        // 5679 was only the failed confirmation above, so it is refused and Login stays hidden.
        answer(dialogShowing("Enter the security code"), "5679", OK);
        assertEquals(View.GONE, main.findViewById(R.id.a1_btnLogin).getVisibility());
        // The mismatch dialog takes the next try itself; 1234, the code set in the first round,
        // unlocks the screen.
        answer(dialogShowing("The security code does not match."), "1234", OK);
        assertEquals(View.VISIBLE, main.findViewById(R.id.a1_btnLogin).getVisibility());
        // Removing the lock needs a confirmation and ends with a notice.
        shadowOf(main).clickMenuItem(R.id.a1_menu_lock_delete);
        answer(dialogShowing("Remove the app lock?"), null, OK);
        answer(dialogShowing("The app lock was removed."), null, OK);
        leave(main);

        main = StartApp.launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.a1_btnLogin).getVisibility());
        // After removal the next start shows Login at once and no dialog is open.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void proxyCredentialsShowTheDeviceProxyAreSavedAndAnswerTheApiCallsAuthenticator() {
        // Started because the Login click later in this test signs in against it.
        TestSupport.server();
        addAccount("user@example.com", "password1", true);
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_proxy_auth);
        // With no proxy properties set, the dialog says so and both credential fields are
        // disabled.
        AlertDialog dialog = dialogShowing("No proxy is set on this device.");
        assertFalse(edits(dialog).get(0).isEnabled());
        assertFalse(edits(dialog).get(1).isEnabled());
        // The negative button closes the dialog without saving.
        answer(dialog, null, AlertDialog.BUTTON_NEGATIVE);

        // The JVM-wide values are saved here and put back in finally.
        String host = System.getProperty("http.proxyHost");
        String port = System.getProperty("http.proxyPort");
        Authenticator authenticator = Authenticator.getDefault();
        try {
            // Android sets these from the device's proxy; the test's https calls still go direct (https.proxyHost).
            System.setProperty("http.proxyHost", "proxy.example.com");
            System.setProperty("http.proxyPort", "8080");
            shadowOf(main).clickMenuItem(R.id.a1_menu_proxy_auth);
            dialog = dialogShowing("Proxy host: proxy.example.com\nPort: 8080");
            // edits() returns fields in view-tree order: the first is the user name, the second
            // the password.
            edits(dialog).get(0).setText("proxyuser");
            edits(dialog).get(1).setText("proxypass");
            answer(dialog, null, OK);
            answer(dialogShowing("The proxy settings were saved."), null, OK);
            // Proxydb now holds the pair as entered.
            ProxyInformation saved = new Proxydb(RuntimeEnvironment.getApplication()).selectAll();
            assertEquals("proxyuser", saved.getUser());
            assertEquals("proxypass", saved.getPass());

            // After a sign-in reaches BrowserAct, the default Authenticator answers proxy
            // challenges.
            main.findViewById(R.id.a1_btnLogin).performClick();
            started(main, BrowserAct.class);
            // requestPasswordAuthentication asks whatever Authenticator is the default, so this
            // checks what the app installed.
            PasswordAuthentication answer = Authenticator.requestPasswordAuthentication(
                    "proxy.example.com", null, 8080, "http", "Proxy", "basic", null, Authenticator.RequestorType.PROXY);
            assertEquals("proxyuser", answer.getUserName());
            assertEquals("proxypass", new String(answer.getPassword()));
        } finally {
            // restore() clears a property that was unset before instead of setting it to null.
            restore("http.proxyHost", host);
            restore("http.proxyPort", port);
            Authenticator.setDefault(authenticator);
        }
    }

    @Test
    public void registeredInformationShowsTheDefaultAccount() {
        // A second, non-default account is stored first to show that only the default one is
        // listed.
        addAccount("other@example.com", "pw", false);
        addAccount("user@example.com", "password1", true);
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_info);
        // The screen is built from the intent MainActivity started, since Robolectric does not
        // launch it by itself.
        Activity info = Robolectric.buildActivity(InfoView.class, started(main, InfoView.class)).setup().get();
        String shown = texts(info.getWindow().getDecorView());
        // Each field is shown as one line of label and value, ending with a newline.
        assertTrue(shown, shown.contains("Mail address: user@example.com\nConnection: Calrarel (standard)\n"));
        assertFalse(shown, shown.contains("other@example.com"));
    }

    @Test
    public void appSettingsOpensTheSystemDetailsScreenOfThisApp() {
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_app_setting_transition);
        Intent settings;
        // Other activities may have been started before; intents are drained until the
        // details-settings action turns up or none remain.
        do {
            settings = shadowOf(main).getNextStartedActivity();
        } while (settings != null && !Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        // If no such intent was found, null is compared and the test fails with a readable
        // message.
        assertEquals("package:jp.calrarel.SSO", settings == null ? null : settings.getDataString());
    }

    @Test
    public void anUncaughtExceptionIsShownInTheErrorDialogAtTheNextStart() throws InterruptedException {
        // The default handler is JVM-wide: the old one is saved here, replaced with one that
        // ignores the crash, and restored in finally.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            StartApp.launch();
            // The exception is thrown on a separate thread so it goes to the uncaught exception
            // handler rather than the test.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash for the report");
            });
            crash.start();
            // join waits until the thread has died, so its handling is done before the next
            // launch.
            crash.join();
            StartApp.launch();
            // The next start shows a dialog whose message is the exception's toString.
            AlertDialog error = dialogShowing("java.lang.IllegalStateException: crash for the report");
            // The dialog's text starts with a line reading error.
            assertTrue(texts(error.getWindow().getDecorView()).startsWith("error\n"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /** The user leaves the app: the login screen pauses (which locks it again). */
    private static void leave(Activity main) {
        // Only onPause is called here; StartApp.launch is used again for the next start.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
    }

    /**
     * Collects every EditText in the dialog's window, depth first.
     */
    private static List<EditText> edits(AlertDialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    /**
     * Recurses through child views; an EditText is not a ViewGroup, so it ends the recursion.
     */
    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static void restore(String key, String value) {
        // System.setProperty throws on a null value, so a property that was absent is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
