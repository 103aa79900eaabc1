/*
 * Drives the login screen from StartApp.launch and the Login button through each sign-in path the
 * server can demand: a stored or re-entered password, an expired password change, a TOTP code, a
 * chooser of second factors with a mailed code, a face photo from CameraActivity, and a
 * client-certificate page. Sign-in runs on a worker that shows a ProgressDialog, so each dialog is
 * looked up with shown(), which first waits with settled() until no ProgressDialog is showing. A
 * test passes once TestSupport.started finds BrowserAct started, and several then check the static
 * BundleContents fields the login fills from the session policy. Accounts are stored in the app's
 * Userdb through TestSupport.addAccount and on the server through account() or server.addAccount.
 */
package jp.calrarel;

import static jp.calrarel.TestSupport.addAccount;
import static jp.calrarel.TestSupport.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import jp.calrarel.API.HttpRequestManager;
import jp.calrarel.CSI.BundleContents;
import jp.calrarel.SSO.MD5;
import jp.calrarel.SSO.R;
import jp.calrarel.SSO.camera.CameraActivity;
import jp.calrarel.SSO.db.UserInformation;
import jp.calrarel.SSO.db.Userdb;
import jp.calrarel.WEB.BrowserAct;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Account;
import standin.Codec;
import standin.StandInServer;

