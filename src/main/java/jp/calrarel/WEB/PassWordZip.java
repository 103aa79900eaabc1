/*
 * Background task that downloads a zip over HTTPS and unpacks it into a SecurityBrowser folder
 * under the app's external directory. zip4j opens the archive, and the password is applied only if
 * it is encrypted. It acts only when params[0] is "1"; params[1] is the URL and params[3] the
 * password. Proxy credentials loaded in the constructor become the default Authenticator, and the
 * WebView's cookies for the URL are sent. After extraction the folder is walked to build the list
 * returned by getZipName. The Bitmap result is the bitm field, which this class never sets.
 */
package jp.calrarel.WEB;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import jp.calrarel.API.ProxyInformation;
import jp.calrarel.API.Proxydb;
import jp.calrarel.API.SSOX509TrustManager;
import jp.calrarel.SSO.CommonFunction;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

/**
 * Zipをダウンロードし、必要ならパスワードを設定して展開するクラス.
 */
public class PassWordZip extends AsyncTask<String, Void, Bitmap> {
    private static final int API = Build.VERSION.SDK_INT;
    private ZipFile zipFile;
    Bitmap bitm;
    InputStream ins;
    ArrayList<String> ZipName;
    ArrayList<String> ZipFullName;
    Context mContext;
    ProxyInformation proxy;
    private boolean marshmallow;

    public PassWordZip(Context context) {
        mContext = context;
        // The first ProxyInformation is replaced at once by the one read from Proxydb, and the
        // database is closed immediately.
        proxy = new ProxyInformation();
        Proxydb db = new Proxydb(context);
        proxy = db.selectAll();
        db.close();
    }

