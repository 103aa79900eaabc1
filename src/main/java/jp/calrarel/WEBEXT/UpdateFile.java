/*
 * Reads update information shaped as
 * {"addons":{id:{"updates":[{"version":...,"update_link":...}]}}} into a map from add-on ID to its
 * list of updates. Each call to set replaces earlier data. An update missing either its version or
 * its link is skipped. A structural error stops parsing and is logged, and add-ons read before the
 * error are kept.
 */
package jp.calrarel.WEBEXT;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import jp.calrarel.SSO.CommonFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * アドオンの更新情報(JSON)を読み込む
 */
public class UpdateFile {

    public class Update{
        /**
         * Package-private fields, readable only from code in this package.
         */
        String version; //最新バージョン
        String updateLink; //最新バージョンへのリンク

        public Update(String version,String updateLink){
            this.version = version;
            this.updateLink = updateLink;
        }
    }

    public class AddOn{
        ArrayList<Update> updates = new ArrayList<Update>();
    }

    /**
     * Keyed by add-on ID and cleared at the start of each set.
     */
    HashMap<String, AddOn> addons = new HashMap<String,AddOn>();

    /**
     * JSONの設定
     * @param json 読み込むJSONデータ
     */
    public void set(JSONObject json) {
        try {
            addons.clear();
            JSONObject jsonAddons = json.getJSONObject("addons");
            Iterator<String> keyIter = jsonAddons.keys();
            while (keyIter.hasNext()) {
                String id = keyIter.next();
                JSONObject jsonAddon = jsonAddons.getJSONObject(id);
                AddOn addOn = new AddOn();
                // Stored before its updates are parsed, so an error inside the updates array
                // leaves this add-on with the entries read so far.
                addons.put(id, addOn);
                ArrayList<Update> updates = addOn.updates;
                JSONArray jsonUpdates = jsonAddon.getJSONArray("updates");
                for( int i = 0; i < jsonUpdates.length(); ++i ) {
                    JSONObject jsonUpdate = jsonUpdates.getJSONObject(i);
                    String version = jsonUpdate.optString("version");
                    final String updateLink = jsonUpdate.optString("update_link");
                    // optString gives "" for a missing key, so either value missing drops the
                    // update.
                    if( TextUtils.isEmpty(version) || TextUtils.isEmpty(updateLink) ) continue;
                    Update update = new Update(version, updateLink);
                    updates.add(update);
                }
            }
        } catch (Exception e) {
            CommonFunction.GenerateLog(e.getMessage());
        }
    }
}
