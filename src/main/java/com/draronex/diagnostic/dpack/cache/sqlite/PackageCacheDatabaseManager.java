/*
 * Wraps the package cache database helper with two raw-SQL entry points: one runs a statement and
 * reports success as a boolean, the other returns a cursor for a query. A static helper swaps
 * single quotes out of text meant to be placed inside SQL.
 */
package com.draronex.diagnostic.dpack.cache.sqlite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class PackageCacheDatabaseManager {
    private PackageCacheDatabase applicationDatabase;

    protected PackageCacheDatabaseManager(Context context) {
        applicationDatabase = new PackageCacheDatabase(context);
    }

    protected PackageCacheDatabase getApplicationDatabase() {
        return applicationDatabase;
    }

    /**
     * Replaces every single quote with a caret, so O'Neil becomes O^Neil; null or empty input
     * comes back unchanged.
     */
    public static String replaceSpecificCharacters(String sql) {
        if (TextUtils.isEmpty(sql)) {
            return sql;
        }
        if (sql.indexOf('\'') > -1) {
            sql = sql.replace('\'', '^');
        }
        return sql;
    }

    protected boolean executeSql(String sql, Object[] bindArgs) {
        SQLiteDatabase db = null;
        boolean result = true;
        try {
            db = applicationDatabase.getReadableDatabase();
            if (bindArgs == null) {
                db.execSQL(sql);
            } else {
                db.execSQL(sql, bindArgs);
            }
        } catch (SQLException e) {
            result = false;
            e.printStackTrace();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    protected Cursor query(String sql, String[] selectionArgs) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = applicationDatabase.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (SQLException e) {
        } catch (Exception e) {
        } finally {
            // The database stays open when a cursor is returned, because the cursor reads through
            // it; it is closed only when no cursor was produced.
            if (db != null && cursor == null) {
                db.close();
            }
        }
        return cursor;
    }

}
