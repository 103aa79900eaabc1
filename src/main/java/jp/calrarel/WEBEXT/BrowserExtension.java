/*
 * Fixed, serializable pair holding a Chrome extension ID and the URL its updates come from.
 */
package jp.calrarel.WEBEXT;

import java.io.Serializable;

public class BrowserExtension implements Serializable {

    // chrome拡張機能ID
    final public String Id;

    // 拡張機能のアップデートURL
    final public String UpdateUrl;

    public BrowserExtension(String id, String updateUrl) {
        this.Id = id;
        this.UpdateUrl = updateUrl;
    }
}
