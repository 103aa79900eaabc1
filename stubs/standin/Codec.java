// Stand-in for the vendor server's shared codecs: the check key (MD5 with md5_key), the DES fields (des_key),
// form bodies, and a small JSON/XML/HTML writer, as the app (jp.calrarel.SSO) sends and parses them.
package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Codec {
    public static final String MD5_KEY = "c4lr4rel-ck-s4lt";
    public static final String DES_KEY = "Cx7kQ2pL";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyyMMddHHmm").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private Codec() { }

    // ---- check keys: lowercase hex MD5(id + T + md5_key), T = GMT yyyyMMddHHmm or yyyyMMddHHmmss

    /** The check key the app would send for id now (seconds format). */
    public static String checkKey(String id) {
        return md5Hex(id + SECONDS.format(Instant.now()) + MD5_KEY);
    }

    /** True when ck is MD5(id + T + md5_key) for a T within 5 minutes of now, in either format. */
    static boolean checkKeyOk(String id, String ck) {
        if (id == null || id.isEmpty() || ck == null || ck.isEmpty()) return false;
        // Instant.now(), not System.currentTimeMillis(): Robolectric may fake the latter in code it loads.
        Instant now = Instant.now();
        for (int m = -5; m <= 5; m++) {
            if (ck.equalsIgnoreCase(md5Hex(id + MINUTES.format(now.plusSeconds(60L * m)) + MD5_KEY))) return true;
        }
        for (int s = -300; s <= 300; s++) {
            if (ck.equalsIgnoreCase(md5Hex(id + SECONDS.format(now.plusSeconds(s)) + MD5_KEY))) return true;
        }
        return false;
    }

    static String md5Hex(String s) {
        return hex(digest("MD5", s.getBytes(StandardCharsets.UTF_8)));
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- DES/CBC/PKCS5Padding, key = iv = des_key, Base64 text

    public static String desEncrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of a DES field (already URL-decoded), or null when it does not decrypt. */
    static String desDecrypt(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
            return new String(des(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher des(int mode) throws Exception {
        byte[] key = DES_KEY.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("DES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(key));
        return c;
    }

    // ---- forms

    /** application/x-www-form-urlencoded text (a body or a query) as an ordered map; null gives an empty map. */
    static Map<String, String> form(String text) {
        Map<String, String> m = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(urlDecode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : urlDecode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String urlDecode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;   // a stray % : keep the text as sent
        }
    }

    // ---- writers

    /** JSON text of Maps, Collections, Numbers, Booleans, null and Strings (anything else as its string). */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        json(sb, o);
        return sb.toString();
    }

    private static void json(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Map<?, ?> m) {
            synchronized (m) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    sb.append(sep);
                    quote(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    json(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            }
        } else if (o instanceof Collection<?> c) {
            synchronized (c) {
                sb.append('[');
                String sep = "";
                for (Object item : c) {
                    sb.append(sep);
                    json(sb, item);
                    sep = ",";
                }
                sb.append(']');
            }
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            quote(sb, o.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (ch < 0x20 || ch == '\u2028' || ch == '\u2029') sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        sb.append('"');
    }

    /** Text escaped for XML and HTML element content and attribute values. */
    static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // ---- random values and hex

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String randomDigits(int n) {
        return random("0123456789", n);
    }

    /** Upper-case letters and digits without the look-alikes 0, O, 1, I. */
    static String randomCode(int n) {
        return random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", n);
    }

    private static String random(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return sb.toString();
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    /** RFC 4648 Base32 (for typing a TOTP secret into an authenticator app). */
    static String base32(byte[] data) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder sb = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                sb.append(alphabet.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) sb.append(alphabet.charAt((buffer << (5 - bits)) & 31));
        return sb.toString();
    }
}
