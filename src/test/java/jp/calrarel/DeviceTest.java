/*
 * Drives the login screen of MainActivity under Robolectric through its menu items and dialogs,
 * then checks what the app saved in its user database and what the server recorded. Before each
 * test, server() gets a fresh server from TestSupport. Each test then seeds an account with
 * addAccount and launches the screen. The helpers register, requestCertificate and installWith
 * click a menu item and answer the dialogs in the order the app shows them. Results are read back
 * through stored(), which takes the first Userdb row, and through server queries such as applyKeys
 * and mailFor, so the helpers must finish before those reads.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static jp.calrarel.TestSupport.answer;
import static jp.calrarel.TestSupport.dialogShowing;
import static jp.calrarel.TestSupport.texts;
import static jp.calrarel.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.security.KeyChain;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.SSO.CommonFunction;
import jp.calrarel.SSO.MainActivity;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;

import okhttp3.Credentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/** Device registration, approval status, client certificates and the device id, from the login screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Account mail the tests share. The server's per-account lookups (applyKeys, mailFor) are
     * keyed by it, so it must match what addAccount seeds.
     */
    private static final String MAIL = "user@example.com";
    /**
     * Set before each test by server(). The tests approve apply keys on it, read mailed codes from
     * it and count its requests.
     */
    private StandInServer server;

    @Before
    public void server() {
        server = TestSupport.server();
    }

    @Test
    public void deviceRegistrationAsksCommentAndPasswordThenStoresTheKeysAndShowsEntry() {
        // Seeds an empty password. register() answers the password dialog only when the stored
        // row's getPasscheack() is 1.
        addAccount(MAIL, "", true);
        register(StartApp.launch());
        UserInformation user = stored();
        // The stored apply key must be the latest one the server issued for this mail, because
        // last() takes the final element of applyKeys.
        assertEquals(last(server.applyKeys(MAIL)), user.getApplyKey());
        assertFalse(user.getsDeviceId().isEmpty() || user.getAccessKeyId().isEmpty() || user.getAccessKey().isEmpty());
        // The test expects 1 in the stored row right after registration, before anything is
        // approved.
        assertEquals(1, user.getApprovalStatus());
    }

    @Test
    public void deviceRegistrationWithoutAnAccountShowsMailEmpty() {
        // No account is seeded here, so the registration menu ends at the MAIL_ENPTY message.
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_device_regist);
        dialogShowing(text(R.string.MAIL_ENPTY));
    }

    @Test
    public void approvalOnTheServerReachesTheStatusLineAndTheDetailButtonShowsTheComment() {
        addAccount(MAIL, "password1", true);
        // Built through a controller rather than StartApp.launch() so the test can pause and
        // resume this same activity.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        register(screen.get());
        screen.pause().resume();   // the user leaves the login screen and comes back: the status timer starts
        try {
            TextView status = screen.get().findViewById(R.id.a1_textDeviceRegist);
            View detail = screen.get().findViewById(R.id.a1_btnDetailRegist);
            assertEquals(text(R.string.DEVICE_REGISTERED_POPUP_ENTRY), status.getText().toString());
            // Approves the latest apply key on the server, with the comment the detail dialog has
            // to show later.
            server.approve(last(server.applyKeys(MAIL)), "APPROVAL", "approved by the admin");
            // The status line changes only when the app's timer next runs, so waitFor polls
            // instead of asserting at once.
            waitFor("the approval", () -> text(R.string.DEVICE_REGISTERED_POPUP_APPROVAL).equals(status.getText().toString()));
            assertEquals(View.VISIBLE, detail.getVisibility());
            detail.performClick();
            dialogShowing("approved by the admin");
        } finally {
            // Runs in finally so the activity is paused even when an assertion above fails.
            screen.pause();
        }
    }

    @Test
    public void clientCertificateRequestStoresTheApplyKeyAndStatus() {
        addAccount(MAIL, "password1", true);
        requestCertificate(StartApp.launch());
        UserInformation user = stored();
        // The certificate request keeps its own apply key and a string status, separate from the
        // device's numeric approval status.
        assertEquals(last(server.applyKeys(MAIL)), user.getClientCertApplyKey());
        assertEquals("ENTRY", user.getClientCertApprovalStatus());
    }

    @Test
    public void clientCertificateRequestRefusedShowsTheServersMessage() {
        // A mail the server has no account for, so the request is refused and the server's message
        // appears in a dialog.
        addAccount("nobody@example.com", "password1", true);
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_request_clientcert);
        answer(dialogShowing(text(R.string.DEVICE_RESIST_COMMENT_TITLE)), "for the VPN", AlertDialog.BUTTON_POSITIVE);
        dialogShowing("unknown user nobody@example.com");
    }

    @Test
    public void clientCertificateInstallHandsTheServersCertificateToKeyChainAndReportsInstall() throws Exception {
        addAccount(MAIL, "password1", true);
        Activity main = StartApp.launch();
        requestCertificate(main);
        // The certificate request must be approved on the server before the install can fetch the
        // certificate.
        server.approve(last(server.applyKeys(MAIL)), "APPROVAL", "");
        // The request code the server mailed for this account. It is typed into the install dialog
        // and is also the PKCS#12 password used below.
        String code = server.mailFor(MAIL);
        // One-element array so the waitFor lambda can hand the matched intent back out.
        ShadowActivity.IntentForResult[] install = new ShadowActivity.IntentForResult[1];
        installWith(main, code);
        // getNextStartedActivityForResult removes the intent it returns, so each poll moves on to
        // the next started intent.
        waitFor("the KeyChain install intent", () -> (install[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                && !install[0].intent.getAction().endsWith("REQUEST_PERMISSIONS"));   // passes over the permission request
        Intent intent = install[0].intent;
        assertEquals(KeyChain.createInstallIntent().getAction(), intent.getAction());
        // Expected KeyChain name: the mail with its one dot turned into an underscore, then an
        // underscore and a fixed suffix.
        assertEquals("user@example_com_Calrarel Stand-in", intent.getStringExtra(KeyChain.EXTRA_NAME));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // KeyStore.load throws on a wrong password, so this line fails unless the container opens
        // with the mailed request code.
        p12.load(new ByteArrayInputStream(intent.getByteArrayExtra(KeyChain.EXTRA_PKCS12)), code.toCharArray());
        X509Certificate cert = (X509Certificate) p12.getCertificate(p12.aliases().nextElement());
        // The subject must contain the account's mail, and the subject text is also the failure
        // message.
        assertTrue(cert.getSubjectX500Principal().getName(), cert.getSubjectX500Principal().getName().contains(MAIL));

        // Request count taken before the result is delivered. With 5 requests already made, only a
        // change_status call at index 5 or later satisfies the wait.
        int before = server.requests().size();
        // Delivers RESULT_OK to the activity, as KeyChain's install screen would after a
        // successful install.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null);
        waitFor("the INSTALL report", () -> server.requests().lastIndexOf("/example.com/api/clientcert/change_status") >= before);
        // Waits until no progress dialog is showing, so the report's answer has been handled
        // before the latest dialog is checked.
        waitFor("the report's answer", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        Dialog last = ShadowDialog.getLatestDialog();
        // No dialog may still be showing after the report. On failure, the dialog's texts become
        // the message.
        assertFalse(texts(last.getWindow().getDecorView()), last.isShowing());
    }

    @Test
    public void clientCertificateInstallGoesThroughTheDevicesProxyWithTheStoredCredentials() throws Exception {
        addAccount(MAIL, "password1", true);
        // Proxy credentials saved through Proxydb. serveProxy accepts only these as Basic
        // credentials.
        ProxyInformation credentials = new ProxyInformation();
        credentials.setUser("proxyuser");
        credentials.setPass("proxypass");
        new Proxydb(RuntimeEnvironment.getApplication()).insertorUpdate(credentials);
        Activity main = StartApp.launch();
        requestCertificate(main);
        server.approve(last(server.applyKeys(MAIL)), "APPROVAL", "");
        // JVM proxy properties the test overrides. saved keeps their earlier values so finally can
        // restore them.
        String[] keys = {"http.proxyHost", "https.proxyHost", "http.proxyPort", "https.proxyPort", "http.nonProxyHosts"};
        String[] saved = new String[keys.length];
        // The current default Authenticator, put back in finally so any change made during the
        // install ends with the test.
        Authenticator authenticator = Authenticator.getDefault();
        // Port 0 takes a free port. Closing the socket when the try ends lets the serveProxy loop
        // exit.
        try (ServerSocket proxy = new ServerSocket(0)) {
            daemon(() -> serveProxy(proxy, Credentials.basic("proxyuser", "proxypass")));
            for (int i = 0; i < keys.length; i++) {
                // Indexes 0 and 1 set both hosts to loopback, 2 and 3 set both ports to the
                // proxy's port, and 4 empties nonProxyHosts so no host bypasses the proxy.
                // setProperty returns the previous value, or null if the key was unset.
                saved[i] = System.setProperty(keys[i], i < 2 ? "127.0.0.1" : i < 4 ? "" + proxy.getLocalPort() : "");
            }
            installWith(main, server.mailFor(MAIL));
            ShadowActivity.IntentForResult[] install = new ShadowActivity.IntentForResult[1];
            // Only the install action is matched, so any other started intent, such as a
            // permission request, is consumed and passed over.
            waitFor("the KeyChain install intent", () -> (install[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                    && KeyChain.createInstallIntent().getAction().equals(install[0].intent.getAction()));
        } finally {
            for (int i = 0; i < keys.length; i++) {
                // System.setProperty rejects a null value, so a key that was unset before is
                // cleared instead.
                if (saved[i] == null) System.clearProperty(keys[i]); else System.setProperty(keys[i], saved[i]);
            }
            Authenticator.setDefault(authenticator);
        }
    }

    @Test
    public void clientCertificateInstallWithAWrongRequestCodeShowsTheServersMessage() {
        addAccount(MAIL, "password1", true);
        Activity main = StartApp.launch();
        // No certificate was requested and this code is not one the server issued, so the server's
        // refusal text is shown.
        installWith(main, "WRONG123");
        dialogShowing("the request code is not valid");
    }

    @Test
    public void deviceIdShowsMacAndUuid() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shadowed Wi-Fi connection info supplies the MAC address that the device-id dialog
        // reads.
        shadowOf(info).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf(wifi).setConnectionInfo(info);
        Activity main = StartApp.launch();
        shadowOf(main).clickMenuItem(R.id.a1_menu_account_mac);
        AlertDialog dialog = dialogShowing(text(R.string.DEVICE_DISTINGUISH_ID_TITLE));
        EditText ids = TestSupport.find(dialog.getWindow().getDecorView(), EditText.class);
        // The text field holds the MAC, a newline, then the UUID from CommonFunction.getUUID.
        assertEquals("0a:1b:2c:3d:4e:5f\n" + CommonFunction.getUUID(main), ids.getText().toString());
    }

    /** Menu, confirmation, comment, password (when none is stored): the registration's popup. */
    private void register(Activity main) {
        shadowOf(main).clickMenuItem(R.id.a1_menu_device_regist);
        // First comes the confirmation dialog, answered with no text.
        answer(dialogShowing(text(R.string.DEVICE_RESIST_MESSAGE)), null, AlertDialog.BUTTON_POSITIVE);
        answer(dialogShowing(text(R.string.DEVICE_RESIST_COMMENT_TITLE)), "my phone", AlertDialog.BUTTON_POSITIVE);
        // Reads the stored row again at this point. The password dialog appears only when
        // getPasscheack() is 1, so answering it otherwise would wait on a dialog that never comes.
        if (stored().getPasscheack() == 1) {
            answer(dialogShowing(text(R.string.PASSWORD_IMPUT_TITLE)), "password1", AlertDialog.BUTTON_POSITIVE);
        }
        // The flow ends with the API_OK dialog, whose texts must include the entry status.
        assertTrue(texts(dialogShowing(text(R.string.API_OK)).getWindow().getDecorView())
                .contains(text(R.string.DEVICE_REGISTERED_POPUP_ENTRY)));
    }

    /**
     * Returns only once REQUEST_CLIENTCERT_API_OK is showing, so callers can read the server's
     * apply keys right after.
     */
    private void requestCertificate(Activity main) {
        shadowOf(main).clickMenuItem(R.id.a1_menu_request_clientcert);
        answer(dialogShowing(text(R.string.DEVICE_RESIST_COMMENT_TITLE)), "for the VPN", AlertDialog.BUTTON_POSITIVE);
        dialogShowing(text(R.string.REQUEST_CLIENTCERT_API_OK));
    }

    /**
     * Only submits the code. Callers check the outcome themselves: an install intent on success,
     * or a message dialog on refusal.
     */
    private void installWith(Activity main, String code) {
        shadowOf(main).clickMenuItem(R.id.a1_menu_install_clientcert);
        answer(dialogShowing(text(R.string.INPUT_REQUEST_CODE_TITLE)), code, AlertDialog.BUTTON_POSITIVE);
    }

    private static UserInformation stored() {
        // Takes the first user row. Each test seeds one account, so that row is the test's own.
        // The database is closed before the row is returned.
        Userdb db = new Userdb(RuntimeEnvironment.getApplication());
        UserInformation user = db.selectAll(RuntimeEnvironment.getApplication()).get(0);
        db.close();
        return user;
    }

    /** An authenticating proxy: 407 without the credentials, else a tunnel to the stand-in. */
    private static void serveProxy(ServerSocket proxy, String credentials) {
        // Loops until the socket is closed. accept() then throws, the exception is swallowed, and
        // this check ends the loop.
        while (!proxy.isClosed()) {
            try {
                Socket in = proxy.accept();
                String head = "";
                // Reads the request head one byte at a time up to the blank line, so no bytes
                // after it are taken from the tunnel. It also stops at end of stream.
                for (int c; !head.endsWith("\r\n\r\n") && (c = in.getInputStream().read()) >= 0; ) head += (char) c;
                // The header line must match exactly: the value from Credentials.basic, which is
                // "Basic " plus the Base64 of user:pass.
                if (!head.contains("Proxy-Authorization: " + credentials + "\r\n")) {
                    in.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nConnection: close\r\n\r\n".getBytes());
                    in.close();
                    continue;
                }
                // Connects to the server's port on loopback. The 200 reply that follows turns the
                // client's connection into a tunnel.
                Socket out = new Socket("127.0.0.1", StandInServer.PORT);
                in.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                // One thread per direction copies bytes until either side ends.
                daemon(() -> pipe(in, out));
                daemon(() -> pipe(out, in));
            } catch (IOException e) {
                // closed
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        // The try-with-resources closes both sockets when the copy ends, and that makes the
        // opposite pipe's read fail and end too.
        try (from; to) {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException e) {
            // either side closed
        }
    }

    /**
     * Daemon threads, so a proxy loop or pipe still blocked after the test doesn't keep the JVM
     * running.
     */
    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private static String last(List<String> keys) {
        // The most recent key, since keys are appended as issued. An empty list throws.
        return keys.get(keys.size() - 1);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
