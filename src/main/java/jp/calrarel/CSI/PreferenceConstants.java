/*
 * String tokens compared with shared setting values: the favorites screens test
 * BundleContents.CLIPBOARD against AVAILABLE, and the folder screen matches its FORBIDDEN extra
 * against this same text.
 */
package jp.calrarel.CSI;

//画面遷移用設定ファイル
//呼び出し方 PreferenceConstants.(定義してある値）
public class PreferenceConstants {
    public final static String USE = "USE";
    public final static String ENTRY = "ENTRY";
    public final static String AUTOLOGOUT = "AUTOLOGOUT";
    public final static String APPROVAL = "APPROVAL";
    public final static String ACCEPT = "ACCEPT";
    public final static String DENY = "DENY";
	public final static String AVAILABLE = "AVAILABLE";		//有効化
	public final static String FORBIDDEN = "FORBIDDEN";		//無効化
	public final static String HIDE = "HIDE";				//自動非表示
	public final static String LOCKOUT = "LOCKOUT";			//ロックアウト

	
}
