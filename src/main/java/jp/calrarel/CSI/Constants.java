package jp.calrarel.CSI;

//内部言語用の設定
public class Constants {
	//内部画面遷移用
	public static final String TEL = "tel:";						//電話の場合の定義
	/**
	 * Three slashes: the scheme, an empty host, then the start of an absolute path.
	 */
	public static final String FILE = "file:///";					//ファイルの場合の定義

	//URLパターン変更
	public static final String HTTP = "http://";					//http://の場合の定義
	public static final String HTTPS = "https://";					//https://の場合の定義
	public static final String INTENT = "intent://";				//intent://の場合の定義
	public static final String MARKET = "market://";				//market://の場合の定義
	//ＳＳＯ用関連
	public static final String PLEASE_WAIT = "Please wait....";			//SSO
	/**
	 * Ends with a space, so another token can be joined after it without adding a separator.
	 */
	public static final String Chrome = "Chrome/50.0.2661.89 ";			//UA
	//	--- Google広告連携
	public static final String GOOGLE_ADS = "googleads";
	//	--- Google広告連携終わり
	//パース関連
	public static final String DOMAINCK = "@DOMAIN@";				//SSO
	public static final String SBROWSER = "/CalrarelSecurityBrowser";

}
