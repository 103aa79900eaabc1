/*
 * Stores UserInformation records as rows of the INFO table in a SQLite database managed through
 * SQLiteOpenHelper. onCreate builds the whole version-9 schema for a new file, while onUpgrade
 * adds the columns an older file lacks, one step per version. insert, update and delete each map
 * one object to a row keyed by _id, and selectAll turns every row back into objects bound to the
 * caller's Context. insert takes two writes: it adds the row, then updatenumber rewrites it so
 * that its number equals its new _id.
 */
package jp.calrarel.SSO.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class Userdb extends SQLiteOpenHelper{
	// データベース名
	private static final String DB_NAME = "UserInformation.db";
	// データベースのバージョン
	private static final int DB_VERSION = 9;
	// テーブル名
	private static final String TBL_NAME = "INFO";
	// 列名
	private static final String COLUMN_ID = "_id";
	/**
	 * Each column name must appear in onCreate, in an onUpgrade step, in the ContentValues of
	 * insert, updatenumber and update, and in the selectAll projection to be read back.
	 */
	private static final String COLUMN_ADDRESS = "address";
	private static final String COLUMN_EMPLOYEEID = "employeeid";
	private static final String COLUMN_ACCESSKEYID = "accesskeyid";
	private static final String COLUMN_ACCESSKEY = "accesskey";
	private static final String COLUMN_DOMAIN = "domain";
	private static final String COLUMN_PASSWORD = "password";
	private static final String COLUMN_DEVICEID = "deviceid";
	private static final String COLUMN_CONNECT = "connect";
	private static final String COLUMN_PASSCHEACK = "passcheack";
	private static final String COLUMN_CHEACK = "cheack";
	private static final String COLUMN_NUMBER = "number";
	private static final String COLUMN_AUTOLOGUN = "autologin";
	private static final String COLUMN_STATUS = "status";
	private static final String COLUMN_ENCRY = "encryption";
	private static final String COLUMN_COMMENT = "comment";
	private static final String COLUMN_APPLYKEY = "applykey";
    /**
     * client was added at version 8, and the four clientcert columns below were added at version
     * 9.
     */
    private static final String COLUMN_CLIENT = "client";
    private static final String COLUMN_CLIENTCERT_UNIQUE_ID = "clientcert_unique_id";
    private static final String COLUMN_CLIENTCERT_APPLY_KEY = "clientcert_apply_key";
    private static final String COLUMN_CLIENTCERT_APPROVAL_STATUS = "clientcert_approval_status";
    private static final String COLUMN_CLIENTCERT_APPROVAL_COMMENT = "clientcert_approval_comment";


	/**
	 * Hands SQLiteOpenHelper the application context rather than the caller's. With DB_VERSION 9,
	 * the framework calls onCreate for a new file and onUpgrade for an older one.
	 */
	public Userdb(Context context) {
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * テーブルを作成する
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates every column up to version 9 in one statement, so the onUpgrade steps never run
		// for a new file. The column order here differs from selectAll's projection, which does no
		// harm because selectAll reads by projection index.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(TBL_NAME).append(" ( ");
		sb.append(COLUMN_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");
		sb.append(" , ").append(COLUMN_ADDRESS).append(" TEXT");
		sb.append(" ,").append(COLUMN_EMPLOYEEID).append(" TEXT");
		sb.append(" ,").append(COLUMN_DOMAIN).append(" TEXT");
		sb.append(" ,").append(COLUMN_PASSWORD).append(" TEXT");
		sb.append(" ,").append(COLUMN_ACCESSKEY).append(" TEXT");
		sb.append(" ,").append(COLUMN_ACCESSKEYID).append(" TEXT");
		sb.append(" ,").append(COLUMN_DEVICEID).append(" TEXT");
		sb.append(" ,").append(COLUMN_CONNECT).append(" int");
		sb.append(" ,").append(COLUMN_PASSCHEACK).append(" int");
		sb.append(" ,").append(COLUMN_CHEACK).append(" int");
		sb.append(" ,").append(COLUMN_NUMBER).append(" int");
		sb.append(" ,").append(COLUMN_AUTOLOGUN).append(" int");
		sb.append(" ,").append(COLUMN_STATUS).append(" int");
		sb.append(" ,").append(COLUMN_ENCRY).append(" int");
		sb.append(" ,").append(COLUMN_COMMENT).append(" TEXT");
		sb.append(" ,").append(COLUMN_APPLYKEY).append(" TEXT");
        sb.append(" ,").append(COLUMN_CLIENT).append(" int");
		sb.append(", ").append(COLUMN_CLIENTCERT_UNIQUE_ID).append(" TEXT");
		sb.append(" ,").append(COLUMN_CLIENTCERT_APPLY_KEY).append(" TEXT");
		sb.append(" ,").append(COLUMN_CLIENTCERT_APPROVAL_STATUS).append(" TEXT");
		sb.append(" ,").append(COLUMN_CLIENTCERT_APPROVAL_COMMENT).append(" TEXT");
		sb.append(");");
		db.execSQL(sb.toString());
	}

	/**
	 * テーブルを更新する
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are separate ifs, so a file several versions behind runs every later step in
		// order. For example, from version 6 the steps for 7, 8 and 9 add applykey, client and the
		// four clientcert columns, six ALTERs in all.
		if(oldVersion < 4){
			// status列の有無を確認し、無ければ追加する
			try {
				// Probes for the status column: the query throws if a listed column is missing,
				// and the catch then adds status. The cursor is closed at once because only
				// success or failure matters.
				db.query(TBL_NAME,new String[] {
						COLUMN_ADDRESS,
						COLUMN_EMPLOYEEID,
						COLUMN_DOMAIN,
						COLUMN_PASSWORD,
						COLUMN_ACCESSKEY,
						COLUMN_ACCESSKEYID,
						COLUMN_DEVICEID,
						COLUMN_CONNECT,
						COLUMN_PASSCHEACK,
						COLUMN_CHEACK,
						COLUMN_NUMBER,
						COLUMN_AUTOLOGUN,
						COLUMN_STATUS,
				}, null, null, null, null, null).close();
			} catch (Exception e) {
				StringBuilder sb = new StringBuilder();
				sb.append("ALTER TABLE ");
				sb.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_STATUS).append(" int ");
				db.execSQL(sb.toString());
			}
		}
		// From here on, each step adds its column without checking first. SQLite rejects ADD
		// COLUMN for an existing name, so these steps depend on oldVersion being accurate. Rows
		// that existed before a step hold NULL in its new column.
		if(oldVersion < 5){
			StringBuilder sb5 = new StringBuilder();
			sb5.append("ALTER TABLE ");
			sb5.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_ENCRY).append(" int ");
			db.execSQL(sb5.toString());
		}
		if(oldVersion < 6){
			StringBuilder sb6 = new StringBuilder();
			sb6.append("ALTER TABLE ");
			sb6.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_COMMENT).append(" TEXT ");
			db.execSQL(sb6.toString());
		}
        if(oldVersion < 7){
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_APPLYKEY).append(" TEXT ");
            db.execSQL(sb.toString());
        }
        if(oldVersion < 8){
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER TABLE ");
            sb.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_CLIENT).append(" int ");
            db.execSQL(sb.toString());
        }
		// Four separate ALTERs are needed because SQLite's ALTER TABLE adds only one column per
		// statement.
		if(oldVersion < 9){
			StringBuilder sb1 = new StringBuilder();
			sb1.append("ALTER TABLE ");
			sb1.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_CLIENTCERT_UNIQUE_ID).append(" TEXT ");
			db.execSQL(sb1.toString());

			StringBuilder sb2 = new StringBuilder();
			sb2.append("ALTER TABLE ");
			sb2.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_CLIENTCERT_APPLY_KEY).append(" TEXT ");
			db.execSQL(sb2.toString());

			StringBuilder sb3 = new StringBuilder();
			sb3.append("ALTER TABLE ");
			sb3.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_CLIENTCERT_APPROVAL_STATUS).append(" TEXT ");
			db.execSQL(sb3.toString());

			StringBuilder sb4 = new StringBuilder();
			sb4.append("ALTER TABLE ");
			sb4.append(TBL_NAME).append(" ADD COLUMN ").append(COLUMN_CLIENTCERT_APPROVAL_COMMENT).append(" TEXT ");
			db.execSQL(sb4.toString());
		}
	}

	/**
	 * アカウント情報を挿入する
	 */
	public void insert(UserInformation nUserInformation) {
		// 書き込み可能なデータベースを取得する
		SQLiteDatabase db = getWritableDatabase();

		// Fills every column except _id, which AUTOINCREMENT assigns. CheckChange picks the cheack
		// value: after selectAll, Cheack and CheackDefault both hold the stored value, say 1.
		// Calling setCheack(0) alone still saves 1; the 0 is saved only after
		// setCheackChange(true). updatenumber replaces the number written here right afterwards.
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_ADDRESS, nUserInformation.getAddress());
		cv.put(COLUMN_EMPLOYEEID, nUserInformation.getEmployeeid());
		cv.put(COLUMN_DOMAIN,nUserInformation.getDomain());
		cv.put(COLUMN_PASSWORD,nUserInformation.getPassword());
		cv.put(COLUMN_ACCESSKEYID,nUserInformation.getAccessKeyId());
		cv.put(COLUMN_ACCESSKEY,nUserInformation.getAccessKey());
		cv.put(COLUMN_DEVICEID,nUserInformation.getsDeviceId());
		cv.put(COLUMN_CONNECT,nUserInformation.getConnect());
		cv.put(COLUMN_PASSCHEACK,nUserInformation.getPasscheack());
		if(nUserInformation.getCheckChange()){
			cv.put(COLUMN_CHEACK,nUserInformation.getCheack());
		}else{
			cv.put(COLUMN_CHEACK,nUserInformation.getCheackDefault());
		}
		cv.put(COLUMN_NUMBER,nUserInformation.getNumber());
		cv.put(COLUMN_AUTOLOGUN,nUserInformation.getAutoLogin());
		cv.put(COLUMN_STATUS,nUserInformation.getApprovalStatus());
		cv.put(COLUMN_ENCRY,nUserInformation.getEncryption());
		
		cv.put(COLUMN_COMMENT,nUserInformation.getApprovalComment());
		cv.put(COLUMN_APPLYKEY,nUserInformation.getApplyKey());
		
        cv.put(COLUMN_CLIENT,nUserInformation.getClientCheack());
        cv.put(COLUMN_CLIENTCERT_UNIQUE_ID,nUserInformation.getClientCertUniqueID());
        cv.put(COLUMN_CLIENTCERT_APPLY_KEY,nUserInformation.getClientCertApplyKey());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_STATUS,nUserInformation.getClientCertApprovalStatus());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT,nUserInformation.getClientCertApprovalComment());
		// db.insert returns the new rowid, or -1 on failure; the value is cast to int.
		// updatenumber then rewrites the row with number set to that id, and after a failure its
		// WHERE _id=-1 matches nothing.
		int InsertID = (int) db.insert(TBL_NAME, null, cv);
		updatenumber(nUserInformation,InsertID);

	}
	/**
	 * アカウント選択の順番変更
	 */

	private void updatenumber(UserInformation nUserInformation,int sID) {
		// 書き込み可能なデータベースを取得する
		SQLiteDatabase db = getWritableDatabase();

		// Uses the same mapping as update, except that number is sID and the row is chosen by sID
		// rather than getId(). insert is its only caller, so each new account gets number equal to
		// its _id and sorts after earlier ones by number.
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_ADDRESS, nUserInformation.getAddress());
		cv.put(COLUMN_EMPLOYEEID, nUserInformation.getEmployeeid());
		cv.put(COLUMN_DOMAIN,nUserInformation.getDomain());
		cv.put(COLUMN_PASSWORD,nUserInformation.getPassword());
		cv.put(COLUMN_ACCESSKEYID,nUserInformation.getAccessKeyId());
		cv.put(COLUMN_ACCESSKEY,nUserInformation.getAccessKey());
		cv.put(COLUMN_DEVICEID,nUserInformation.getsDeviceId());
		cv.put(COLUMN_CONNECT,nUserInformation.getConnect());
		cv.put(COLUMN_PASSCHEACK,nUserInformation.getPasscheack());
		if(nUserInformation.getCheckChange()){
			cv.put(COLUMN_CHEACK,nUserInformation.getCheack());
		}else{
			cv.put(COLUMN_CHEACK,nUserInformation.getCheackDefault());
		}
		cv.put(COLUMN_NUMBER,sID);
		cv.put(COLUMN_AUTOLOGUN,nUserInformation.getAutoLogin());
		cv.put(COLUMN_STATUS,nUserInformation.getApprovalStatus());
		cv.put(COLUMN_ENCRY,nUserInformation.getEncryption());
		
		cv.put(COLUMN_COMMENT,nUserInformation.getApprovalComment());
		cv.put(COLUMN_APPLYKEY,nUserInformation.getApplyKey());
        cv.put(COLUMN_CLIENT,nUserInformation.getClientCheack());
        cv.put(COLUMN_CLIENTCERT_UNIQUE_ID,nUserInformation.getClientCertUniqueID());
        cv.put(COLUMN_CLIENTCERT_APPLY_KEY,nUserInformation.getClientCertApplyKey());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_STATUS,nUserInformation.getClientCertApprovalStatus());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT,nUserInformation.getClientCertApprovalComment());
		String whereClause = COLUMN_ID + "=" + sID;
		db.update(TBL_NAME, cv, whereClause, null);
	}

	/**
	 * アカウント情報を更新する
	 */

	public void update(UserInformation nUserInformation) {
		// 書き込み可能なデータベースを取得する
		SQLiteDatabase db = getWritableDatabase();

		// Rewrites every column of the row whose _id equals getId(), with the same cheack rule as
		// insert. Number comes from the object, so an order set through setNumber is saved here.
		// The count returned by db.update is ignored, so when no row matches, nothing changes and
		// nothing is reported.
		ContentValues cv = new ContentValues();

		cv.put(COLUMN_ADDRESS, nUserInformation.getAddress());
		cv.put(COLUMN_EMPLOYEEID, nUserInformation.getEmployeeid());
		cv.put(COLUMN_DOMAIN,nUserInformation.getDomain());
		cv.put(COLUMN_PASSWORD,nUserInformation.getPassword());
		cv.put(COLUMN_ACCESSKEYID,nUserInformation.getAccessKeyId());
		cv.put(COLUMN_ACCESSKEY,nUserInformation.getAccessKey());
		cv.put(COLUMN_DEVICEID,nUserInformation.getsDeviceId());
		cv.put(COLUMN_CONNECT,nUserInformation.getConnect());
		cv.put(COLUMN_PASSCHEACK,nUserInformation.getPasscheack());
		if(nUserInformation.getCheckChange()){
			cv.put(COLUMN_CHEACK,nUserInformation.getCheack());
		}else{
			cv.put(COLUMN_CHEACK,nUserInformation.getCheackDefault());
		}
		cv.put(COLUMN_NUMBER,nUserInformation.getNumber());
		cv.put(COLUMN_AUTOLOGUN,nUserInformation.getAutoLogin());
		cv.put(COLUMN_STATUS,nUserInformation.getApprovalStatus());
		cv.put(COLUMN_ENCRY,nUserInformation.getEncryption());

		cv.put(COLUMN_COMMENT,nUserInformation.getApprovalComment());
		cv.put(COLUMN_APPLYKEY,nUserInformation.getApplyKey());
        cv.put(COLUMN_CLIENT,nUserInformation.getClientCheack());
        cv.put(COLUMN_CLIENTCERT_UNIQUE_ID,nUserInformation.getClientCertUniqueID());
        cv.put(COLUMN_CLIENTCERT_APPLY_KEY,nUserInformation.getClientCertApplyKey());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_STATUS,nUserInformation.getClientCertApprovalStatus());
        cv.put(COLUMN_CLIENTCERT_APPROVAL_COMMENT,nUserInformation.getClientCertApprovalComment());
		String whereClause = COLUMN_ID + "=" + nUserInformation.getId();
		db.update(TBL_NAME, cv, whereClause, null);
	}

	/**
	 * アカウント情報を削除する
	 */
	public void delete(UserInformation nUserInformation) {
		// Only the id is read from the argument. No other row's number is changed.
		SQLiteDatabase db = getWritableDatabase();

		String whereClause = COLUMN_ID + "=" + nUserInformation.getId();
		db.delete(TBL_NAME, whereClause, null);
	}

	/**
	 * 全てのアカウント情報を取得する
	 * 
	 * @param context
	 */
	public List<UserInformation> selectAll(Context context) {
		// getWritableDatabase also creates or upgrades the file when needed. If it returns null,
		// the caller gets null instead of a list.
		SQLiteDatabase db = getWritableDatabase();

		if (db == null) {
			return null;
		}

		// Each getter index below is a position in this projection, from 0 (address) to 20
		// (clientcert_approval_comment). No ORDER BY is given, so rows come back in SQLite's
		// order, not sorted by number.
		Cursor c = db.query(TBL_NAME,new String[] {
				COLUMN_ADDRESS,
				COLUMN_EMPLOYEEID,
				COLUMN_DOMAIN,
				COLUMN_PASSWORD,
				COLUMN_ACCESSKEY,
				COLUMN_ACCESSKEYID,
				COLUMN_DEVICEID,
				COLUMN_CONNECT,
				COLUMN_PASSCHEACK,
				COLUMN_CHEACK,
				COLUMN_NUMBER,
				COLUMN_AUTOLOGUN,
				COLUMN_STATUS,
				COLUMN_ENCRY,
				COLUMN_COMMENT,
				COLUMN_APPLYKEY,
                COLUMN_CLIENT,
				COLUMN_CLIENTCERT_UNIQUE_ID,
				COLUMN_CLIENTCERT_APPLY_KEY,
				COLUMN_CLIENTCERT_APPROVAL_STATUS,
				COLUMN_CLIENTCERT_APPROVAL_COMMENT,
		}, null, null, null, null, null);

		// For an empty table, count is 0 and moveToFirst returns false, so the loop never runs and
		// an empty list is returned rather than null.
		int count = c.getCount();

		c.moveToFirst();

		List<UserInformation> userlist = new ArrayList<UserInformation>();

		for (int i = 0; i < count; i++) {
			// Each object gets the caller's context, which getEncryptionPassword uses to decrypt.
			UserInformation client = new UserInformation(context);

			client.setAddress(c.getString(0));
			client.setEmployeeid(c.getString(1));
			client.setDomain(c.getString(2));
			client.setPassword(c.getString(3));
			// accesskey comes before accesskeyid in the projection, so index 4 goes to
			// setAccessKey and index 5 to setAccessKeyId.
			client.setAccessKey(c.getString(4));
			client.setAccessKeyId(c.getString(5));
			client.setsDeviceId(c.getString(6));
			client.setConnect(c.getInt(7));
			client.setPasscheack(c.getInt(8));
			// Index 9 feeds both Cheack and CheackDefault, and CheackChange stays false, so saving
			// an object unchanged writes back the loaded check value.
			client.setCheack(c.getInt(9));
			client.setCheackDefault(c.getInt(9));
			client.setNumber(c.getInt(10));
			client.setAutoLogin(c.getInt(11));
			client.setApprovalStatus(c.getInt(12));
			client.setsEncryption(c.getInt(13));
			// Rows written before an upgrade hold NULL in the added columns, and getString returns
			// null for them. Of these, only getApplyKey turns null into "".
			client.setApprovalComment(c.getString(14));
			client.setApplyKey(c.getString(15));
            client.setClientCheack(c.getInt(16));
			client.setClientCertUniqueID(c.getString(17));
			client.setClientCertApplyKey(c.getString(18));
			client.setClientCertApprovalStatus(c.getString(19));
			client.setClientCertApprovalComment(c.getString(20));
			userlist.add(client);
			c.moveToNext();
		}
		// Closed after every row has been copied into an object.
		c.close();
		return userlist;
	}
}
