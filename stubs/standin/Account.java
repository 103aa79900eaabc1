// Stand-in for the vendor's user directory: the accounts the stand-in server (StandInServer) signs in,
// each with its password, second factors and the sign-in policy ("sso_client") the login answer carries.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** One account. Tests may change the public fields and maps in-process; the server reads them on every request. */
public class Account {
    /** TOTP secret of the accounts with a TOTP second factor (the RFC 6238 test key; Base32 GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ). */
    public static final byte[] TOTP_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    /** The accounts the server holds at start. Add a line here to add an account. */
    static List<Account> defaults() {
        return List.of(
            new Account("user@example.com", "password1"),
            new Account("expired@example.com", "oldpass12").expired(),
            new Account("totp@example.com", "password1").secondFactors("TOTP"),
            new Account("multi@example.com", "password1").secondFactors("FACE", "TOTP", "SUBMAILADDRESS"),
            new Account("face@example.com", "password1").secondFactors("FACE"),
            new Account("cert@example.com", "password1").clientCertificateOnly(),
            new Account("emp001", "example.com", "password1"));   // signed in by employee id
    }

    public final String uid;
    public final String domain;
    public volatile String password;
    /** Login answers PASSWORD_EXPIRE until a login changes the password. */
    public volatile boolean passwordExpired;
    /** Second factor kinds: FACE, TOTP, SUBMAILADDRESS (empty = none). */
    public final List<String> secondFactors = new CopyOnWriteArrayList<>();
    public volatile byte[] totpSecret = TOTP_SECRET;
    /** Signs in only with a client certificate the server issued to this uid. */
    public volatile boolean clientCertificateRequired;
    public volatile String operatorUniqueId = "OP-" + Codec.randomHex(6);
    /** The "sso_client" object of the login answer. */
    public final Map<String, Object> policy = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The "general_sso.deputize_configs" array of the login answer. */
    public final List<Map<String, Object>> deputizeConfigs = new CopyOnWriteArrayList<>();

    public Account(String mail, String password) {
        this(mail, mail.substring(mail.indexOf('@') + 1), password);
    }

    public Account(String uid, String domain, String password) {
        this.uid = uid;
        this.domain = domain;
        this.password = password;
        String files = StandInServer.BASE + "files/";
        policy.put("is_use_webview_mode", "USE");
        policy.put("is_forbidden_auto_login", "");
        policy.put("is_forbidden_save_to_drive", "");
        policy.put("signout_seconds", "");
        policy.put("lockout_seconds", "");
        policy.put("is_active_access_log", "ACTIVE");
        policy.put("is_available_attachfile_preview", "AVAILABLE");
        policy.put("is_forbidden_personal_bookmark", "");
        policy.put("is_hide_address_bar", "");
        policy.put("is_available_clipboard", "");
        policy.put("is_forbidden_print", "");
        Map<String, Object> link = new LinkedHashMap<>();
        link.put("type", "");                                  // "ACCEPT" or "DENY" with url_pattern
        link.put("url_pattern", new ArrayList<Map<String, String>>());            // [{"url": regex}]
        link.put("new_window_url_pattern", new ArrayList<Map<String, String>>()); // [{"url": regex}]
        policy.put("link_control", link);
        policy.put("shared_bookmarks", new ArrayList<>(List.of(
            map("bookmark", map("name", "Shared files", "url", files)))));
        policy.put("browser_extensions", new ArrayList<>(List.of(
            map("id", "sampleext", "update_url", StandInServer.BASE + "ext/sampleext/update.json"))));

        Map<String, Object> deputize = map("action_url", files + "login.html",
            "login_form_id", "loginForm", "login_form_name", "", "login_form_class", "",
            "login_btn_id", "loginButton", "login_btn_name", "", "login_btn_class", "");
        deputize.put("params", new ArrayList<>(List.of(
            map("input_id", "username", "input_name", "", "input_class", "", "input_value", uid),
            map("input_id", "password", "input_name", "", "input_class", "", "input_value", "password1"))));
        deputizeConfigs.add(deputize);
    }

    Account expired() { passwordExpired = true; return this; }
    Account secondFactors(String... kinds) { secondFactors.addAll(List.of(kinds)); return this; }
    Account clientCertificateOnly() { clientCertificateRequired = true; return this; }

    boolean has(String kind) { return secondFactors.contains(kind); }

    /** Mutable ordered map from key, value pairs. */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Override public String toString() {
        StringBuilder s = new StringBuilder(uid).append(" / ").append(password);
        if (!uid.contains("@")) s.append("  (employee id, domain ").append(domain).append(')');
        if (passwordExpired) s.append("  password expired");
        if (!secondFactors.isEmpty()) s.append("  second factor ").append(String.join(",", secondFactors));
        if (has("TOTP")) s.append("  TOTP secret (Base32) ").append(Codec.base32(totpSecret));
        if (clientCertificateRequired) s.append("  client certificate only");
        return s.toString();
    }
}
