/*
 * SQLite store for one proxy user and password in table INFO of ProxyInformation.db.
 * insertorUpdate picks insert or update through getID, while update and delete affect every row
 * because they pass no where clause. selectAll reads the first row into a ProxyInformation. Each
 * method fetches the writable database from the helper, and none of them closes it.
 */
package jp.calrarel.API;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Proxydb extends SQLiteOpenHelper {

	/** DB名 */
	private static final String DB_NAME = "ProxyInformation.db";

	/** DBバージョン */
	private static final int DB_VERSION = 1;

	/** テーブル名 */
	private static final String TBL_NAME = "INFO";

	/* カラム名一覧 */
	/** INSERTORUPDATE */
	private static final String COLUMN_INSERT_OR_UPDATE = "insertorupdate";
	/** USER */
	private static final String COLUMN_USER = "user";
	/** PASSWORD */
	private static final String COLUMN_PASSWORD = "password";

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	public Proxydb(final Context context) {
		// Passing the application context keeps the helper from holding on to an Activity.
		super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
	}

	/**
	 * アプリケーション(V1)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE IF NOT EXISTS " + TBL_NAME + " ( ");
		sb.append(" _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ");
		sb.append(" , user TEXT ");
		sb.append(" ," + COLUMN_PASSWORD + " TEXT ");
		// insertorUpdate always writes 100 into this column, and getID reads it back as its row
		// marker.
		sb.append(" ," + COLUMN_INSERT_OR_UPDATE + " int ");
		sb.append(" );");
		db.execSQL(sb.toString());
	}

	/**
	 * このアプリでは更新を行わない。
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insertorUpdate(ProxyInformation info) {

		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(COLUMN_USER, info.getUser());
		values.put(COLUMN_PASSWORD, info.getPass());
		values.put(COLUMN_INSERT_OR_UPDATE, 100);

		// getID returns -1 on an empty table, because getInt on a cursor with no first row throws
		// and the exception is caught. Otherwise it returns the stored 100, so the first save
		// inserts and later saves overwrite every row.
		int id = getID();
		if (id == -1) {
			db.insert(TBL_NAME, null, values);
		} else {
			update(values);
		}

	}

	public void update(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause updates all rows, which keeps the single stored row in step.
		db.update(TBL_NAME, values, null, null);
	}

	private int getID() {

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = null;

		try {

			String[] columns = { COLUMN_USER, COLUMN_PASSWORD, COLUMN_INSERT_OR_UPDATE };
			cursor = db.query(TBL_NAME, columns, null, null, null, null, null);
			cursor.moveToFirst();
			// Index 2 is the insertorupdate column in the projection order above.
			return cursor.getInt(2);
		} catch (Exception e) {
			return -1;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * The info argument is not read; every row is deleted.
	 */
	public void delete(ProxyInformation info) {

		SQLiteDatabase db = getWritableDatabase();
		// whereClause → 未指定(null)で全レコード対象
		db.delete(TBL_NAME, null, null);

	}

	public ProxyInformation selectAll() {

		// レコードの全カラム取得
		SQLiteDatabase db = getWritableDatabase();
		if (db == null) {
			return null;
		}

		String[] columns = new String[] { COLUMN_USER, COLUMN_PASSWORD, COLUMN_INSERT_OR_UPDATE };
		String selection = null;
		String[] selectionArgs = null;
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = db.query(TBL_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);
		cursor.moveToFirst();
		ProxyInformation info = new ProxyInformation();

		// On an empty table the returned object keeps its defaults, so callers get a
		// ProxyInformation rather than null. With several rows, only the first is read.
		if (cursor.getCount() > 0) {
			info.setUser(cursor.getString(0));
			info.setPass(cursor.getString(1));
		}

		cursor.moveToNext();
		cursor.close();
		return info;
	}

}
