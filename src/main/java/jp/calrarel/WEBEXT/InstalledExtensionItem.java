/*
 * Serializable record of one installed extension, holding only its version string.
 */
package jp.calrarel.WEBEXT;

import java.io.Serializable;

public class InstalledExtensionItem implements Serializable {

    // バージョン
    public String version;

    public InstalledExtensionItem(){
    }
}
