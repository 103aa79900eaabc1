/*
 * Application object holding state that all screens share for the life of the process: the user
 * agent, a pending-navigation string, login and lockout flags, SSO connection details and timeout
 * seconds. Screens reach it by casting getApplicationContext() or through getInstance(), which
 * returns null until onCreate runs. The state string starts empty; the favorites screens set it to
 * a chosen URL and treat any non-empty value as a signal to close.
 */
package jp.calrarel.FAVO;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import java.util.Calendar;

import jp.calrarel.WEBEXT.BrowserExtensionManager;

//各画面共有クラスオブジェクト
public class FavoriteLoadURL extends MultiDexApplication {
	/**
	 * Set in onCreate; the casts of getApplicationContext() to this type elsewhere only work when
	 * this class is the running Application.
	 */
	private static FavoriteLoadURL instance;
	//ユーザーエージェント格納用
	private String UserAgent = "";
	//文字列管理用の変数
	private String myState = ""; 
	//ログイン状態用
	private boolean myLogin = false; 
	private boolean LockCheack = false; 
	//ロック関連
	private Calendar nowcal; 
	private int sConnectName; 
	private String sMailAddress; 
	private String sDomain;
	/**
	 * Both timeout values read 0 until set and are stored as given, with no range check.
	 */
	private int SignoutSeconds;
	private int LockOutSecounds; 
	private boolean ForcedTermination = false; 
	//アプリケーション生成時
	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
	}
	//インスタンスの取得
	public static FavoriteLoadURL getInstance(){
		return instance;
	}
	//MultiDexの追加
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// MultiDex.install must run here, before any class from a secondary dex file is loaded.
		MultiDex.install(this);
	}	
	/////////Getter系/////////
	//ユーザーエージェント取得
	public String getUserAgent(){
		return this.UserAgent;
	}
	//stateの取得
	public String getState(){
		return myState;
	}
	//ログインしていたかチェックのゲッター
	public boolean getLogin(){
		return myLogin;
	}
	//時間管理用のゲッター
	public Calendar getCalendar(){
		// Returns null until setCalendar has been called.
		return nowcal;
	}
	//ＳＳＯ用接続名を取得
	public int getConnextName(){
		return sConnectName;
	}
	//メールアドレスの取得
	public String getsMailAddress(){
		return sMailAddress;
	}
	//ドメインの取得
	public String getsDomain(){
		return sDomain;
	}
	//自動切断時間の取得
	public int getSignoutSeconds(){
		return SignoutSeconds;
	}
	//ロックアウト時間を取得
	public int getLockOutSecounds(){
		return LockOutSecounds;
	}
	//サインアウトタイムアウトで切断しているかを取得
	public boolean getLockCheack(){
		return LockCheack;
	}
	//強制終了フラグの取得
	public boolean getForced(){
		return ForcedTermination;
	}
	/////////セッター系/////////
	//ユーザーエージェント格納
	public void setUserAgent(String ua){
		this.UserAgent = ua;
	}
	//stateの値をセットする
	public void setState(String state){
		// An empty string clears a pending pick; any other value makes the favorites screens
		// finish on resume.
		myState = state;
	}
	//ログイン状態のセッター
	public void setLogin(boolean login){
		this.myLogin = login;
	}
	//時間管理用のセッター
	public void setCalendar(Calendar nowcal){
		this.nowcal = nowcal;
	}
	//ＳＳＯ接続名をセット
	public void setsConnectName(int sConnectName){
		this.sConnectName = sConnectName;
	}
	//メールアドレスをセット
	public void setMailAddress(String sMailAddress){
		this.sMailAddress = sMailAddress;
	}
	//ドメインをセット
	public void setsDomain(String sDomain){
		this.sDomain = sDomain;
	}
	//自動切断秒数のセット
	public void setSignoutSeconds(int SignoutSeconds){
		this.SignoutSeconds = SignoutSeconds;
	}
	//ロックアウト時間をセット
	public void setLockOutSecounds(int LockOutSecounds){
		this.LockOutSecounds = LockOutSecounds;
	}
	//サインアウトタイムアウトで切断しているかをセット
	public void setLockCheack(boolean LockCheack){
		this.LockCheack = LockCheack;
	}
	//強制終了フラグのセット
	public void setForced(boolean ForcedTermination){
		this.ForcedTermination = ForcedTermination;
	}
	
	/**
	 * Never assigned in this class, so it stays null unless a caller sets it.
	 */
	public BrowserExtensionManager browserExtensionManager;	//ブラウザ拡張機能管理インスタンス
}