    @Override
    // 非同期で行う処理
    protected Bitmap doInBackground(final String... params) {
        try {
            if (params[0].equals("1")) {
                String urlString = params[1];
                // Set only when both proxy host and user are non-empty. Authenticator.setDefault
                // is process-wide, so it affects every later java.net connection, not just this
                // one.
                if (!"".equals(proxy.getHost()) && !"".equals(proxy.getUser())) {
                    Authenticator.setDefault(new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxy.getUser(), proxy.getPass().toCharArray());
                        }
                    });
                }
                SSLContext sc = setSSLContext();
                URL Url = new URL(urlString);
                HttpsURLConnection httpClient = (HttpsURLConnection) Url.openConnection();
                httpClient.setUseCaches(false);
                // 40-second read timeout; no connect timeout is set here.
                httpClient.setReadTimeout(40000);
                httpClient.setRequestMethod("GET");
                httpClient.setDoInput(true);
                httpClient.setDoOutput(false);
                CookieManager cm = CookieManager.getInstance();
                String cookie = cm.getCookie(urlString);
                // The cookies the WebView's CookieManager holds for this URL are copied so the
                // request carries the browser's cookies.
                httpClient.addRequestProperty("Cookie", cookie);
                httpClient.setSSLSocketFactory(sc.getSocketFactory());
                httpClient.connect();
                // Only a 200 response sets ins. With any other status ins stays null, and the
                // method returns after creating empty name lists.
                if (httpClient.getResponseCode() == 200) {
                    ins = httpClient.getInputStream();
                }
                ZipName = new ArrayList<String>();
                ZipFullName =  new ArrayList<String>();
                if (ins == null) {
                    return bitm;
                }
                // The response is copied in 1 KB chunks into a temp file because zip4j's ZipFile
                // opens archives from a File.
                File file = File.createTempFile("SecurityBrowser", "zip");
                FileOutputStream out = new FileOutputStream(file);
                byte buf[] = new byte[1024];
                int len;
                while ((len = ins.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                ins.close();
                ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
                try {
                    zipFile = new ZipFile(file);
                } catch (ZipException e) {
                    // Not readable as a zip: returns with empty name lists.
                    return bitm;
                }
                String password = params[3];
                // A wrong password surfaces as a ZipException from extractFile, caught at the end,
                // which stops extraction part-way.
                if (zipFile.isEncrypted() == true) {
                    zipFile.setPassword(password);
                }
                // 外部ストレージにSecurityBrowserディレクトリを作成
                File datadir = new File(CommonFunction.getExternalDirectory(mContext) + "/SecurityBrowser");
                if (!datadir.exists()) {
                    datadir.mkdir();
                }
                //zipを展開する
                for (Object header : zipFile.getFileHeaders()) {
                    FileHeader fileHeader = (FileHeader) header;
                    // Entries whose names resolve outside datadir, such as ../x, are skipped.
                    if (isInsideDirectory(datadir, fileHeader.getFileName())) {
                        zipFile.extractFile(fileHeader, datadir.getPath());
                    }
                }
                // ZipName is reset here to act as the duplicate-name filter for listZipFiles.
                ZipName = new ArrayList<String>();
                // Walks the whole folder, so files left there by earlier extractions are listed
                // too.
                listZipFiles(datadir, "");
                if (file.exists()) {
                    file.delete();
                }
                zis.close();
            }
        } catch (ZipException | IOException e) {
            e.printStackTrace();
        }
        return bitm;
    }

    /**
     * Adding the separator to both canonical paths stops a sibling such as SecurityBrowser2 from
     * passing the prefix test. Example: with base .../SecurityBrowser/, entry a/b.txt gives
     * .../SecurityBrowser/a/b.txt/, which passes, while ../b.txt does not.
     */
    private boolean isInsideDirectory(File dir, String entryName) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        String target = new File(dir, entryName).getCanonicalPath() + File.separator;
        return target.startsWith(base);
    }

    /**
     * Recursive walk that records each file once by name, with its path relative to the folder. A
     * file whose name is already in ZipName is skipped even if it lies in another folder.
     * Top-level files get a leading slash, since parent "" gives /a.txt, while files in folders do
     * not, e.g. docs/a.txt and docs/sub/b.txt.
     */
    private void listZipFiles(File datadir, String parent) {
        String path = datadir.getPath();
        File data = new File(path);
        final File entryZipFiles[] = data.listFiles();
        // Only a top-level __MACOSX folder is skipped, because parent equals that bare name only
        // there; nested folders get parent paths such as x/__MACOSX.
        if ("__MACOSX".equals(parent)) {
            return;
        }
        for (int i = 0; i < entryZipFiles.length; i++) {
            File FileName = entryZipFiles[i];
            if (FileName.isFile()) {
                // Skips a file when its name occurs inside the text ".DS_Store", which covers
                // .DS_Store itself.
                if(".DS_Store".indexOf(FileName.getName()) != - 1){
                    continue;
                }

                boolean flg = true;
                //ファイルの場合
                for (int j = 0; ZipName.size() > j; j++) {

                    if (FileName.getName().equals(ZipName.get(j))) {
                        flg = false;
                    }

                }
                if(flg){
                    ZipName.add(FileName.getName());
                    ZipFullName.add(parent + "/" + FileName.getName());
                }
            } else {
                //フォルダの場合
                String dir = parent + "/" + FileName.getName();
                if ("".equals(parent)) {
                    dir = FileName.getName();
                }

                listZipFiles(FileName, dir);
            }
        }
    }

    public InputStream getInputStream() {
        return ins;
    }

    public ArrayList<String> getZipName() {
        return ZipFullName;
    }

    /**
     * Builds an SSL context whose only trust manager is an SSOX509TrustManager constructed with
     * null. If creation fails, the exception is printed and null is returned.
     */
    public SSLContext setSSLContext() {
        SSLContext sc = null;
        try {
            TrustManager[] trustAllCerts = new TrustManager[]{new SSOX509TrustManager(null)};
            // 自作のTrustManagerクラスをイニシャライズ
            sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }
        return sc;
    }
}
