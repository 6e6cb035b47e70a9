/*
 * Base for data-access classes that share the single ApplicationDatabase from DatabaseFactory. It
 * offers raw SQL execution, row updates, a cursor query helper and a reflection-built batch
 * REPLACE into the _IBM table. executeSql and rawQuery lock on the DatabaseManager class, so those
 * calls are serialized across all subclasses; update and executeInsertIDM take no lock.
 */
package com.draronex.appcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public abstract class DatabaseManager {
    
    private static final String TAG = "DatabaseManager";

	private ApplicationDatabase applicationDatabase;
	
	/**
	 * The context argument is ignored; the database always comes from the factory singleton.
	 */
	protected DatabaseManager(Context context){
        applicationDatabase=DatabaseFactory.getInstance();
	}
   
    protected boolean executeSql(String sql, Object[] params){
        synchronized (DatabaseManager.class) {
            return applicationDatabase.executeSql(sql, params);
        }
  }
    /**
     * Returns true only when at least one row changed; null values, zero matched rows or any
     * exception give false.
     */
    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs){
        if(null == values){
            return false;
        }
       try {
            SQLiteDatabase db = applicationDatabase.getReadableDatabase();
            if(!db.isOpen()){
                applicationDatabase.onOpen(db);
            }
            int rows = db.update(table, values, whereClause, whereArgs);
            if(rows > 0){
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * 执行插入IBM映射表
     * @param reportModel IBM映射实体列表
     * @return 返回最后插入的行id
     */
    protected long executeInsertIDM(List<IDMMappingModel> reportModel) {
        // Returns the rowid of the last executed insert, -1 if that last insert failed, or 0 for
        // an empty list or an exception.
        long id = 0;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("REPLACE INTO ");
            sb.append("_IBM");
            sb.append(" (");
            // Column names come from the reflected fields, and binding below walks the same array,
            // so columns and values stay aligned; e.g. idm, packid and time yield "REPLACE INTO
            // _IBM (idm,packid,time)  VALUES (?,?,?);".
            Field[] fields = IDMMappingModel.class.getDeclaredFields();
            int field_len = fields.length;
            for (Field it : fields) {
                sb.append(it.getName());
                sb.append(",");
            }
            // Drops the trailing comma left by the loop.
            sb.replace(sb.length() - 1, sb.length(), "");
            sb.append(") ");
            sb.append(" VALUES ");
            sb.append("(");
            for (int j = 0; j < field_len; j++) {
                sb.append("?,");
            }
            sb.replace(sb.length() - 1, sb.length(), "");
            sb.append(")");
            sb.append(";");
            String sql = sb.toString();
            Log.i(TAG, "insert sql : " + sql);
            SQLiteDatabase wdb = applicationDatabase.getWritableDatabase();
            wdb.beginTransaction();
            try (SQLiteStatement statement = wdb.compileStatement(sql)) {
                for (IDMMappingModel it : reportModel) {
                    for (int i = 0; i < fields.length; i++) {
                        // The cast requires every declared field to hold a String; a null field is
                        // bound as SQL NULL rather than passed to bindString.
                        String value = (String)fields[i].get(it);
                        if (value == null) {
                            statement.bindNull(i+1);
                        } else {
                            statement.bindString(i+1, value);
                        }
                    }
                    // A failed row is only logged; the loop continues and the transaction still
                    // commits the other rows.
                    if ((id = statement.executeInsert()) < 0){
                        Log.i(TAG, "insert fail ! ");
                    }
                }
                wdb.setTransactionSuccessful();
            } finally {
                wdb.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }
    
    /**
     * Returns null on any error, so callers must check for null and close the cursor they receive.
     */
    protected Cursor rawQuery(String sql, String[] params){
        synchronized (DatabaseManager.class) {
            try {
                SQLiteDatabase db = applicationDatabase.getReadableDatabase();
                if(!db.isOpen()){
                    applicationDatabase.onOpen(db);
                }
                return db.rawQuery(sql, params);
            } catch (SQLException e) {
                e.printStackTrace();
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    /**
     * Replaces every single quote with '^', e.g. "O'Neil" becomes "O^Neil"; null or empty input is
     * returned as is.
     */
    public static String replaceSpecificCharacters(String data) {
        if (TextUtils.isEmpty(data)){
        	return data;
        }
        if (data.indexOf('\'') > -1) {
            data = data.replace('\'', '^');
        }
        return data;
    }
}
