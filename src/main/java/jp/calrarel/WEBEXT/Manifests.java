package jp.calrarel.WEBEXT;

import java.io.Serializable;
import java.util.HashMap;

/**
 * IDごとのManifestを集めたクラス
 */
public class Manifests extends HashMap<String, Manifest> implements Serializable {

    /**
     * Manifest をセットします。
     *
     * @param id ID
     * @param mf セットするManifest
     */
    public void setManifest(String id, Manifest mf) {
        this.put(id, mf);
    }
}
