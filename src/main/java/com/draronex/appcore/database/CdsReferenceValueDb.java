/*
 * Keeps reference values keyed by a (path, item) pair in one SQLite table of the database file
 * "cdsref.db". It supports batch upsert, batch delete, single lookup, a per-path item-to-value map
 * and a per-path row count. The constructor opens a writable connection and creates the table if
 * it is absent, because the inner helper's onCreate and onUpgrade do nothing. Every query method
 * first calls getWritableDatabase, which reopens the shared connection if close() was called, so
 * the object stays usable after close(). Exceptions inside operations are printed and not
 * rethrown.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.HashMap;

public class CdsReferenceValueDb {
    private static final String TABLE_NAME= "cds_tab_reference";
    private DatabaseHelper mDatabaseHelper;
    /**
     * Shared connection used by every method; set at construction and replaced only when found
     * null or closed.
     */
    private SQLiteDatabase db=null;

    public CdsReferenceValueDb(Context context){
        mDatabaseHelper=new DatabaseHelper(context);
        initDb();
    }

    private void initDb(){
       if (null!=mDatabaseHelper){
           db=mDatabaseHelper.getWritableDatabase();
           // The table has to be created here, since the helper's onCreate never builds any
           // schema.
           createCdsReferenceTable(db);
       }
    }

    private void createCdsReferenceTable(SQLiteDatabase db) {
        try{
            StringBuilder sb=new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(TABLE_NAME);
            // The composite primary key makes (cds_path, cds_item) unique, which is what lets
            // REPLACE INTO overwrite an existing pair instead of adding a second row.
            sb.append("(cds_path VARCHAR NOT NULL,cds_item VARCHAR NOT NULL,cds_ref_value VARCHAR,CONSTRAINT PK_path_item PRIMARY KEY(cds_path,cds_item));");
            db.execSQL(sb.toString());
        }catch (SQLException except) {
            except.printStackTrace();
        }
    }

    /**
     * Returns false only for null or empty input; otherwise returns true even if the batch failed
     * and was rolled back.
     */
    public boolean insertOrUpdate(ReferenceDataBean[] data){
        if (null==data||data.length<=0||null==mDatabaseHelper){
            return false;
        }
        SQLiteDatabase sqLitedb=getWritableDatabase();
        try{
            String sql="REPLACE INTO cds_tab_reference(cds_path,cds_item,cds_ref_value) VALUES(?,?,?);";
            sqLitedb.beginTransaction();
            SQLiteStatement stmt=null;
            try{
                // One compiled statement is reused for the whole batch by rebinding its three
                // parameters per bean. A null path, item or value makes bindString throw, so
                // setTransactionSuccessful is skipped and the whole batch is rolled back.
                stmt=sqLitedb.compileStatement(sql);
                for(ReferenceDataBean it:data){
                    stmt.bindString(1,it.getPath());
                    stmt.bindString(2,it.getItem());
                    stmt.bindString(3,it.getRefValue());
                    stmt.executeInsert();
                }
                sqLitedb.setTransactionSuccessful();
            }finally{
                if (null!=stmt){
                    stmt.close();
                }
                // endTransaction commits only when setTransactionSuccessful was reached; otherwise
                // every row of this call is rolled back.
                sqLitedb.endTransaction();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Same transaction pattern as insertOrUpdate; a pair with no matching row deletes nothing and
     * does not stop the batch.
     */
    public boolean delete(ReferenceDataBean[] data){
        if (null==data||data.length<=0||null==mDatabaseHelper){
            return false;
        }
        SQLiteDatabase sqLitedb=getWritableDatabase();
        try{
            String sql="DELETE FROM cds_tab_reference WHERE cds_path=? AND cds_item=?;";
            sqLitedb.beginTransaction();
            SQLiteStatement stmt=null;
            try{
                stmt=sqLitedb.compileStatement(sql);
                for(ReferenceDataBean it:data){
                    stmt.bindString(1,it.getPath());
                    stmt.bindString(2,it.getItem());
                    stmt.executeUpdateDelete();
                }
                sqLitedb.setTransactionSuccessful();
            }finally{
                if (null!=stmt){
                    stmt.close();
                }
                sqLitedb.endTransaction();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Fills the bean's refValue in place from the first matching row and leaves it unchanged when
     * no row matches; returns true for any non-null bean.
     */
    public boolean select(ReferenceDataBean data){
        if (null==data||null==mDatabaseHelper){
            return false;
        }
        SQLiteDatabase sqLitedb=getWritableDatabase();
        try{
            String sql="SELECT cds_ref_value FROM cds_tab_reference WHERE cds_path=? AND cds_item=? limit 1;";
            String[] params=new String[]{data.getPath(),data.getItem()};
            Cursor cursor=sqLitedb.rawQuery(sql,params);
            if (cursor.moveToNext()){
                data.setRefValue(cursor.getString(0));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }


    /**
     * Closing is not final: the next operation reopens the connection through getWritableDatabase.
     */
    public void close(){
        if (null!=db&&db.isOpen()){
            db.close();
        }
    }

    /**
     * Lazily reopens the connection, so callers never see a closed database after close().
     */
    private SQLiteDatabase getWritableDatabase(){
        if (null==db||!db.isOpen()){
            db=mDatabaseHelper.getWritableDatabase();
        }
        return db;
    }

    /**
     * Builds an item-to-value map for one path, e.g. rows (p, a, 1) and (p, b, 2) give {a=1, b=2};
     * a null or empty path or a query error gives an empty map.
     */
    public HashMap<String,String> select(String strCdsPath){
        HashMap<String,String> map=new HashMap<>();
        if (TextUtils.isEmpty(strCdsPath)){
            return map;
        }
        SQLiteDatabase writableDB=getWritableDatabase();
        try{
            String strSql="SELECT cds_item,cds_ref_value FROM cds_tab_reference WHERE cds_path=?;";
            Cursor cursor = writableDB.rawQuery(strSql,new String[]{strCdsPath});
            while (cursor.moveToNext()){
                map.put(cursor.getString(0),cursor.getString(1));
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Returns the number of rows for the path, or 0 when there are none or the query throws, as it
     * does for a null argument.
     */
    public int selectCount(String str){
        int nCnt=0;
        SQLiteDatabase writableDB=getWritableDatabase();
        try{
            String strSql="SELECT COUNT(1) FROM cds_tab_reference WHERE cds_path=?";
            Cursor cursor=writableDB.rawQuery(strSql,new String[]{str});
            if (cursor.moveToNext()){
                nCnt=cursor.getInt(0);
            }
            cursor.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return nCnt;
    }

    /**
     * Version 1 with empty callbacks: the schema is owned by createCdsReferenceTable, and a
     * version change would migrate nothing.
     */
    private class DatabaseHelper extends SQLiteOpenHelper{
        public static final String DATABASE_NAME = "cdsref.db";
        public static final int DATABASE_VERSION = 1;
        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {}

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }

    /**
     * One table row: path and item form the key, and refValue carries the stored value or receives
     * it from select.
     */
    public static class ReferenceDataBean{
        private String path;
        private String item;
        private String refVaule;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }

        public String getRefValue() {
            return refVaule;
        }

        public void setRefValue(String refVaule) {
            this.refVaule = refVaule;
        }
    }
}
