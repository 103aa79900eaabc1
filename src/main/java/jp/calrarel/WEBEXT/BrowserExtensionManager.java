/*
 * Manages browser extensions stored under the app's files directory as
 * BrowserExtensions/id/version, keeps their parsed manifests in memory, and injects their scripts
 * and styles into WebViews. The manifests map starts empty, so checkAndExecuteExtension does
 * nothing until loadAndUpdateExtensions has filled it. That method reloads each installed
 * manifest, then asynchronously fetches each extension's update JSON. When a newer valid version
 * is listed, downloadAndUpdateExtensions unzips it, moves it into its version folder, records it
 * as installed and swaps its manifest. getWebResourceResponse serves permitted extension images to
 * pages.
 */
package jp.calrarel.WEBEXT;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;

import net.lingala.zip4j.core.ZipFile;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class BrowserExtensionManager implements Serializable {
    /**
     * Name of the subfolder of the app's files directory that holds every extension;
     * getExtensionFolder builds all extension paths under it.
     */
    static final String EXTENSION_FOLDER_PATH = "BrowserExtensions";
    /**
     * Lowest Android API level (Lollipop, 21) at which isSupported reports extensions as usable.
     */
    static final int SUPPORTED_API_LEVEL = Build.VERSION_CODES.LOLLIPOP;
    /**
     * Absolute root path, filled in lazily by getExtensionFolder on first use and shared by all
     * instances because it is static.
     */
    private static String extensionRootFolder = "";

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= SUPPORTED_API_LEVEL;
    }

    /**
     * Installed-extension list, created and read from storage only on the first
     * getInstalledExtensions call; the download callback later updates it and writes it back with
     * updateFile.
     */
    private InstalledExtensions _installedExtensions;

    public InstalledExtensions getInstalledExtensions() {
        if (_installedExtensions == null) {
            _installedExtensions = new InstalledExtensions();
            _installedExtensions.loadFromFile();
        }
        return _installedExtensions;
    }


    /*
    指定したファイルまたはディレクトリを、その中のすべてのディレクトリとファイルを含めて再帰的に削除します。
     */
    private static void _recursiveDeleteFile(File file)
    {
        // Children are removed first through recursiveDeleteFile, so a directory is already
        // emptied when its own delete runs; a failed delete is only logged and the walk goes on.
        if(file.isDirectory())
        {
            for(File insideFile: file.listFiles())
            {
                recursiveDeleteFile(insideFile);
            }
        }
        String deleteFullPath = file.getAbsolutePath();
        try {
            if(!file.delete()) {
                CommonFunction.GenerateErrLog("recursiveDeleteFile: Delete Failed 1: " + deleteFullPath);
            }
        } catch (Exception e)
        {
            CommonFunction.GenerateErrLog("recursiveDeleteFile: Delete Failed 2: " + deleteFullPath + "' : " + e.toString());
        }
    }

    /**
     * Entry point for deletion: a path that does not exist is logged and not walked.
     */
    private static void recursiveDeleteFile(File file)
    {
        if(!file.exists())
        {
            CommonFunction.GenerateErrLog("recursiveDeleteFile: file not exists: " + file.getAbsolutePath());
            return;
        }
        _recursiveDeleteFile(file);
    }


    /* 拡張のバージョンを管理する都合上、バージョンフォーマットが正しいことを検証する必要がある */
    private static final Pattern RE_EXTENSION_VERSION = Pattern.compile("(\\d+)(\\.\\d+)*");

    /**
     * matches() requires the whole string to fit, so "1", "1.2.3" and "10.0" pass while "1.",
     * ".1", "v1" and null fail; downloads and update entries with any other version form are
     * rejected.
     */
    public static boolean CheckExtensionVersionFormat(String version)
    {
        if (version == null) {
            return false;
        }
        Matcher matcher = RE_EXTENSION_VERSION.matcher(version);
        return matcher.matches();
    }

    // versionAの方が高ければ1、低ければ-1、同じなら0を返す。
    public int CompareExtensionVersion(String versionA, String versionB) {

        // An empty or null version counts as lower than any non-empty one, and two empty ones are
        // equal.
        try {
            if (TextUtils.isEmpty(versionA)) {
                if (TextUtils.isEmpty(versionB)) {
                    return 0;
                } else
                    return -1;
            } else if (TextUtils.isEmpty(versionB)) {
                return 1;
            }
            // Parts are compared as integers, so "1.10" beats "1.9". Example: "1.2" against
            // "1.2.1" ends with iBpart at 2 and a B part left, giving -1; "1.2.1" against "1.2"
            // runs out of B parts and gives 1.
            String[] aParts = versionA.split("\\.");
            String[] bParts = versionB.split("\\.");
            int iResult = 0;
            int iBpart = 0;
            for (String aPart : aParts) {
                if (iBpart >= bParts.length) {
                    //aの方がバージョンが高い。
                    iResult = 1;
                    break;
                }
                // A part that is not a number, or is too large for int, throws here; the catch
                // logs both inputs and the method returns 0, treating them as equal.
                int a = Integer.parseInt(aPart);
                int b = Integer.parseInt(bParts[iBpart]);
                if (a < b) {
                    iResult = -1;
                    break;
                } else if (a > b) {
                    iResult = 1;
                    break;
                }
                ++iBpart;
            }
            if (iResult == 0)
            {
                if(iBpart < bParts.length)
                {
                    //bの方がバージョンが高い。
                    return -1;
                }
            }
            return iResult;
        } catch (Exception err)
        {
            if (versionA == null) versionA = "null";
            if (versionB == null) versionB = "null";
            CommonFunction.GenerateErrLog("CompareExtensionVersion error: " + err.toString() + " : " + versionA + " / " + versionB);
        }
        return 0;
    }
