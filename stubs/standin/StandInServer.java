// Stand-in for the vendor servers of the Calrarel Security Browser app (jp.calrarel.SSO): device registration,
// sign-in and policy, client certificates, approval status, access log (API E1-E9), push registration (E10/E11),
// extension updates and sample downloads, on https://127.0.0.1:18443/ . Run main() by hand, or call
// StandInServer.start() from tests in the same JVM.
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public final class StandInServer {
    public static final int PORT = 18443;
    public static final String BASE = "https://127.0.0.1:" + PORT + "/";
    static final List<String> ADMIN_STATUSES = List.of("APPROVAL", "DENY", "EXPIRE", "DELETE");
    private static final String JMX_NAME = "standin:type=StandInServer";

    /** A device registration (kind DEVICE) or a client-certificate request (kind CLIENTCERT) awaiting approval. */
    static final class Application {
        final String key = Codec.randomHex(16);
        final String uid, kind, applyComment;
        final String deviceId = "D" + Codec.randomHex(8), accessKeyId = "K" + Codec.randomHex(8), accessKey = Codec.randomHex(16);
        volatile String status = "ENTRY", comment = "";

        Application(String uid, String kind, String applyComment) {
            this.uid = uid;
            this.kind = kind;
            this.applyComment = applyComment;
        }
    }

    /** A client certificate this server issued, with the status the app reported for it (E5). */
    static final class Issued {
        final Content.Certificate cert;
        final String uid, uniqueId = Codec.randomHex(16);
        volatile String status = "ISSUED";

        Issued(Content.Certificate cert, String uid) {
            this.cert = cert;
            this.uid = uid;
        }
    }

    /** What the certificate sign-in page saw for one state: an issued certificate, or a failure code. */
    record CertAuth(Issued issued, String failure) { }

    /** An answer: status, content type, body and, for downloads, the file name. */
    record Reply(int status, String type, byte[] body, String filename) {
        static Reply json(Object o) {
            return new Reply(200, "application/json; charset=utf-8", Codec.json(o).getBytes(StandardCharsets.UTF_8), null);
        }
        static Reply xml(String xml) {
            return new Reply(200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), null);
        }
        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }
        static Reply html(int status, String title, String body) {
            String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + Codec.esc(title)
                + "</title></head>\n<body>\n<h1>" + Codec.esc(title) + "</h1>\n" + body + "\n</body></html>\n";
            return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    private static StandInServer instance;

    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Application> applications = new ConcurrentHashMap<>();   // by apply key
    private final List<Application> applicationOrder = new CopyOnWriteArrayList<>();
    private final Map<String, Issued> issued = new ConcurrentHashMap<>();              // by thumbprint
    private final Map<String, String> requestCodes = new ConcurrentHashMap<>();        // uid -> certificate request code
    private final Map<String, String> signInCodes = new ConcurrentHashMap<>();         // uid -> SUBMAILADDRESS code
    private final Map<String, String> outbox = new ConcurrentHashMap<>();              // uid -> last code mailed
    private final Map<String, CertAuth> certAuths = new ConcurrentHashMap<>();         // by state
    private final List<Map<String, String>> accessLog = new CopyOnWriteArrayList<>();
    private final Map<String, Map<String, String>> push = new ConcurrentHashMap<>();   // by register_id
    private final Map<String, String> extensionVersions = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Content.Item> downloads = Content.downloads();
    private volatile HttpsServer server;

    private StandInServer() {
        for (Account a : Account.defaults()) accounts.put(a.uid, a);
    }

    // ------------------------------------------------------------------ start and Java API

    /** Starts the server once per JVM on PORT; later calls return the same instance. */
    public static synchronized StandInServer start() {
        if (instance != null && instance.server != null) return instance;
        try {
            // Another class loader of this JVM (e.g. a second Robolectric sandbox) may hold the port: stop that one.
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(JMX_NAME);
            if (jmx.isRegistered(name)) jmx.invoke(name, "run", null, null);
            StandInServer s = new StandInServer();
            s.listen();
            Runnable stopper = () -> s.stop();
            jmx.registerMBean(new StandardMBean(stopper, Runnable.class), name);
            System.out.println("[standin] accounts:");
            for (Account a : new ArrayList<>(s.accounts.values())) System.out.println("[standin]   " + a);
            System.out.println("listening on " + BASE);
            instance = s;
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start on port " + PORT + ": " + e, e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        try {
            ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(JMX_NAME));
        } catch (Exception ignored) {
            // already gone
        }
    }

    /** The account with this uid (mail address or employee id), or null. Its fields may be changed. */
    public Account account(String uid) { return accounts.get(uid); }

    public void addAccount(Account a) { accounts.put(a.uid, a); }

    /** The apply keys issued to uid (device registrations and certificate requests), oldest first. */
    public List<String> applyKeys(String uid) {
        List<String> keys = new ArrayList<>();
        for (Application a : applicationOrder) if (a.uid.equals(uid)) keys.add(a.key);
        return keys;
    }

    private void addApplication(Application a) {
        applications.put(a.key, a);
        applicationOrder.add(a);
    }

    /** Admin decision on a device or client-certificate apply key: status APPROVAL, DENY, EXPIRE or DELETE. */
    public void approve(String applyKey, String status, String comment) {
        if (!ADMIN_STATUSES.contains(status)) throw new IllegalArgumentException("status must be one of " + ADMIN_STATUSES);
        Application a = applyKey == null ? null : applications.get(applyKey);
        if (a == null) throw new IllegalArgumentException("unknown apply key " + applyKey);
        a.status = status;
        a.comment = comment == null ? "" : comment;
        log(a.kind + " apply key " + a.key + " of " + a.uid + " -> " + status);
        if (a.kind.equals("CLIENTCERT") && status.equals("APPROVAL")) {
            String code = Codec.randomCode(8);
            requestCodes.put(a.uid, code);
            mail(a.uid, "client certificate request code", code);
        }
    }

    /** The last code mailed to uid (sign-in code or certificate request code), or null. */
    public String mailFor(String uid) { return outbox.get(uid); }

    /** Access log entries (E9), the fields as posted, oldest first. */
    public List<Map<String, String>> accessLog() { return accessLog; }

    /** Push registrations by register_id: the posted fields plus "domain" from the path. */
    public Map<String, Map<String, String>> pushRegistrations() { return push; }

    public void setExtensionVersion(String id, String version) { extensionVersions.put(id, version); }

    /** The paths asked for, in order. */
    public List<String> requests() { return requests; }

    /** RFC 6238 TOTP: HmacSHA1, 30 s step, 6 digits. */
    public static String totp(byte[] secret, long epochSeconds) {
        try {
            byte[] counter = new byte[8];
            long c = Math.floorDiv(epochSeconds, 30);
            for (int i = 7; i >= 0; i--, c >>>= 8) counter[i] = (byte) c;
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            byte[] h = mac.doFinal(counter);
            int o = h[h.length - 1] & 0xf;
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format("%06d", bin % 1_000_000);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ HTTPS

    private void listen() throws Exception {
        char[] pass = "changeit".toCharArray();
        Path store = Path.of(System.getProperty("standin.keystore", "target/standin/server.p12"));
        if (!Files.exists(store)) {   // normally made by the build (build-res.sh)
            Files.createDirectories(store.toAbsolutePath().getParent());
            Content.keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-keystore", store.toString(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-noprompt");
            log("made key store " + store);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), new TrustManager[] {new AnyClientCertificate()}, null);

        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override public void configure(HttpsParameters p) {
                SSLParameters sp = ssl.getDefaultSSLParameters();
                sp.setWantClientAuth(true);   // the certificate sign-in page reads the client's certificate
                p.setSSLParameters(sp);
            }
        });
        s.createContext("/", this::handle);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-http");
            t.setDaemon(true);
            return t;
        }));
        s.start();
        server = s;
    }

    /** Accepts any client certificate; the handlers compare it with the certificates this server issued. */
    private static final class AnyClientCertificate extends X509ExtendedTrustManager {
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, Socket s) { }
        @Override public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine e) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, Socket s) { }
        @Override public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine e) { }
        @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            requests.add(path);
            // every body is parsed as a form, whatever its Content-Type; the query adds GET parameters
            Map<String, String> f = Codec.form(ex.getRequestURI().getRawQuery());
            f.putAll(Codec.form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            Reply r;
            try {
                r = route(ex, path, f);
            } catch (Exception e) {
                e.printStackTrace();
                r = Reply.text(500, "stand-in error: " + e + "\n");
            }
            Headers h = ex.getResponseHeaders();
            h.set("Content-Type", r.type());
            if (r.filename() != null) h.set("Content-Disposition", "attachment; filename=\"" + r.filename() + "\"");
            boolean noBody = r.body().length == 0 || "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(r.status(), noBody ? -1 : r.body().length);   // HttpServer adds the Date header
            if (!noBody) ex.getResponseBody().write(r.body());
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> f) throws Exception {
        boolean get = "GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod());
        if (path.startsWith("/push/") && path.contains("/gcm/")) return push(path, f);
        if (path.startsWith("/ext/")) return extension(path);
        if (path.equals("/files") || path.startsWith("/files/")) return files(path, f);
        if (path.equals("/admin")) return adminPage();
        if (path.equals("/admin/approve") && !get) return adminApprove(f);
        if (path.endsWith("/api/access_apply")) return deviceRegistration(f);
        if (path.endsWith("/api/login")) return login(f);
        if (path.endsWith("/api/clientcert/request")) return certificateRequest(f);
        if (path.endsWith("/api/clientcert/install")) return certificateInstall(f);
        if (path.endsWith("/api/clientcert/change_status")) return certificateStatusChange(f);
        if (path.endsWith("/api/clientcert/auth_status")) return certificateSignInPoll(f);
        if (path.endsWith("/clientcert/auth")) return certificateSignInPage(ex, f);
        if (path.endsWith("/api/check_status")) return approvalStatus(f);
        if (path.endsWith("/api/access_log")) return accessLogEntry(f);
        if (path.endsWith("/sso")) return ssoPage(f);
        return get ? Reply.text(200, "Calrarel stand-in server (the server time is in the Date header)\n")
                   : Reply.text(404, "no such API: " + path + "\n");
    }

    // ------------------------------------------------------------------ E3 login

    private Reply login(Map<String, String> f) {
        String uid = f.getOrDefault("uid", "");
        if (!Codec.checkKeyOk(uid, f.get("ck"))) return loginError("CHECK_KEY_ERROR", "", "");
        Account a = accounts.get(uid);
        if (a == null) return loginError("USER_NOT_FOUND", "", "");
        synchronized (a) {
            if (!a.password.equals(Codec.desDecrypt(f.get("pwd")))) return loginError("PASSWORD_FAILED", "", "");
            String newPassword = f.getOrDefault("new_password", "");
            boolean change = "ACTIVE".equals(f.get("is_with_password_change")) && !newPassword.isEmpty();
            if (change && newPassword.length() < 8) return loginError("PASSWORD_NEW", "PASSWORD_TOO_SHORT", "");
            if (change && newPassword.equals(a.password)) return loginError("PASSWORD_NEW", "PASSWORD_SAME", "");
            if (!change && a.passwordExpired) return loginError("PASSWORD_EXPIRE", "", "");
            if (a.clientCertificateRequired && !("ACTIVE".equals(f.get("is_auth_with_client_certificate"))
                    && issuedTo(uid, f.get("client_certificate_thumbprint")))) {
                return loginError("CLIENT_CERTIFICATE_AUTH", "", "");
            }
            String second = secondFactor(a, f);
            if (second != null) {
                boolean asking = second.equals("TWO_AUTH") || second.equals("TWO_FACTOR_AUTH_FACE");
                return loginError(second, "", asking ? String.join(",", a.secondFactors) : "");
            }
            if (change) {
                a.password = newPassword;
                a.passwordExpired = false;
                log("password of " + uid + " changed");
            }
        }
        return Reply.json(Account.map("code", "0", "auth_result", "SUCCESS", "user_id", uid,
            "operator_unique_id", a.operatorUniqueId, "primary_googleapps_domain", "", "available_two_factor_auth_kinds", "",
            "general_sso", Account.map("deputize_configs", a.deputizeConfigs), "sso_client", a.policy));
    }

    private static Reply loginError(String code, String passwordChangeCode, String kinds) {
        return Reply.json(Account.map("code", "1", "auth_result", "FAILURE", "auth_error_code", code,
            "password_change_error_code", passwordChangeCode, "available_two_factor_auth_kinds", kinds));
    }

    /** Null when the second factor passes (or the account has none), else the auth_error_code to answer. */
    private String secondFactor(Account a, Map<String, String> f) {
        if (a.secondFactors.isEmpty()) return null;
        String kind = f.getOrDefault("two_factor_auth_kind", "");
        String code = f.getOrDefault("two_factor_auth_code", "").trim();
        String face = f.getOrDefault("face", "");
        if (!face.isEmpty() && a.has("FACE") && (kind.isEmpty() || kind.equals("FACE"))) {
            return isPng(face) ? null : "TWO_AUTH_ERROR";
        }
        if (!code.isEmpty()) {
            if (a.has("TOTP") && (kind.isEmpty() || kind.equals("TOTP")) && totpOk(a.totpSecret, code)) return null;
            if (a.has("SUBMAILADDRESS") && (kind.isEmpty() || kind.equals("SUBMAILADDRESS"))
                    && signInCodes.remove(a.uid, code)) {
                return null;
            }
            boolean totp = kind.equals("TOTP") || (kind.isEmpty() && a.secondFactors.equals(List.of("TOTP")));
            return totp ? "TWO_FACTOR_AUTH_FAILED_TOTP" : "TWO_AUTH_ERROR";
        }
        if (a.has("SUBMAILADDRESS")) {
            String mailed = Codec.randomDigits(6);
            signInCodes.put(a.uid, mailed);
            mail(a.uid, "sign-in code", mailed);
        }
        return a.secondFactors.equals(List.of("FACE")) ? "TWO_FACTOR_AUTH_FACE" : "TWO_AUTH";
    }

    private static boolean totpOk(byte[] secret, String code) {
        long now = Instant.now().getEpochSecond();
        for (int step = -1; step <= 1; step++) {
            if (totp(secret, now + 30L * step).equals(code)) return true;
        }
        return false;
    }

    private static boolean isPng(String base64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
            byte[] sig = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
            return b.length > sig.length && Arrays.equals(b, 0, sig.length, sig, 0, sig.length);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private boolean issuedTo(String uid, String thumbprint) {
        if (thumbprint == null) return false;
        Issued i = issued.get(thumbprint.replaceAll("[:\\s]", "").toLowerCase());
        return i != null && i.uid.equals(uid);
    }

    // ------------------------------------------------------------------ E1 device registration, E8 approval status

    private Reply deviceRegistration(Map<String, String> f) {
        String uid = f.getOrDefault("uid", "");
        if (!Codec.checkKeyOk(uid, f.get("check_key"))) return registrationError("CHECK_KEY_ERROR", "check key error");
        Account a = accounts.get(uid);
        if (a == null) return registrationError("USER_NOT_FOUND", "unknown user");
        if (!a.password.equals(Codec.desDecrypt(f.get("password")))) return registrationError("PASSWORD_FAILED", "wrong password");
        Application app = new Application(uid, "DEVICE", f.getOrDefault("apply_comment", ""));
        addApplication(app);
        log("device registration of " + uid + ": apply key " + app.key + " (comment: " + app.applyComment + ")");
        return Reply.xml("<Response><ReturnCode>0</ReturnCode><Result><AuthResult>SUCCESS</AuthResult><AuthErrorCode></AuthErrorCode>"
            + el("DeviceDistinguishID", app.deviceId) + el("AccessKeyID", app.accessKeyId) + el("AccessKey", app.accessKey)
            + el("ApprovalStatus", app.status) + el("AccessApplyKey", app.key)
            + "</Result><ErrorInfo><Message code=\"\" validate=\"\"></Message></ErrorInfo></Response>");
    }

    private static Reply registrationError(String code, String message) {
        return Reply.xml("<Response><ReturnCode>1</ReturnCode><Result><AuthResult>FAILURE</AuthResult>" + el("AuthErrorCode", code)
            + "</Result><ErrorInfo><Message code=\"" + Codec.esc(code) + "\" validate=\"\">" + Codec.esc(message)
            + "</Message></ErrorInfo></Response>");
    }

    private static String el(String name, String text) {
        return "<" + name + ">" + Codec.esc(text) + "</" + name + ">";
    }

    private Reply approvalStatus(Map<String, String> f) {
        String deviceKey = f.getOrDefault("access_apply_key", ""), certKey = f.getOrDefault("clientcert_apply_key", "");
        String code = "0", msg = "";
        if (!Codec.checkKeyOk(deviceKey.isEmpty() ? certKey : deviceKey, f.get("ck"))) {
            code = "1";
            msg = "check key error";
            deviceKey = certKey = "";
        }
        Application d = find(deviceKey, "DEVICE"), c = find(certKey, "CLIENTCERT");
        return Reply.json(Account.map("code", code,
            "approval_status", d == null ? "" : d.status, "approval_comment", d == null ? "" : d.comment,
            "clientcert_approval_status", c == null ? "" : c.status, "clientcert_approval_comment", c == null ? "" : c.comment,
            "msg", msg));
    }

    private Application find(String key, String kind) {
        Application a = key.isEmpty() ? null : applications.get(key);
        return a != null && a.kind.equals(kind) ? a : null;
    }

    // ------------------------------------------------------------------ E4 request, install, E5 status, E6/E7 sign-in

    private Reply certificateRequest(Map<String, String> f) {
        String uid = f.getOrDefault("uid", "");
        String error = !Codec.checkKeyOk(uid, f.get("ck")) ? "check key error"
                     : !accounts.containsKey(uid) ? "unknown user " + uid : null;
        if (error != null) {
            return Reply.json(Account.map("code", "1", "msg", error, "clientcert_apply_key", "", "clientcert_approval_status", ""));
        }
        Application app = new Application(uid, "CLIENTCERT", f.getOrDefault("apply_comment", ""));
        addApplication(app);
        log("client certificate request of " + uid + ": apply key " + app.key + " (comment: " + app.applyComment + ")");
        return Reply.json(Account.map("code", "0", "msg", "", "clientcert_apply_key", app.key,
            "clientcert_approval_status", app.status));
    }

    private Reply certificateInstall(Map<String, String> f) {
        String uid = f.getOrDefault("uid", "");
        String code = f.getOrDefault("request_code", "").trim();
        if (!Codec.checkKeyOk(uid, f.get("ck"))) return Reply.json(Account.map("code", 1, "msg", "check key error"));
        if (!accounts.containsKey(uid)) return Reply.json(Account.map("code", 1, "msg", "unknown user " + uid));
        if (code.isEmpty() || !requestCodes.remove(uid, code)) {
            return Reply.json(Account.map("code", 1, "msg", "the request code is not valid"));
        }
        Issued i = new Issued(Content.issueCertificate(uid, code), uid);
        issued.put(i.cert.thumbprint(), i);
        log("client certificate for " + uid + ": thumbprint " + i.cert.thumbprint() + ", unique id " + i.uniqueId);
        return Reply.json(Account.map("code", 0, "msg", "", "unique_id", i.uniqueId,
            "certificate", Base64.getEncoder().encodeToString(i.cert.p12()), "certificate_kind", "p12",
            "certificate_subject", i.cert.subject()));
    }

    private Reply certificateStatusChange(Map<String, String> f) {
        String uniqueId = f.getOrDefault("unique_id", "");
        if (!Codec.checkKeyOk(uniqueId, f.get("ck"))) return Reply.json(Account.map("code", "1", "msg", "check key error"));
        for (Issued i : issued.values()) {
            if (i.uniqueId.equals(uniqueId)) {
                i.status = f.getOrDefault("status", "");
                log("client certificate " + uniqueId + " of " + i.uid + " -> " + i.status);
                return Reply.json(Account.map("code", "0", "msg", ""));
            }
        }
        return Reply.json(Account.map("code", "1", "msg", "unknown unique id " + uniqueId));
    }

    private Reply certificateSignInPage(HttpExchange ex, Map<String, String> f) {
        String state = f.getOrDefault("state", "");
        String title = "Client certificate sign-in";
        if (!Codec.checkKeyOk(state, f.get("ck"))) {
            if (!state.isEmpty()) certAuths.put(state, new CertAuth(null, "CHECK_KEY_ERROR"));
            return Reply.html(403, title, "<p>The check key is not valid.</p>");
        }
        Issued i = presentedCertificate(ex);
        certAuths.put(state, new CertAuth(i, i == null ? "CLIENT_CERTIFICATE_NONE" : null));
        return i == null
            ? Reply.html(403, title, "<p>No client certificate issued by this server was presented.</p>")
            : Reply.html(200, title, "<p>Certificate accepted for " + Codec.esc(i.cert.cn()) + "</p>");
    }

    private Issued presentedCertificate(HttpExchange ex) {
        if (!(ex instanceof HttpsExchange https)) return null;
        try {
            Certificate[] chain = https.getSSLSession().getPeerCertificates();
            return chain.length == 0 ? null : issued.get(Content.thumbprint((X509Certificate) chain[0]));
        } catch (SSLPeerUnverifiedException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply certificateSignInPoll(Map<String, String> f) {
        String state = f.getOrDefault("state", "");
        CertAuth r = !Codec.checkKeyOk(state, f.get("ck")) ? new CertAuth(null, "CHECK_KEY_ERROR") : certAuths.get(state);
        if (r == null) return pollAnswer("0", "", "PROCESSING", "", null);
        if (r.issued() != null) return pollAnswer("0", "", "SUCCESS", "", r.issued().cert);
        String msg = r.failure().equals("CHECK_KEY_ERROR") ? "check key error" : "no client certificate was presented";
        return pollAnswer("1", msg, "FAILURE", r.failure(), null);
    }

    private static Reply pollAnswer(String code, String msg, String status, String authCode, Content.Certificate c) {
        return Reply.json(Account.map("code", code, "msg", msg, "status", status, "auth_code", authCode,
            "cn", c == null ? "" : c.cn(), "subject", c == null ? "" : c.subject(),
            "subject_key", c == null ? "" : c.subjectKey(), "thumbprint", c == null ? "" : c.thumbprint()));
    }

    // ------------------------------------------------------------------ E2 SSO page, E9 access log

    private Reply ssoPage(Map<String, String> f) {
        String uid = Codec.desDecrypt(f.get("uid")), password = Codec.desDecrypt(f.get("pwd"));
        if (uid == null || !Codec.checkKeyOk(uid, f.get("ck"))) {
            return Reply.html(403, "Sign-in refused", "<p>The user id or the check key is not valid.</p>");
        }
        Account a = accounts.get(uid);
        if (a == null || !a.password.equals(password)) return Reply.html(403, "Sign-in refused", "<p>Wrong user id or password.</p>");
        if (a.clientCertificateRequired && !("ACTIVE".equals(f.get("athcc")) && issuedTo(uid, f.get("tp")))) {
            return Reply.html(403, "Sign-in refused", "<p>A client certificate issued to this user is required.</p>");
        }
        return Reply.html(200, "Signed in", "<p>Signed in as " + Codec.esc(uid) + "</p>\n<p><a href=\"" + BASE
            + "files/\">Shared files</a></p>");
    }

    private Reply accessLogEntry(Map<String, String> f) {
        if (!Codec.checkKeyOk(f.getOrDefault("uid", ""), f.get("ck"))) {
            return Reply.xml("<Response><ReturnCode>1</ReturnCode><Result><AuthResult>FAILURE</AuthResult>"
                + "<AuthErrorCode>CHECK_KEY_ERROR</AuthErrorCode></Result></Response>");
        }
        accessLog.add(Collections.unmodifiableMap(new LinkedHashMap<>(f)));
        return Reply.xml("<Response><ReturnCode>0</ReturnCode><Result><AuthResult>SUCCESS</AuthResult>"
            + "<AuthErrorCode></AuthErrorCode></Result></Response>");
    }

    // ------------------------------------------------------------------ E10/E11 push, extensions, files, admin

    private Reply push(String path, Map<String, String> f) {
        int gcm = path.indexOf("/gcm/");
        String domain = path.substring("/push/".length(), Math.max(gcm, "/push/".length()));
        String op = path.substring(gcm + "/gcm/".length());
        String id = f.getOrDefault("register_id", "");
        if (op.equals("register_device") && !id.isEmpty()) {
            Map<String, String> fields = new LinkedHashMap<>(f);
            fields.put("domain", domain);
            push.put(id, Collections.unmodifiableMap(fields));
            log("push registration " + id + " for " + f.get("register_email") + " (" + domain + ")");
            return new Reply(200, "text/plain", new byte[0], null);
        }
        if (op.equals("unregister_by_id") && !id.isEmpty()) {
            push.remove(id);
            log("push unregistration " + id);
            return new Reply(200, "text/plain", new byte[0], null);
        }
        return Reply.text(400, "unknown push call or no register_id\n");
    }

    private Reply extension(String path) {
        String[] parts = path.substring("/ext/".length()).split("/");
        if (parts.length != 2 || !parts[0].matches("[A-Za-z0-9._-]+")) return Reply.text(404, "no such extension file\n");
        String id = parts[0], file = parts[1];
        if (file.equals("update.json")) {
            String v = extensionVersions.getOrDefault(id, "1.0.0");
            return Reply.json(Account.map("addons", Account.map(id, Account.map("updates", List.of(
                Account.map("version", v, "update_link", BASE + "ext/" + id + "/" + v + ".zip"))))));
        }
        if (file.matches("\\d+(\\.\\d+)*\\.zip")) {
            String v = file.substring(0, file.length() - ".zip".length());
            return new Reply(200, "application/zip", Content.extensionZip(id, v), null);
        }
        return Reply.text(404, "no such extension file\n");
    }

    private Reply files(String path, Map<String, String> f) {
        String name = path.replaceFirst("^/files/?", "");
        if (name.isEmpty()) {
            StringBuilder list = new StringBuilder("<ul>\n<li><a href=\"login.html\">login.html</a> (sign-in form)</li>\n");
            for (String file : downloads.keySet()) {
                list.append("<li><a href=\"").append(file).append("\">").append(file).append("</a></li>\n");
            }
            return Reply.html(200, "Shared files", list.append("</ul>").toString());
        }
        if (name.equals("login.html")) {
            return Reply.html(200, "Files site sign-in",
                "<form id=\"loginForm\" name=\"loginForm\" method=\"post\" action=\"/files/welcome.html\">\n"
                + "<p><label>User name <input type=\"text\" id=\"username\" name=\"username\"></label></p>\n"
                + "<p><label>Password <input type=\"password\" id=\"password\" name=\"password\"></label></p>\n"
                + "<p><button type=\"submit\" id=\"loginButton\" name=\"loginButton\">Sign in</button></p>\n</form>");
        }
        if (name.equals("welcome.html")) {
            String user = f.getOrDefault("username", "");
            return user.isEmpty() || f.getOrDefault("password", "").isEmpty()
                ? Reply.html(403, "Files site sign-in", "<p>User name and password are needed.</p><p><a href=\"login.html\">Back</a></p>")
                : Reply.html(200, "Files site", "<p>Signed in to the files site as " + Codec.esc(user) + "</p>");
        }
        Content.Item item = downloads.get(name);
        return item == null ? Reply.text(404, "no such file: " + name + "\n") : new Reply(200, item.type(), item.body(), name);
    }

    private Reply adminPage() {
        StringBuilder rows = new StringBuilder("<table border=\"1\">\n<tr><th>apply key</th><th>uid</th><th>kind</th>"
            + "<th>apply comment</th><th>status</th><th>decision</th></tr>\n");
        for (Application a : applicationOrder) {
            rows.append("<tr><td>").append(a.key).append("</td><td>").append(Codec.esc(a.uid)).append("</td><td>")
                .append(a.kind).append("</td><td>").append(Codec.esc(a.applyComment)).append("</td><td>").append(a.status)
                .append("</td><td><form method=\"post\" action=\"/admin/approve\">")
                .append("<input type=\"hidden\" name=\"apply_key\" value=\"").append(a.key).append("\"><select name=\"status\">");
            for (String s : ADMIN_STATUSES) rows.append("<option>").append(s).append("</option>");
            rows.append("</select> <input name=\"comment\" placeholder=\"comment\"> <button>Set</button></form></td></tr>\n");
        }
        return Reply.html(200, "Stand-in admin", rows.append("</table>").toString());
    }

    private Reply adminApprove(Map<String, String> f) {
        try {
            approve(f.get("apply_key"), f.getOrDefault("status", ""), f.getOrDefault("comment", ""));
            return Reply.text(200, f.get("apply_key") + " -> " + f.get("status") + "\n");
        } catch (IllegalArgumentException e) {
            return Reply.text(400, e.getMessage() + "\n");
        }
    }

    // ------------------------------------------------------------------ helpers

    private void mail(String uid, String what, String code) {
        outbox.put(uid, code);
        log("mail to " + uid + ": " + what + " " + code);
    }

    private static void log(String message) {
        System.out.println("[standin] " + message);
    }
}
