/*
 * Static settings shared across screens, held for the life of the process and written and read
 * directly by callers with no locking or validation. Object fields start null and int fields start
 * 0 until something assigns them. The favorites screens read CLIPBOARD: any value other than
 * PreferenceConstants.AVAILABLE, null included, makes them set FLAG_SECURE.
 */
package jp.calrarel.CSI;

import java.util.ArrayList;

import jp.calrarel.API.DeputizeConfig;

//各画面で共有する設定値
public  class BundleContents {
    //URL拡張機能DB格納情報
    public static ArrayList<DeputizeConfig> DEPUTIZECONFIGARRAY;


    //ユーザーデータ
    public static String USERPOSITION;                         //ユーザーのIDに対する降順の位置を格納
    //ブックマーク関連
    public static String FORBIDDENBOOKMARK;                    //ブックマークＤＢへの許可／不許可
    public static ArrayList<String> SHAREDBMURL;            //ブックマークのURL
    public static ArrayList<String> SHAREDBMNAME;           //ブックマークの名前
    //URL設定項目
    public static String LINKCONTROL;                          //非許可URL
    public static ArrayList<String> URLPATTERNURL;//別リンクアプリ起動ＵＲＬ
    //情報漏えい
    public static String CLIPBOARD;                            //クリップボードの制御
    public static String ISBEHAVEASSB;                         //保存機能の制御
    public static String PRINT;                                //印刷の制御
    public static String DRIVEFORBIDDEN;                       //「ドライブに保存」機能の制御
    public static String HIDEADDRESSBAR;                       //アドレスバーとツールバーの表示／非表示
    //デバイス
    public static String SSODEVICE;
    /**
     * These int settings read 0 until assigned; nothing here checks their range.
     */
    public static int CONNECTNAME;
    public static int LOCKOUTSECOND;
    public static int SIGNOUTSECOND;
    public static String MAILADDRESS;
    public static String FILEPREVIEW;
    public static String ACCESSLOG;

    public static String DOMAIN;
    public static String UNIQUID;
    public static String USERAGENT;
    public static String RMAILADDRESS;
    public static ArrayList<String> NEWWINDOWURL;


}
