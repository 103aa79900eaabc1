package jp.calrarel.SSO;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import jp.calrarel.FAVO.Favorite;

/**
 * DBヘルパークラス
 */
public class MyDBHelper extends SQLiteOpenHelper {

    /**
     * Only the prefix of the file name: the constructor appends the contractor URL and the mail
     * address to it.
     */
    private static final String DB_NAME = "flashcard.db"; //データベース名
    private static final String TBL_NAME = "FAVO"; //テーブル名
    /**
     * Passed to the superclass, which decides from it whether onCreate or onUpgrade must run.
     */
    private static final int DB_VERSION = 1; //データベースバージョン

    //フィールド
    private static final String COLUMN_ID = "_id";
    /**
     * Column order in the queries below is _id, url, title, and selectAll reads the cursor by
     * those positions.
     */
    private static final String COLUMN_URL = "url";
    private static final String COLUMN_TITLE = "title";

    /**
     * コンストラクタ
     *
     * @param context 　コンテキスト
     */
    public MyDBHelper(Context context,String contractor_url,String user_mail_address) {
        // The two strings are concatenated straight onto the name, so "flashcard.db" with "x" and
        // "y" opens "flashcard.dbxy". Each pair gets its own file and its own favorites.
        super(context.getApplicationContext(), DB_NAME+contractor_url+user_mail_address, null, DB_VERSION);
    }

    /**
     * テーブル作成
     */
        @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created; the statement builds "CREATE TABLE IF
        // NOT EXISTS FAVO ( _id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , url TEXT , title TEXT
        // )".
        StringBuilder buf = new StringBuilder();
        buf.append("CREATE TABLE IF NOT EXISTS ");
        buf.append(TBL_NAME);
        buf.append(" ( ");
        buf.append(COLUMN_ID);
        buf.append(" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ");
        buf.append(COLUMN_URL);
        buf.append(" TEXT , ");
        buf.append(COLUMN_TITLE);
        buf.append(" TEXT )");
        db.execSQL(buf.toString());
    }

    /**
     * テーブル更新
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * アイテムを追加
     *
     * @param favorite　お気に入り
     */
    public void insert(Favorite favorite){

        // The id of the favorite is not written; SQLite assigns _id, so inserting the same
        // favorite twice gives two rows.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL,favorite.getUrl());
        values.put(COLUMN_TITLE,favorite.getTitle());
        db.insert(TBL_NAME,null,values);

    }

    /**
     * アイテムを更新
     * @param favorite
     */
    public void update(Favorite favorite){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_URL,favorite.getUrl());
        values.put(COLUMN_TITLE,favorite.getTitle());

        // The WHERE clause is built from the id, so id 5 gives "_id=5". Only that row changes, and
        // nothing changes if no row has that id.
        db.update(TBL_NAME,values,COLUMN_ID+"="+favorite.getId(),null);

    }

    /**
     * アイテムを削除
     * @param favorite
     */
    public void delete(Favorite favorite){
        SQLiteDatabase db = this.getWritableDatabase();
        // Same "_id=<id>" match as update; a favorite whose id was never loaded from the table
        // matches no row.
        db.delete(TBL_NAME,COLUMN_ID+"="+favorite.getId(),null);

    }

    public List<Favorite> selectAll(){
        SQLiteDatabase db = this.getWritableDatabase();
        if (db == null){
            return null;
        }
        String[] columns = {COLUMN_ID, COLUMN_URL, COLUMN_TITLE};
        // Null selection, grouping and order arguments return every row in the order SQLite yields
        // them.
        Cursor cursor = db.query(TBL_NAME,columns,null,null,null,null,null);

        int count = cursor.getCount();
        cursor.moveToFirst();

        List<Favorite> list = new ArrayList<>();
        // Loops exactly count times, so an empty table returns an empty list rather than null.
        // Indexes 0, 1 and 2 follow the columns array above.
        for (int i = 0;i < count; i++){
            Favorite favorite = new Favorite();
            favorite.setId(cursor.getInt(0));
            favorite.setUrl(cursor.getString(1));
            favorite.setTitle(cursor.getString(2));
            list.add(favorite);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    /**
     * Reads every row the same way selectAll does, closes the cursor, then deletes the rows one by
     * one by their _id. The table ends empty, but the database file and its autoincrement counter
     * stay.
     */
    public void deleteall(){
        SQLiteDatabase db = this.getWritableDatabase();

        String[] columns = {COLUMN_ID, COLUMN_URL, COLUMN_TITLE};
        Cursor cursor = db.query(TBL_NAME,columns,null,null,null,null,null);

        int count = cursor.getCount();
        cursor.moveToFirst();

        List<Favorite> list = new ArrayList<>();
        for (int i = 0;i < count; i++){
            Favorite favorite = new Favorite();
            favorite.setId(cursor.getInt(0));
            favorite.setUrl(cursor.getString(1));
            favorite.setTitle(cursor.getString(2));
            list.add(favorite);
            cursor.moveToNext();
        }
        cursor.close();
        for (int i = 0;i < list.size(); i++){
            db.delete(TBL_NAME, COLUMN_ID+"="+list.get(i).getId(), null);
        }
    }



}
