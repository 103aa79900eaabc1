/*
 * Keeps the installed extensions as a map from extension ID to item and saves it as JSON in the
 * app's files directory. loadFromFile reads the whole file and hands the text to loadFromJson,
 * which replaces the map's contents. updateFile writes getAsJsonString back over the file. The
 * JSON shape is {"id":{"version":"1.0"}}. Errors are logged, not thrown. The files directory comes
 * from the FavoriteLoadURL singleton, so that instance must exist before any file call.
 */
package jp.calrarel.WEBEXT;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;

import jp.calrarel.FAVO.FavoriteLoadURL;
import jp.calrarel.SSO.CommonFunction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * インストール済みブラウザ拡張機能管理
 */
public class InstalledExtensions extends HashMap<String,InstalledExtensionItem> {
    /**
     * Resolved against the files directory. This class does not create the BrowserExtensions
     * folder, so updateFile can only write once that folder exists.
     */
    static final String DATA_FILE_PATH = "BrowserExtensions/installedExtensions.json";

    // JSON文字列の内容でオブジェクトにロードします。
    public void loadFromJson(String jsonString) {
        // Clearing first means the map ends up holding only entries parsed before any error.
        // Unparseable text leaves it empty.
        this.clear();
        try {
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> keys = json.keys();
            while( keys.hasNext() ) {
                final String key = keys.next();
                JSONObject jsonExt = json.getJSONObject(key);
                // optString gives "" when an entry has no version.
                final String version = jsonExt.optString("version");
                InstalledExtensionItem ext = new InstalledExtensionItem();
                ext.version = version;
                this.put(key, ext);
            }
        } catch (JSONException e) {
            CommonFunction.GenerateErrLog("InstalledExtensions.loadFromJson failed:"+e.toString());
        }
    }

    /**
     * For example, {"abc" → version "1.2"} becomes {"abc":{"version":"1.2"}}. A null version
     * removes the key, giving {"abc":{}}.
     */
    public String getAsJsonString() throws JSONException {
        JSONObject json = new JSONObject();
        for( String id : this.keySet() ) {
            InstalledExtensionItem ext = this.get(id);
            JSONObject jsonExt = new JSONObject();
            jsonExt.put("version", ext.version);
            json.put(id, jsonExt);
        }
        return json.toString();
    }

    public String getFullPathDataFilename() {
        File file = new File(FavoriteLoadURL.getInstance().getFilesDir(), DATA_FILE_PATH);
        return file.getAbsolutePath();
    }

    // データファイルから初期化します
    public void loadFromFile() {
        // If the file is missing, the IOException is logged and the map keeps its current
        // contents, because loadFromJson is never reached.
        try (FileInputStream in = new FileInputStream(this.getFullPathDataFilename());
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append('\n');
            }
            this.loadFromJson(sb.toString());
        }
        catch(IOException e) {
            CommonFunction.GenerateLog("GetManifestFromFile failed:" + e.toString());
        }
    }

    // インストール済み拡張機能情報をファイルに保存します
    public void updateFile() {
        // Opens with append set to false, so the file is overwritten. Catching Exception also
        // covers a JSONException from getAsJsonString.
        try (FileOutputStream outfile = new FileOutputStream(getFullPathDataFilename(), false );
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outfile, StandardCharsets.UTF_8))) {
            writer.append(this.getAsJsonString());
        } catch (Exception e) {
            CommonFunction.GenerateLog("InstalledExtensions.updateFile failed:"+e.toString());
        }
    }

}
