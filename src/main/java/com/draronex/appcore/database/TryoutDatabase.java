/*
 * Keeps a per-package count in the try_out table, keyed by dpkg_id. A record is created with
 * insertRecord, raised in place by increaseTimes and removed entirely by resetTimes, after which
 * getRecord returns null until it is inserted again.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 试用数据库操作类
 */
public class TryoutDatabase extends DatabaseManager {

    public TryoutDatabase(Context context) {
        super(context);
    }

    /**
     * String.valueOf turns a null dpkg_id into the text "null" rather than SQL NULL.
     */
    public boolean insertRecord(TryoutModel model) {
        String sql = "INSERT INTO try_out(dpkg_id,times) VALUES(?,?);";
        return executeSql(sql, new Object[]{String.valueOf(model.dpkg_id), model.times});
    }

    /**
     * The increment is added inside SQL, so it needs an existing row; a negative times lowers the
     * count. Example: times 3 on a stored 2 gives 5.
     */
    public boolean increaseTimes(String dpkg_id, int times) {
        String sql = "UPDATE try_out SET times=(times+" + times + ") WHERE dpkg_id=?;";
        return executeSql(sql, new Object[]{String.valueOf(dpkg_id)});
    }

    public boolean resetTimes(String dpkg_id) {
        String sql = "DELETE FROM try_out WHERE dpkg_id=?;";
        return executeSql(sql, new Object[]{String.valueOf(dpkg_id)});
    }

    /**
     * columns is not defaulted here, so callers must pass a select list; rows come in ascending
     * dpkg_id and pageIndex is zero-based, e.g. pageIndex 1 and pageSize 10 give OFFSET 10. A null
     * page cursor returns null instead of a result.
     */
    public SearchResult<TryoutModel> getRecords(String columns, String criteria, int pageIndex, int pageSize) {
        String where = TextUtils.isEmpty(criteria) ? "" : "WHERE " + criteria;
        Cursor cursor = rawQuery("SELECT COUNT(*) FROM try_out " + where + ";", null);
        int total = 0;
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            total = cursor.getInt(0);
        }
        cursor.close();
        cursor = rawQuery("SELECT " + columns + " FROM try_out " + where + " ORDER BY dpkg_id ASC LIMIT " + pageSize + " OFFSET " + pageIndex * pageSize + ";", (String[]) null);
        if (cursor == null) {
            return null;
        }
        List<TryoutModel> records = new ArrayList<TryoutModel>();
        while (cursor.moveToNext()) {
            TryoutModel model = fromCursor(cursor);
            records.add(model);
        }
        cursor.close();
        SearchResult<TryoutModel> result = new SearchResult<TryoutModel>();
        TryoutModel[] data = new TryoutModel[records.size()];
        result.setData(data);
        if (records.size() > 0) {
            records.toArray(result.getData());
        }

        records.clear();

        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        result.setTotal(total);

        return result;
    }

    public TryoutModel getRecord(String dpkg_id) {
        String sql = "SELECT * FROM try_out WHERE dpkg_id=?;";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(dpkg_id)});
        if (cursor == null) {
            return null;
        }

        TryoutModel model = null;
        if (cursor.moveToNext()) {
            model = fromCursor(cursor);
        }
        cursor.close();

        return model;
    }

    /**
     * A field whose column is absent stays null, since both fields are object types.
     */
    private TryoutModel fromCursor(Cursor cursor) {
        TryoutModel model = new TryoutModel();
        int columnIndex;
        columnIndex = cursor.getColumnIndex("dpkg_id");
        if (columnIndex > -1) {
            model.dpkg_id = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("times");
        if (columnIndex > -1) {
            model.times = cursor.getInt(columnIndex);
        }
        return model;
    }
}
