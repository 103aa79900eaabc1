/*
 * Mutable holder with public filePath and fileName strings.
 */
package jp.calrarel.WEB;

public class OpendZipEntry {

    public String filePath;
    public String fileName;

}