/*
拡張がインストールされているか判定する。成功すれば、インストールされている拡張のバージョンが取得できる（InstalledVersion）
return: インストールされているか否か。
 */
    InstalledExtensionItem GetInstalledExtensionItem(String extensionId) {

        // Gives null for an empty or null id, or for an id missing from the installed list.
        return TextUtils.isEmpty(extensionId) ? null : this.getInstalledExtensions().get(extensionId);
    }

    boolean isExtensionInstalled(String extensionId) {
        return GetInstalledExtensionItem(extensionId) != null;
    }

    // installedがtrueの場合は、インストールされているバージョンのフォルダを返す。
    public String getExtensionFolder(String extensionId, boolean installed) throws IllegalArgumentException
    {
        // Resolved once from the application instance's files directory and then reused.
        if (TextUtils.isEmpty(extensionRootFolder))
            extensionRootFolder = new File(FavoriteLoadURL.getInstance().getFilesDir(), EXTENSION_FOLDER_PATH).getAbsolutePath();

        // Three shapes: an empty id gives the root; installed false gives root/id, the parent of
        // every version of that extension; installed true gives root/id/version from the installed
        // list, e.g. root/abc/1.2.
        if (TextUtils.isEmpty(extensionId))
        {
            return extensionRootFolder;
        } else if (installed == false)
        {
            return extensionRootFolder + "/" + extensionId;
        } else
        {
            InstalledExtensionItem installedExtensionItem = GetInstalledExtensionItem(extensionId);
            if (installedExtensionItem == null)
            {
                // Thrown when the installed list has no entry for the id, so any call with
                // installed true needs the extension to be installed.
                throw new IllegalArgumentException("GetExtensionFolader: Extension is not installed: " + extensionId);
            }
            String version = installedExtensionItem.version;
            if (version == null)
            {
                throw new IllegalArgumentException("GetExtensionFolader: version is null");
            }

            return extensionRootFolder +
                    "/" +
                    extensionId +
                    "/" +
                    version;
        }
    }

    public Manifest getManifestFromFile(String fullPath)
    {
        // Lines are joined with spaces in place of their line breaks and handed to the Manifest
        // constructor; a missing or unreadable file is logged and yields null.
        try (FileInputStream stream = new FileInputStream(fullPath);
             BufferedReader br = new BufferedReader(new InputStreamReader(stream, "UTF-8"))) {
            String line ;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line).append(' ');
            }
            String manifestJSON = sb.toString();
            return new Manifest(manifestJSON);
        } catch (IOException e)
        {
            CommonFunction.GenerateErrLog("GetManifestFromFile failed:" + e.toString());
            return null;
        }
    }



    /*
    extensionフォルダ内のmanifest.jsonから、拡張に関する情報（URLMatch、CheckTimingなど）を取得します。
     */
    public Manifest GetManifest(String extensionId) {

        // Reads manifest.json from the installed version folder, so it throws
        // IllegalArgumentException for an extension that is not installed.
        return getManifestFromFile(getExtensionFolder(extensionId, true) + "/manifest.json") ;
    }

    public String getDownloadedExtensionVersion(String extensionId)
    {
        // Gives the installed manifest's version, or an empty string when the manifest is
        // unreadable or its version is not dotted numbers; loadAndUpdateExtensions treats an empty
        // result as not installed.
        Manifest manifest = GetManifest(extensionId);
        if (manifest != null)
        {
            String installedVersion = manifest.version;
            if (this.CheckExtensionVersionFormat(installedVersion) && !TextUtils.isEmpty(installedVersion))
            {
                return installedVersion;
            }
        }
        return "";
    }


    /*
    このメソッドはHttpRequestの非同期処理のコールバックから呼び出されるため、
    コンテキストはFavoriteLoadURL.getInstance()から取得します。
     */
    private void downloadAndUpdateExtensions(final String extensionId, final String updateLink, final String versionNow)
    {
        CommonFunction.GenerateLog("DownloadAndUpdateExtensions：開始:" + updateLink);
        // The request is queued asynchronously, so the method returns at once and the rest happens
        // on an OkHttp callback thread.
        OkHttpClient client = new OkHttpClient.Builder().build();
        Request request = new Request.Builder().url(updateLink)
                .get()
                .build();
        client.newCall(request).enqueue(new Callback() {
            private BrowserExtensionManager mBrowserExtensionManager;
            private String mExtensionId;
            private String mExtensionVersionNow;
            // init copies the arguments into fields and returns the callback itself, so the values
            // travel with this object into the asynchronous call.
            private Callback init(BrowserExtensionManager browserExtensionManager, String extensionId, String extensionVersionNow)
            {
                mExtensionId = extensionId;
                mExtensionVersionNow = extensionVersionNow;
                mBrowserExtensionManager = browserExtensionManager;
                return this;
            }
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged; the installed version and the manifests map
                // stay unchanged.
                String errMessage = e.getMessage();
                CommonFunction.GenerateErrLog("Download ZIP Failed:" + call.request().url() + " / " + errMessage);
            }

            @Override
            public void onResponse(Call call, Response response) {
                CommonFunction.GenerateErrLog("Download ZIP Succeed.");

                final Context context = FavoriteLoadURL.getInstance();
                try {
                    // Process ZIP:
                    // ①レスポンスをzipで解凍して一時フォルダに展開
                    File tempZip = File.createTempFile("temp", ".zip", context.getCacheDir());
                    String tempZipPath = tempZip.getAbsolutePath();
                    // The whole response body is read into memory and written to a temporary .zip
                    // in the cache directory before zip4j opens it.
                    FileOutputStream fos = new FileOutputStream(tempZipPath);
                    fos.write(Objects.requireNonNull(response.body()).bytes());
                    fos.close();
                    ZipFile zipFile = new ZipFile(tempZipPath);
                    String tempExtensionFolderPath = "";
                    try {
                        String extensionFolderPath = getExtensionFolder(mExtensionId, false);
                        // Extraction goes to a uniquely named folder under the same files
                        // directory as the extension root, which is where renameTo later moves it
                        // from.
                        File tempFolder = new File(context.getFilesDir(), "temp" + UUID.randomUUID().toString());

                        // A failed mkdir is only logged; extraction still targets the same path.
                        if (!tempFolder.mkdir()) {
                            CommonFunction.GenerateErrLog("mkdir failed : " + tempFolder.getAbsolutePath());
                        }
                        tempExtensionFolderPath = tempFolder.getAbsolutePath();
                        CommonFunction.GenerateErrLog("TempFolderFullPath : " + tempExtensionFolderPath);
                        zipFile.extractAll(tempExtensionFolderPath);
                        CommonFunction.GenerateErrLog("zip extracted.");

                        // ②新しいバージョンを取得して、すでに同じバージョンがインストールされていないか確認
                        String newManifestPath = new File(tempExtensionFolderPath, "manifest.json").getPath();
                        // A missing or unreadable manifest stops the update; the finally block
                        // still removes the temporary zip and folder.
                        Manifest manifest = getManifestFromFile(newManifestPath);
                        if(manifest == null)
                        {
                            CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions: manifest is null.");
                            return;
                        }
                        CommonFunction.GenerateErrLog("check manifest.");
                        String downloadedVersion = manifest.version;
                        // The package must declare the same application id that the update entry
                        // was looked up under, otherwise it is discarded.
                        if(!(manifest.applications.securityBrowserAndroid.id.equals(mExtensionId)))
                        {
                            CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions: Extension Id not match:" + manifest.applications.securityBrowserAndroid.id + " => " + mExtensionId);
                            return;
                        }


                        // An invalid version in the downloaded manifest is only logged; nothing is
                        // installed.
                        if (CheckExtensionVersionFormat(downloadedVersion))
                        {
                            // インストールされている拡張をアンインストールするパスの指定を
                            // アップデートする時用。古いバージョンが入っているディレクトリを消すために必要。
                            // falseの場合空文字のまま。
                            String oldFolderPath = "";
                            // Installs only when the package is newer than the version the caller
                            // saw, e.g. "2.0" over "1.5" gives 1; with versionNow empty (not
                            // installed), any valid version gives 1. If a copy is installed, its
                            // folder is kept for removal after the move.
                            if (CompareExtensionVersion(downloadedVersion, mExtensionVersionNow) > 0)
                            {
                                if (mBrowserExtensionManager.isExtensionInstalled(mExtensionId))
                                {
                                    oldFolderPath = getExtensionFolder(mExtensionId, true);
                                }
                            } else
                            {
                                CommonFunction.GenerateLog("Version not Updated.");
                                return;
                            }
                            // The target is root/id/version; a leftover folder for this exact
                            // version is wiped first so the rename can take its place.
                            String newFolder = extensionFolderPath + "/" + downloadedVersion;
                            File newFolderObj = new File(newFolder);

                            if (newFolderObj.exists())
                            {
                                recursiveDeleteFile(newFolderObj);
                            }

                            // テンポラリディレクトリにダウンロードして解凍したデータを新しいバージョン用ディレクトリに移動
                            File parentFolderObj = newFolderObj.getParentFile();
                            // The root and the per-extension folder are created one level at a
                            // time, because mkdir only creates the last component; failures are
                            // only logged.
                            File extensionRootObj = parentFolderObj.getParentFile();
                            if (!extensionRootObj.exists())
                                if (!extensionRootObj.mkdir()) {
                                    CommonFunction.GenerateErrLog("mkdir1 failed: " + extensionRootObj.getAbsolutePath());
                                } else {
                                    CommonFunction.GenerateErrLog("mkdir1 succeeded : " + extensionRootObj.getAbsolutePath());
                                }
                            if (!parentFolderObj.exists())
                                if (!parentFolderObj.mkdir()) {
                                    CommonFunction.GenerateErrLog("mkdir1 failed: " + parentFolderObj.getAbsolutePath());
                                } else {
                                    CommonFunction.GenerateErrLog("mkdir1 succeeded : " + parentFolderObj.getAbsolutePath());
                                }
                            CommonFunction.GenerateErrLog("rename " + tempFolder.getAbsolutePath() + "' => " + newFolderObj.getAbsolutePath());
                            // The installed list and the in-memory manifest change only after the
                            // rename succeeds, so a failed move leaves the previous version in
                            // use.
                            if (tempFolder.renameTo(newFolderObj)) {

                                // インストール済み拡張の情報を更新
                                InstalledExtensions installedExtensions = mBrowserExtensionManager.getInstalledExtensions();
                                InstalledExtensionItem installedExtensionItem = installedExtensions.get(mExtensionId);
                                if (installedExtensionItem == null) {
                                    installedExtensionItem = new InstalledExtensionItem();
                                    installedExtensions.put(mExtensionId, installedExtensionItem);
                                }
                                installedExtensionItem.version = downloadedVersion;
                                // Persists the list with the new version; from here on
                                // getExtensionFolder(id, true) resolves to the new folder.
                                installedExtensions.updateFile();


                                // manifestのメモリ格納部にもジャストタイムで取得したデータを追加。
                                // 拡張を実行するかの判定の際にこのmanifestを取得する。
                                mBrowserExtensionManager.manifests.setManifest(mExtensionId, manifest);
                                // 古いバージョンの拡張を毎回消すように
                                if (!TextUtils.isEmpty(oldFolderPath))
                                {
                                    // Skipped when the old and new paths are equal, which would
                                    // otherwise delete the version just installed.
                                    if (!oldFolderPath.equalsIgnoreCase(newFolderObj.getAbsolutePath()))
                                    {
                                        try
                                        {
                                            recursiveDeleteFile(new File(oldFolderPath));
                                        } catch (Exception e1) {
                                            CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions:Directory.Delete failed : " + oldFolderPath);
                                        }
                                    }
                                }
                            } else {
                                CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions: rename dir failed: " + tempFolder.getAbsolutePath() + " => " + newFolderObj.getAbsolutePath());
                            }
                        } else
                        {
                            CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions: Invalid Manifest Format:" + downloadedVersion);
                        }
                    } finally {
                        // Runs on every exit once the zip is written, early returns included;
                        // after a successful rename the temporary folder path no longer exists, so
                        // only the zip is removed.
                        File tempZipFile = new File(tempZipPath);
                        if (tempZipFile.exists()) {
                            if (!tempZipFile.delete()) {
                                CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions:File.Delete failed 1: " + tempZipPath);
                            }
                        }
                        File tempFolder = new File(tempExtensionFolderPath);
                        // 一時フォルダが残っていれば削除する。
                        if (tempFolder.exists()) {
                            try {
                                recursiveDeleteFile(tempFolder);
                            } catch (Exception e) {
                                CommonFunction.GenerateErrLog("DownloadAndUpdateExtensions:Directory.Delete failed : " + tempExtensionFolderPath + " : " + e.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception from any step above is logged with its stack trace and not
                    // rethrown.
                    final StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    CommonFunction.GenerateLog("DownloadAndUpdateExtensions: Update Failed: " + sw.toString());
                }
            }
        }.init(this, extensionId, versionNow));
    }

    /*
    manifestsをクリアし、インストール済みの拡張のmanifestを読み込み直した上で、
    各拡張のUpdateUrlからアップデートの有無を確認します。
    新しいバージョンがあれば、ダウンロードしてアップデートします。
    */
    public void loadAndUpdateExtensions()
    {
        // Cleared first so that extensions no longer in the list stop being applied; with a null
        // list the map simply stays empty.
        manifests.clear();
        if (browserExtensions == null)  {
            return;
        }

        // Keyed by id, so if two entries share an id, the later UpdateUrl wins and only one
        // request is made for it.
        HashMap<String, String> updateUrls = new HashMap<>();
        for(BrowserExtension browserExtension : browserExtensions)
        {
            updateUrls.put(browserExtension.Id, browserExtension.UpdateUrl);
        }
        if(updateUrls.size() > 0)
        {
            Set<String> extensionIds = updateUrls.keySet();
            for(final String extensionId : extensionIds)
            {
                // Installed manifests are loaded synchronously, before any update request, so
                // pages can use the current versions while the checks run in the background.
                if(isExtensionInstalled(extensionId)) {
                    String manifestPath = new File(getExtensionFolder(extensionId,true),"manifest.json").getPath();
                    Manifest manifest = getManifestFromFile(manifestPath);
                    if(manifest != null) {
                        this.manifests.setManifest(extensionId, manifest);
                    }
                }

                String updateUrl = updateUrls.get(extensionId);
                // An extension without an update URL keeps its loaded manifest but is never
                // checked for updates.
                if (updateUrl == null || TextUtils.isEmpty(updateUrl))
                {
                    CommonFunction.GenerateLog("DownloadAndUpdateExtensions:updateUrl is empty: " + extensionId);
                    continue;
                }
                // Each extension gets its own client and request; the callback captures the id
                // through init.
                OkHttpClient client = new OkHttpClient.Builder().build();
                Request request = new Request.Builder().url(updateUrl)
                        .get()
                        .build();
                client.newCall(request).enqueue(new Callback() {
                private BrowserExtensionManager mBrowserExtensionManager;
                private String mExtensionId;
                private Callback init(BrowserExtensionManager browserExtensionManager, String extensionId)
                {
                    mExtensionId = extensionId;
                    mBrowserExtensionManager = browserExtensionManager;
                    return this;
                }
                @Override
                public void onFailure(Call call, IOException e) {
                    String errMessage = e.toString();
                    CommonFunction.GenerateErrLog("UpdateUrl download failed:" + call.request().url() + " / " + errMessage);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // A missing body ends the check with a log entry; body.string() reads the
                    // whole body and closes it.
                    ResponseBody body = response.body();
                    if (body == null)
                    {
                        CommonFunction.GenerateLog("DownloadAndUpdateExtensions:response.body() is null.");
                        return;
                    }
                    String jsonString = body.string();
                    JSONObject onlineUpdateJSON;
                    try
                    {
                        // The JSON is parsed into UpdateFile and this extension's entry is looked
                        // up in its addons map; a parse error goes to the catch below and is
                        // logged.
                        onlineUpdateJSON = new JSONObject(jsonString);
                        UpdateFile updateFile = new UpdateFile();
                        updateFile.set(onlineUpdateJSON);

                        UpdateFile.AddOn addon = updateFile.addons.get(mExtensionId);
                        if(addon == null) {
                            CommonFunction.GenerateErrLog("LoadAndUpdateExtensions: add on is null: " + mExtensionId);
                            return;
                        }

                        ArrayList<UpdateFile.Update> updates = addon.updates;
                        UpdateFile.Update newest = null;
                        String versionNow = "";
                        // Keeps the highest valid version above the installed one. Example: with
                        // "1.0" installed and entries "1.1", "2.0", "0.9", newest becomes 1.1,
                        // then 2.0, and 0.9 is skipped, so 2.0 is downloaded with versionNow
                        // "1.0".
                        for(UpdateFile.Update update : updates) {
                            String onlineVersion = update.version;
                            if (CheckExtensionVersionFormat(onlineVersion)) {
                                String downloadedExtensionVersion = "";
                                if (mBrowserExtensionManager.isExtensionInstalled(mExtensionId)) {
                                    // Read from the installed manifest file rather than the
                                    // installed list, so an unreadable manifest gives an empty
                                    // string and the entry is handled as a fresh install.
                                    downloadedExtensionVersion = getDownloadedExtensionVersion(mExtensionId);
                                }
                                // ダウンロードされている拡張のバージョンがない、つまり拡張がインストールされていない
                                // または、ダウンロードされている拡張のバージョンが、オンラインのバージョンより低い
                                // ⇒ アップデート
                                // (一番新しいバージョンのみ)
                                if ((TextUtils.isEmpty(downloadedExtensionVersion) ||
                                        (CompareExtensionVersion(onlineVersion, downloadedExtensionVersion) > 0)) &&
                                        (newest == null || CompareExtensionVersion(onlineVersion, newest.version) > 0)) {
                                    newest = update;
                                    versionNow = downloadedExtensionVersion;
                                }
                            }
                            else {
                                CommonFunction.GenerateErrLog("LoadAndUpdateExtensions: Invalid Version format: " + onlineVersion);
                            }
                        }
                        if (newest != null) {
                            // At most one download per extension per check, started as a further
                            // asynchronous request.
                            downloadAndUpdateExtensions(mExtensionId, newest.updateLink, versionNow);
                        }

                    }
                    catch (Exception e)
                    {
                        final StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        CommonFunction.GenerateLog("DownloadAndUpdateExtensions: Process Update JSON Failed: " + sw.toString());
                    }
                }
                }.init(this, extensionId));
            }
        }

    }

    /**
     * Serves an extension file only for URLs beginning with the stoextres resource prefix; every
     * other URL and every refused request gets null.
     */
    public WebResourceResponse getWebResourceResponse(Uri url)
    {
        WebResourceResponse webResourceResponse = null;
        if (url.toString().startsWith("https://stoextres."))
        {
            String resourcePath = url.getPath();
            String host = url.getHost();
            // The extension id is everything after the first dot of the host, e.g. host
            // stoextres.abc gives abc and stoextres.a.b gives a.b.
            String extensionId = host.substring(host.indexOf('.') + 1);
            // The installed check comes first because GetManifest throws for an extension that is
            // not installed; the manifest must also list the path as web accessible.
            Manifest manifest = isExtensionInstalled(extensionId) ? this.GetManifest(extensionId) : null;
            if(manifest != null && manifest.IsMatchWebAccessibleResources(resourcePath))
            {
                // The URL path, which starts with a slash, is appended to the installed version
                // folder.
                String filePath = this.getExtensionFolder(extensionId, true) + resourcePath;
                String fileExt = CommonFunction.getFileExtension(filePath).toLowerCase();
                // Only .png, .jpg, .jpeg and .gif are served, compared on the lowercased extension
                // including its dot; anything else is logged and refused.
                if(!".png".equals(fileExt) && !".jpg".equals(fileExt) && !".jpeg".equals(fileExt) && !".gif".equals(fileExt)) {
                    Log.e("", "ProcessRequestAsync: Invalid file extension:" + fileExt);
                } else {
                    String mimeType = "";
                    if (".png".equals(fileExt)) {
                        mimeType = "image/png";
                    } else if (".jpg".equals(fileExt) || ".jpeg".equals(fileExt)) {
                        mimeType = "image/jpeg";
                    } else if (".gif".equals(fileExt)) {
                        mimeType = "image/gif";
                    }
                    final File file = new File(filePath);
                    if (file.exists()) {
                        try {
                            // The open stream is not closed here; it is passed on inside the
                            // response, with a null encoding, for reading.
                            FileInputStream in = new FileInputStream(file);
                            webResourceResponse = new WebResourceResponse(mimeType,null,in);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.e("", "ProcessRequestAsync: File not found:" + filePath);
                    }
                }
            }
        }
        return webResourceResponse;
    }

    /**
     * Holds a single timing; checkAndApplyContentScriptToPage sets both of its apply flags from
     * whether this value is passed.
     */
    public enum ManifestCheckTiming {
        CheckTimingPageFinished,
    }

    /**
     * Extensions supplied by the caller, each giving the Id and UpdateUrl that
     * loadAndUpdateExtensions uses; when null, nothing is loaded.
     */
    final private ArrayList<BrowserExtension> browserExtensions;

    /**
     * Manifests of installed extensions keyed by id, filled by loadAndUpdateExtensions, replaced
     * by the download callback and read by checkAndExecuteExtension.
     */
    public final Manifests manifests;

    /**
     * Starts with an empty manifests map; no extension runs until loadAndUpdateExtensions is
     * called.
     */
    public BrowserExtensionManager(ArrayList<BrowserExtension> browserExtensions) {
        this.browserExtensions = browserExtensions;
        manifests = new Manifests();
    }

    /*
    ファイルから読み込んだ文字列を、JavaScript実行のため一つの文字列に成形します。

     */
    private String readAllFromFileAsSingleLine(final String jsFileFullPath) throws IOException
    {
        // Lines are rejoined with CRLF followed by a space, so the returned text still keeps the
        // file's line breaks.
        final FileInputStream stream = new FileInputStream(jsFileFullPath);
        final StringBuilder jsForInjectBuilder = new StringBuilder(10000);
        final BufferedReader bufferReader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while((line = bufferReader.readLine()) != null)
        {
            jsForInjectBuilder.append(line).append("\r\n ");
        }
        bufferReader.close();
        return jsForInjectBuilder.toString();
    }

    /**
     * Builds a javascript: URL that adds the CSS file as a style element once the DOM is ready; on
     * a read error or an empty file, only the bare javascript: prefix is returned.
     */
    private String getInjectCssJavaScript(final String cssFileFullPath, String extensionId) {
        String jsForInject = "";
        try {
            jsForInject = readAllFromFileAsSingleLine(cssFileFullPath);

            // The placeholder __MSG_@@extension_id__ becomes stoextres. plus the id, the host form
            // that getWebResourceResponse parses, so references in the CSS reach this extension's
            // files.
            if (!TextUtils.isEmpty(jsForInject))
            {
                // JSONObject.quote()でダブルクオート(")をエスケープし、styleタグとして挿入するJavaScriptを組み立てます
                jsForInject = "(function(){" +
                            "function injectCss() {" +
                            "  var domTmp;" +
                            "  domTmp = document.createElement('style');" +
                            "  domTmp.type = 'text/css';" +
                            "  domTmp.innerText = " + JSONObject.quote(jsForInject).replace("__MSG_@@extension_id__", "stoextres." + extensionId) +
                            ";" +
                            "  document.head.appendChild(domTmp);" +
                            "}" +
                            "if (document.readyState == 'loading'){" +
                            "document.addEventListener('DOMContentLoaded', injectCss);" +
                            "}else{" +
                            "injectCss();" +
                            "}" +
                            "})();";
            }
        } catch (IOException e)
        {

            CommonFunction.GenerateLog("getInjectCssJavaScript failed.: " + cssFileFullPath);
        }

        return "javascript:" + jsForInject;
    }

    private void executeJavaScript(String javaScript, WebView webView, WebView customWebView)
    {
        // The first view wins; customWebView is used only when webView is null.
        if (webView != null) {
            webView.loadUrl(javaScript);
        } else {
            customWebView.loadUrl(javaScript);
        }
    }


    /**
     * When the flag is true, the script is wrapped to wait for DOMContentLoaded while the document
     * is still loading and to run at once otherwise; when false, it is returned unchanged.
     */
    private String setTiming(String previousJavaScript, boolean isPageReadyStatePageReady) {
        return isPageReadyStatePageReady ?
                "(function(){" +
                        "function doAction(){" +
                        previousJavaScript +
                        "}" +
                        "if (document.readyState == 'loading'){" +
                        "document.addEventListener('DOMContentLoaded', doAction);" +
                        "}else{" +
                        "doAction();" +
                        "}" +
                        "})();" :
                previousJavaScript;
    }


    /**
     * Returns an empty string on a read error, which the caller treats as nothing to run; a
     * readable file yields a javascript: URL even if the file is empty.
     */
    private String getJsForInjection(String jsFileFullPath, boolean isPageReadyStatePageReady) {
        try {
            String jsForInject = readAllFromFileAsSingleLine(jsFileFullPath);

            // DOMContentLoaded対応
            if (!TextUtils.isEmpty(jsForInject))
            {
                jsForInject = setTiming(jsForInject, isPageReadyStatePageReady);
            }
            return "javascript:" + jsForInject;
        } catch (IOException e)
        {
            CommonFunction.GenerateLog("getInjectCssJavaScript failed.: " + jsFileFullPath);
        }
        return "";
    }

    /*
    JavaScriptのアプリ内実行（executeJavaScript）メソッドを呼び出すための、JavaScriptのプリプロセスメソッド。
    バックグラウンドで動くContentScriptを持たず、実行のたびに一時的にContentScriptのロードを行う。
     */
    private void applyContentScriptToPage(String extensionId, Manifest.ContentScript target, WebView webView, WebView customWebView, boolean isFetchTime, boolean isPageReadyStatePageReady) {
        // JavaScriptのロード
        String parentFolder = getExtensionFolder(extensionId, true);
        // Script files are resolved against the installed version folder and run in manifest
        // order, one loadUrl each; missing files are logged and skipped.
        if(isFetchTime && target.js != null) {
            for(String jsFileName : target.js)
            {
                File jsFile = new File(parentFolder, jsFileName);

                if(jsFile.exists()) {
                    // Scripts whose runAt equals Manifest.RunAtDocumentStart are wrapped to wait
                    // for DOMContentLoaded; all others run immediately.
                    boolean isPageReady = target.runAt.equals(Manifest.RunAtDocumentStart); // ContentScript.RunAtMode.document_start のとき、pageReadyがtrue

                    String jsForInject = getJsForInjection(jsFile.getAbsolutePath(), isPageReady);
                    if (!TextUtils.isEmpty(jsForInject))
                    {
                        executeJavaScript(jsForInject, webView, customWebView);
                    } else {
                        CommonFunction.GenerateLog("applyContentScriptToPage: JScritp is Empty.");
                    }

                } else {
                    CommonFunction.GenerateLog("JsCssAppendChild: JS File not found:" + parentFolder + "/" + jsFileName);
                }
            }
        }

        // JavaScriptからCSSをロード
        if(isPageReadyStatePageReady && target.css != null)
        {
            for(String cssFileName : target.css)
            {
                File cssFile = new File(parentFolder, cssFileName);

                if(cssFile.exists()) {
                    String javaScript = this.getInjectCssJavaScript(cssFile.getAbsolutePath(), extensionId);
                    executeJavaScript(javaScript, webView, customWebView);
                } else {
                    CommonFunction.GenerateLog("JsCssAppendChild: JS File not found:" + parentFolder + "/" + cssFileName);
                }
            }
        }
    }


    private void checkAndApplyContentScriptToPage(String extensionId, WebView webView, WebView customWebView, Manifest.ContentScript target, String fetchedUrl, ManifestCheckTiming checkTiming) {

        // Patterns are tested with find(), so a pattern can match anywhere in the URL, not just
        // the whole URL; a null list never matches.
        ArrayList<Pattern> urlPatterns = target.getMatches();
        boolean isMatched = false;
        if(urlPatterns != null) {
            for(Pattern urlPattern : urlPatterns) {
                if(urlPattern.matcher(fetchedUrl).find()) {isMatched = true; break;}
            }
        }

        // With CheckTimingPageFinished, both flags are true, so a matching content script gets its
        // JS and CSS applied; applyContentScriptToPage always receives true for its fetch flag
        // here.
        boolean isFetchTime = (checkTiming == ManifestCheckTiming.CheckTimingPageFinished); // True if load finished page.
        boolean isPageReadyStatePageReady = isFetchTime;
        if(isMatched) {
            // このhttprequestに対する拡張実行準備OK
            applyContentScriptToPage(extensionId, target, webView, customWebView, true,isPageReadyStatePageReady);
        }

    }

    public void checkAndExecuteExtension(String url, WebView webView, WebView customWebView, ManifestCheckTiming checkTiming)
    {
        // Walks every loaded manifest and skips one that lacks content scripts or a declared
        // application id.
        Set<String> extensionIds = manifests.keySet();
        for(final String extensionId : extensionIds)
        {
            final Manifest installedManifest = manifests.get(extensionId);
            final ArrayList<Manifest.ContentScript> contentScripts  = installedManifest.contentScripts;
            if(contentScripts == null || installedManifest.applications == null || installedManifest.applications.securityBrowserAndroid == null || installedManifest.applications.securityBrowserAndroid.id == null)
                continue;
            // Folders are found through the id declared in the manifest rather than the map key;
            // the download callback stores only manifests whose declared id equals the key.
            String id = installedManifest.applications.securityBrowserAndroid.id;
            // Each content script is checked on its own, so one page can receive scripts from
            // several entries and several extensions.
            for(Manifest.ContentScript contentScript : contentScripts)
            {
                checkAndApplyContentScriptToPage(id, webView, customWebView, contentScript, url, checkTiming);
            }
        }
    }
}
