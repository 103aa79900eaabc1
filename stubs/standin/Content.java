// Stand-in for what the vendor's servers hand out as files: the download samples under /files/, the browser
// extension package (zip with manifest.json), and client certificates (PKCS12 made with the JDK's keytool).
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

final class Content {
    static final String ZIP_PASSWORD = "zip-pass";

    /** A file to send: content type and bytes. */
    record Item(String type, byte[] body) { }

    private Content() { }

    /** The download samples served under /files/, by file name. */
    static Map<String, Item> downloads() {
        byte[] readme = "Archive made by the stand-in server.\n".getBytes(StandardCharsets.UTF_8);
        byte[] picture = png(48, 32, 0x2e7d32);
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("readme.txt", readme);
        entries.put("picture.png", picture);
        byte[] data = new byte[1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;

        Map<String, Item> m = new LinkedHashMap<>();
        m.put("image.png", new Item("image/png", png(64, 64, 0x1565c0)));
        m.put("doc.pdf", new Item("application/pdf", pdf("Stand-in PDF")));
        m.put("note.txt", new Item("text/plain; charset=utf-8",
            "A plain text note from the stand-in server.\n".getBytes(StandardCharsets.UTF_8)));
        m.put("archive.zip", new Item("application/zip", zip(entries)));
        m.put("secret.zip", new Item("application/zip", encryptedZip(entries, ZIP_PASSWORD)));
        m.put("data.bin", new Item("application/octet-stream", data));
        return m;
    }

    /** A w x h PNG: a frame in the given colour around a lighter diagonal pattern. */
    static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean frame = x < 2 || y < 2 || x >= w - 2 || y >= h - 2 || (x + y) % 8 < 2;
                img.setRGB(x, y, frame ? rgb : 0xf5f5f5);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A one-page PDF showing text, written by hand with a correct cross-reference table. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 24 Tf 36 60 Td (" + text + ") Tj ET\n";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 144] /Contents 4 0 R"
                + " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "endstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) pdf.append(String.format("%010d 00000 n \n", off));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
           .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** A plain zip of the entries (name -> bytes; names may contain folders). */
    static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A zip of the entries (flat names) encrypted with standard zip encryption, made with zip4j 1.3.3. */
    static byte[] encryptedZip(Map<String, byte[]> entries, String password) {
        Path dir = null;
        try {
            dir = Files.createTempDirectory("standin-zip");
            ArrayList<File> files = new ArrayList<>();
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                files.add(Files.write(dir.resolve(e.getKey()), e.getValue()).toFile());
            }
            Path target = dir.resolve("out.zip");
            ZipParameters p = new ZipParameters();
            p.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            p.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            p.setEncryptFiles(true);
            p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            p.setPassword(password);
            new ZipFile(target.toFile()).addFiles(files, p);
            return Files.readAllBytes(target);
        } catch (Exception e) {
            throw new IllegalStateException("cannot make the password zip", e);
        } finally {
            delete(dir);
        }
    }

    /** The browser extension package: manifest.json at the root, content.js, style.css, images/icon.png. */
    static byte[] extensionZip(String id, String version) {
        Map<String, Object> script = Account.map(
            "matches", List.of(StandInServer.BASE + "files/*"), "js", List.of("content.js"),
            "css", List.of("style.css"), "run_at", "document_end");
        Map<String, Object> manifest = Account.map(
            "version", version,
            "applications", Account.map("securitybrowser", Account.map("id", id)),
            "content_scripts", List.of(script),
            "web_accessible_resources", List.of("images/*.png"));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("manifest.json", Codec.json(manifest).getBytes(StandardCharsets.UTF_8));
        // no // comments and no % : the app runs it as a javascript: URL
        entries.put("content.js", ("document.body.setAttribute('data-" + id + "', '" + version + "');\n")
            .getBytes(StandardCharsets.UTF_8));
        entries.put("style.css", "body{background-image:url(https://__MSG_@@extension_id__/images/icon.png);}\n"
            .getBytes(StandardCharsets.UTF_8));
        entries.put("images/icon.png", png(16, 16, 0xc62828));
        return zip(entries);
    }

    /** A client certificate made for uid: the PKCS12 file (password = the given one) and what identifies it. */
    record Certificate(byte[] p12, String cn, String subject, String subjectKey, String thumbprint) { }

    static Certificate issueCertificate(String uid, String password) {
        String subject = "CN=" + dnValue(uid) + ", O=Calrarel Stand-in";
        Path dir = null;
        try {
            dir = Files.createTempDirectory("standin-cert");
            Path file = dir.resolve("client.p12");
            keytool("-genkeypair", "-alias", "client", "-keyalg", "RSA", "-keysize", "2048", "-validity", "825",
                "-dname", subject, "-ext", "KeyUsage=digitalSignature,keyEncipherment", "-ext", "ExtendedKeyUsage=clientAuth",
                "-keystore", file.toString(), "-storetype", "PKCS12", "-storepass", password, "-keypass", password, "-noprompt");
            byte[] p12 = Files.readAllBytes(file);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(new ByteArrayInputStream(p12), password.toCharArray());
            X509Certificate cert = (X509Certificate) ks.getCertificate("client");
            return new Certificate(p12, uid, subject, subjectKeyId(cert), thumbprint(cert));
        } catch (Exception e) {
            throw new IllegalStateException("cannot make a client certificate for " + uid, e);
        } finally {
            delete(dir);
        }
    }

    /** Lowercase hex SHA-1 of the DER certificate. */
    static String thumbprint(X509Certificate cert) throws Exception {
        return Codec.hex(Codec.digest("SHA-1", cert.getEncoded()));
    }

    /** Hex of the subject key identifier extension (an OCTET STRING inside the extension's OCTET STRING). */
    static String subjectKeyId(X509Certificate cert) {
        byte[] ext = cert.getExtensionValue("2.5.29.14");
        if (ext == null || ext.length < 4) return "";
        byte[] id = new byte[ext[3] & 0xff];
        System.arraycopy(ext, 4, id, 0, id.length);
        return Codec.hex(id);
    }

    private static String dnValue(String s) {
        return s.replaceAll("([,+\"\\\\<>;=#])", "\\\\$1");
    }

    /** Runs the JDK's keytool with the arguments; fails with its output when it fails. */
    static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + output.trim());
    }

    private static void delete(Path dir) {
        if (dir == null) return;
        try (Stream<Path> paths = Files.walk(dir)) {
            paths.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        } catch (IOException ignored) {
            // a temp folder left behind is harmless
        }
    }
}
