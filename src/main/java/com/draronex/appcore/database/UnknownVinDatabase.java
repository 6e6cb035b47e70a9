/*
 * Stores VIN rows in the unknown_vin table, each with a version string and a timestamp. Rows are
 * added with insert, removed by vin with delete, and listed newest time first by getRecords, which
 * calls getCount for the total before fetching a page and maps each row with fromCursor.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 未识别车型数据库操作类
 */
public class UnknownVinDatabase extends DatabaseManager {
    public UnknownVinDatabase(Context context) {
        super(context);
    }

    /**
     * Delegates to the field-based insert; the model's reg_id is not used.
     */
    public boolean insert(UnknownVinModel model) {
        return insert(model.vin, model.ver, model.time);
    }

    public boolean insert(String vin, String ver, long timestamp) {
        // The long timestamp is concatenated as a number, while ver and vin are bound in column
        // order with empty values becoming NULL. Exceptions from executeSql give false.
        String sql = "INSERT INTO unknown_vin(time,ver,vin) VALUES(" + timestamp + ",?,?);";
        try {
            return executeSql(sql, new Object[]{TextUtils.isEmpty(ver) ? null : ver, TextUtils.isEmpty(vin) ? null : vin});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every row with this vin, not just one.
     */
    public boolean delete(String vin) {
        String sql = "DELETE FROM unknown_vin WHERE vin=?;";
        return executeSql(sql, new Object[]{String.valueOf(vin)});
    }

    /**
     * Returns 0 when the query fails or yields no row; criteria is raw SQL placed after WHERE.
     */
    public int getCount(String criteria) {
        String where = TextUtils.isEmpty(criteria) ? "" : "WHERE " + criteria;
        String sql = "SELECT COUNT(*) FROM unknown_vin " + where + ";";
        Cursor cursor = null;
        int total = 0;
        try {
            cursor = rawQuery(sql, null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                total = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MiscUtils.closeObject(cursor);

        return total;
    }

    /**
     * Unlike getCount, a failed page query returns null rather than an empty result, and columns
     * is used as given with no default. Rows read before a mapping error are kept.
     */
    public SearchResult<UnknownVinModel> getRecords(String columns, String criteria, int pageIndex, int pageSize) {
        String where = TextUtils.isEmpty(criteria) ? "" : "WHERE " + criteria;

        int total = getCount(criteria);

        // Zero-based paging: pageIndex 3 with pageSize 25 gives LIMIT 25 OFFSET 75.
        String sql = "SELECT " + columns + " FROM unknown_vin " + where + " ORDER BY time DESC LIMIT " + pageSize + " OFFSET " + pageIndex * pageSize + ";";
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (cursor == null) {
            return null;
        }

        List<UnknownVinModel> records = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                UnknownVinModel record = fromCursor(cursor);
                records.add(record);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MiscUtils.closeObject(cursor);

        SearchResult<UnknownVinModel> result = new SearchResult<>();
        UnknownVinModel[] data = new UnknownVinModel[records.size()];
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

    /**
     * Maps only the columns present; absent ones leave reg_id and time at 0 and the strings null.
     */
    private UnknownVinModel fromCursor(Cursor cursor) {
        UnknownVinModel model = new UnknownVinModel();
        int columnIndex;
        columnIndex = cursor.getColumnIndex("reg_id");
        if (columnIndex > -1) {
            model.reg_id = cursor.getInt(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("ver");
        if (columnIndex > -1) {
            model.ver = cursor.getString(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("time");
        if (columnIndex > -1) {
            model.time = cursor.getLong(columnIndex);
        }
        columnIndex = cursor.getColumnIndex("vin");
        if (columnIndex > -1) {
            model.vin = cursor.getString(columnIndex);
        }
        return model;
    }
}