/** Sign in from the login screen against the stand-in and reach the browser. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Set before each test so tests can add server accounts, read mailed codes and approve
     * certificate requests.
     */
    private StandInServer server;

    @Before
    public void server() {
        server = TestSupport.server();
    }

    @Test
    public void storedPasswordSignsInAtOnceAndOpensTheBrowserOnTheSsoPage() {
        // The stored password is right, so Login goes straight to the browser with no dialog.
        addAccount("user@example.com", "password1", true);
        TestSupport.started(login(), BrowserAct.class);
        // The SSO URL is the server's sso path with its query attached.
        assertTrue(BundleContents.SSODEVICE, BundleContents.SSODEVICE.startsWith("https://127.0.0.1:18443/example.com/sso?"));
        assertEquals("user@example.com", BundleContents.RMAILADDRESS);
    }

    @Test
    public void failedAutoLoginAsksForThePasswordAgain() {
        // The stored password is wrong, so the automatic attempt fails and the password is asked
        // for again.
        addAccount("user@example.com", "not-the-password", true);
        Activity main = login();
        answer(shown(text(R.string.AUTO_LOGIN_MESSAGE)), "password1", AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
    }

    @Test
    public void withoutStoredPasswordTheDialogAsksUntilTheServerTakesIt() {
        // An empty stored password means no automatic attempt is made.
        addAccount("user@example.com", "", true);
        Activity main = login();
        AlertDialog first = shown(text(R.string.PASSWORD_IMPUT_TITLE));
        // This first dialog has no failed-login message, because nothing has been tried yet.
        assertFalse(TestSupport.texts(first.getWindow().getDecorView()).contains(text(R.string.AUTO_LOGIN_MESSAGE)));
        // An empty answer brings up a second, separate password dialog instead of a failure
        // message.
        answer(first, "", AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = shown(text(R.string.PASSWORD_IMPUT_TITLE));
        assertNotSame(first, again);
        answer(again, "wrong-password", AlertDialog.BUTTON_POSITIVE);   // the server answers PASSWORD_FAILED
        // After the server rejects a typed password, the same failed-login dialog as for a wrong
        // stored password appears.
        answer(shown(text(R.string.AUTO_LOGIN_MESSAGE)), "password1", AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
    }

    @Test
    public void expiredPasswordIsChangedThroughTheNewPasswordDialogsAndSaved() {
        Account expired = new Account("expired-login@example.com", "oldpass12");
        // The flag makes the server require a new password for this account.
        expired.passwordExpired = true;
        server.addAccount(expired);
        addAccount(expired.uid, "oldpass12", true);
        Activity main = login();
        // An empty new password shows an error and ends this attempt, so Login is pressed again
        // below.
        answer(shown(text(R.string.API_ERR_PASSWORD_NEW)), "", AlertDialog.BUTTON_POSITIVE);
        answer(shown(text(R.string.INPUT_ERR_PASSWORD_EMPTY)), null, AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.a1_btnLogin).performClick();
        answer(shown(text(R.string.API_ERR_PASSWORD_NEW)), "newpass123", AlertDialog.BUTTON_POSITIVE);
        // New password and confirmation differ, 123 against 124, so the mismatch error ends this
        // attempt too.
        answer(shown(text(R.string.API_ERR_PASSWORD_NEW_MORE)), "newpass124", AlertDialog.BUTTON_POSITIVE);
        answer(shown(text(R.string.INPUT_ERR_PASSWORD_MACTH)), null, AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.a1_btnLogin).performClick();
        answer(shown(text(R.string.API_ERR_PASSWORD_NEW)), "newpass123", AlertDialog.BUTTON_POSITIVE);
        // Matching values finish the change and the sign-in.
        answer(shown(text(R.string.API_ERR_PASSWORD_NEW_MORE)), "newpass123", AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
        // The server's account now has the new password.
        assertEquals("newpass123", expired.password);
        // The app also keeps the new password for the next automatic sign-in.
        assertEquals("newpass123", stored(expired.uid).getEncryptionPassword());
    }

    @Test
    public void totpCodeSignsInAndAWrongOneShowsTheError() {
        addAccount("totp@example.com", "password1", true);
        Activity main = login();
        // A non-numeric code fails and ends the attempt; Login is pressed again for the retry.
        answer(shown(text(R.string.API_ERR_TWO_AUTH_MESSAGE)), "abcdef", AlertDialog.BUTTON_POSITIVE);
        answer(shown(text(R.string.API_ERR_TWO_FACTOR_AUTH_FAILED_TOTP)), null, AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.a1_btnLogin).performClick();
        // The code is computed from the shared test secret at the current time, as the server
        // checks it.
        String code = StandInServer.totp(Account.TOTP_SECRET, Instant.now().getEpochSecond());
        answer(shown(text(R.string.API_ERR_TWO_AUTH_MESSAGE)), code, AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
    }

    @Test
    public void chooserOffersTheKindsAndTheMailedCodeSignsInAfterAWrongOne() {
        addAccount("multi@example.com", "password1", true);
        Activity main = login();
        // The chooser lists the second-factor kinds as items, in the order face, TOTP, sub mail
        // address.
        AlertDialog chooser = shown(text(R.string.DIALOG_BUTTON_LOGIN));
        List<CharSequence> kinds = Arrays.asList(shadowOf(chooser).getItems());
        assertEquals(List.of(text(R.string.API_TWO_FACTOR_AUTH_FACE), text(R.string.API_TWO_FACTOR_AUTH_TOTP),
            text(R.string.API_TWO_FACTOR_AUTH_SUBMAILADDRESS)), kinds);
        // The item is chosen by the index of its label, not by a fixed position.
        shadowOf(chooser).clickOnItem(kinds.indexOf(text(R.string.API_TWO_FACTOR_AUTH_SUBMAILADDRESS)));
        answer(shown(text(R.string.API_ERR_TWO_AUTH_MESSAGE)), "wrong", AlertDialog.BUTTON_POSITIVE);
        // After a wrong code the error dialog takes the next code itself; server.mailFor returns
        // the code that was mailed.
        AlertDialog again = shown(text(R.string.API_ERR_TWO_AUTH_ERROE_MESSAGE));
        answer(again, server.mailFor("multi@example.com"), AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
    }

    @Test
    public void faceSignInSendsThePhotoFromCameraActivity() {
        // A front camera is registered with ShadowCamera so the app finds one when face sign-in
        // starts.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        addAccount("face@example.com", "password1", true);
        Activity main = login();
        // MainActivity starts CameraActivity; that activity is then built from the same intent.
        Intent toCamera = TestSupport.started(main, CameraActivity.class);
        Activity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
        // CameraActivity hands the capture to the system camera through startActivityForResult.
        Intent capture = shadowOf(camera).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // ACTION_IMAGE_CAPTURE without an output file returns a small Bitmap under the extra named
        // data; a 64x48 bitmap plays that part.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(camera.isFinishing());
        // Waits for any sign-in worker before the result is handed back.
        settled();
        // Robolectric does not pass results between separately built activities, so
        // CameraActivity's result is delivered to MainActivity here by hand.
        shadowOf(main).receiveResult(toCamera, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        TestSupport.started(main, BrowserAct.class);   // the stand-in signs in only with a PNG as face
    }

    @Test
    public void clientCertificatePageAndPollThenSignInWithTheCertificate() throws Exception {
        addAccount("cert@example.com", "password1", true);
        UserInformation user = stored("cert@example.com");
        // Marking the stored account this way makes Login show the certificate page; update needs
        // the id that stored() sets.
        user.setClientCheack(1);
        new Userdb(RuntimeEnvironment.getApplication()).update(user);
        // The certificate is issued before Login is pressed.
        SSLContext tls = certificateFor("cert@example.com");
        Activity main = login();
        WebView page = main.findViewById(R.id.client_webview);
        // The certificate page loads into the login screen's own WebView; polled until a URL is
        // loaded.
        TestSupport.waitFor("the certificate page", () -> shadowOf(page).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.a1_client_webview_linearlayout).getVisibility());
        // the host's part: the WebView answers the server's certificate request with the certificate
        HttpsURLConnection c = (HttpsURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        // The server accepts the certificate; the app's polling then sees this and moves on to the
        // browser.
        assertEquals(200, c.getResponseCode());
        TestSupport.started(main, BrowserAct.class);
        // The certificate page's layout is hidden again once sign-in is done.
        assertEquals(View.GONE, main.findViewById(R.id.a1_client_webview_linearlayout).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sessionPolicyReachesBundleContentsAndTheBrowserLoadsTheSsoUrl() throws Exception {
        // account() returns the server account so its policy can be changed before sign-in.
        Account a = account("policy@example.com");
        a.policy.put("signout_seconds", "300");
        a.policy.put("is_forbidden_print", "FORBIDDEN");
        ((Map<String, Object>) a.policy.get("link_control")).put("type", "DENY");
        Activity main = login();
        Intent intent = TestSupport.started(main, BrowserAct.class);
        // Policy values are sent as strings, 300 as text, and arrive as ints.
        assertEquals(300, BundleContents.SIGNOUTSECOND);
        // No lockout is set in this policy, so the field is 0.
        assertEquals(0, BundleContents.LOCKOUTSECOND);
        assertEquals("DENY", BundleContents.LINKCONTROL);
        assertEquals("FORBIDDEN", BundleContents.PRINT);
        // Shared bookmarks are not set in this test; they come from the policy the Account already
        // holds.
        assertEquals(List.of("Shared files"), BundleContents.SHAREDBMNAME);
        assertEquals(List.of(StandInServer.BASE + "files/"), BundleContents.SHAREDBMURL);
        // uahash is the MD5 of the user agent with the app's md5_key string appended, and it must
        // be the URL's last parameter.
        String uahash = MD5.digestMd5(BundleContents.USERAGENT + main.getString(R.string.md5_key));
        assertTrue(BundleContents.SSODEVICE, BundleContents.SSODEVICE.endsWith("&uahash=" + uahash));
        // BrowserAct is built from the intent the login started; its first WebView must load
        // exactly the SSO URL.
        Activity browser = Robolectric.buildActivity(BrowserAct.class, intent).setup().get();
        WebView tab = TestSupport.find(browser.findViewById(R.id.content_frame), WebView.class);
        assertEquals(BundleContents.SSODEVICE, shadowOf(tab).getLastLoadedUrl());
    }

    @Test
    public void lockOutPolicyAsksForALockCodeBeforeTheBrowser() {
        // A lockout time makes sign-in ask for a lock code twice before the browser.
        account("lock@example.com").policy.put("lockout_seconds", "600");
        Activity main = login();
        answer(shown(text(R.string.LOCK_MESSAGE_LOGIN)), "4321", AlertDialog.BUTTON_POSITIVE);
        answer(shown(text(R.string.LOCK_MESSAGE_MORE)), "4321", AlertDialog.BUTTON_POSITIVE);
        TestSupport.started(main, BrowserAct.class);
        assertEquals(600, BundleContents.LOCKOUTSECOND);
        // The code is kept in default preferences under the first key of this array, compared as
        // the plain text typed.
        String key = main.getResources().getStringArray(R.array.preference_ary_security_code)[0];
        assertEquals("4321", PreferenceManager.getDefaultSharedPreferences(main).getString(key, ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void newWindowPatternOpensTheSsoUrlOutside() {
        Account a = account("outside@example.com");
        Map<String, Object> link = (Map<String, Object>) a.policy.get("link_control");
        // The pattern is a regular expression written between slashes; the SSO URL matches it.
        link.put("new_window_url_pattern", List.of(Map.of("url", "/example\\.com/sso\\?")));
        Activity main = login();
        Intent[] view = new Intent[1];
        // Started intents are drained until an ACTION_VIEW turns up; the array holds the last one
        // because a lambda cannot assign a local.
        TestSupport.waitFor("an ACTION_VIEW", () -> (view[0] = shadowOf(main).getNextStartedActivity()) != null
            && Intent.ACTION_VIEW.equals(view[0].getAction()));
        assertTrue(view[0].getDataString().startsWith(StandInServer.BASE + "example.com/sso?"));
        // Nothing else is started afterwards: the matching SSO URL opens outside instead of in
        // BrowserAct.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void loginAnswerWithoutApplyKeyKeepsTheStoredOne() {
        addAccount("user@example.com", "password1", true);
        UserInformation user = stored("user@example.com");
        // An apply key is stored before sign-in so it can be checked afterwards.
        user.setApplyKey("APPLY-KEY-1");
        new Userdb(RuntimeEnvironment.getApplication()).update(user);
        TestSupport.started(login(), BrowserAct.class);
        // Sign-in leaves the stored apply key unchanged.
        assertEquals("APPLY-KEY-1", stored("user@example.com").getApplyKey());
    }

    @Test
    public void signInWritesNoLoginAnswerToTheLog() {
        addAccount("user@example.com", "password1", true);
        TestSupport.started(login(), BrowserAct.class);
        // No log line may contain the text auth_result.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains("auth_result")));
    }

    @Test
    public void plainHttpAddressGivesAnErrorCodeAndNoException() throws Exception {
        // Port 1 on loopback over plain http; the call returns a code and message pair instead of
        // throwing.
        String[] r = HttpRequestManager.httpPostRequest("http://127.0.0.1:1/example.com/api/login",
            Map.of("uid", "user@example.com"), "UA", null, false);
        // Code 9 goes with a message beginning HTTP_CATCH:.
        assertEquals("9", r[0]);
        assertTrue(r[1], r[1].startsWith("HTTP_CATCH:"));
    }

    /** Starts the app and presses Login. */
    private static Activity login() {
        Activity main = StartApp.launch();
        // The click only starts the worker; callers wait for its outcome.
        main.findViewById(R.id.a1_btnLogin).performClick();
        return main;
    }

    /** The dialog showing text, once the sign-in worker is done (only then does Login run again). */
    private static AlertDialog shown(String text) {
        settled();
        return TestSupport.dialogShowing(text);
    }

    /** The worker lets Login run again, then drops the progress dialog. */
    private static void settled() {
        // Polls until every ProgressDialog that was shown has been dismissed.
        TestSupport.waitFor("the sign-in worker to finish", () -> ShadowDialog.getShownDialogs().stream()
            .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** A new stand-in account with password1 (its policy may be changed), stored as the default account. */
    private Account account(String uid) {
        Account a = new Account(uid, "password1");
        // Added on the server and stored in the app with the same password, so sign-in needs no
        // dialog.
        server.addAccount(a);
        addAccount(uid, "password1", true);
        return a;
    }

    /** The account as the app stored it, ready for Userdb.update. */
    private static UserInformation stored(String mail) {
        Context app = RuntimeEnvironment.getApplication();
        for (UserInformation u : new Userdb(app).selectAll(app)) {
            // Accounts are matched by mail address; the first match is returned.
            if (mail.equals(u.getAddress())) {
                // Copies the stored number into the id.
                u.setId(u.getNumber());
                return u;
            }
        }
        // No match fails the test instead of returning null.
        throw new AssertionError("no stored account " + mail);
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** TLS with a certificate the stand-in issues for uid: request, approval, the mailed request code, install. */
    private SSLContext certificateFor(String uid) throws Exception {
        // The certificate request is sent with the uid and a check key computed by Codec.checkKey.
        post("example.com/api/clientcert/request", "uid=" + uid + "&ck=" + Codec.checkKey(uid));
        List<String> applied = server.applyKeys(uid);
        // The latest apply key for the uid is the one just created; it is approved.
        server.approve(applied.get(applied.size() - 1), "APPROVAL", "");
        // The mailed request code is needed to install the certificate and is also the PKCS12
        // password.
        String code = server.mailFor(uid);
        JSONObject installed = new JSONObject(post("example.com/api/clientcert/install",
            "uid=" + uid + "&ck=" + Codec.checkKey(uid) + "&request_code=" + code));
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The certificate arrives as Base64 in the JSON answer and is opened with the request
        // code.
        p12.load(new ByteArrayInputStream(Base64.getDecoder().decode(installed.getString("certificate"))), code.toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same code serves as the private key's password.
        keys.init(p12, code.toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init((KeyStore) null);   // the build's trust store (javax.net.ssl.trustStore)
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom makes SSLContext use its default source.
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    private static String post(String path, String form) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(StandInServer.BASE + path).openConnection();
        // setDoOutput makes HttpsURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for error statuses, so a failed step ends the test with an
        // exception.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
