/*
 * Reads and writes rows of the diag_report table through the inherited executeSql, rawQuery and
 * update helpers. insertReport stores a new row with empty strings turned into NULL and the
 * attachment and remark columns left NULL; the addAdditionInformation overloads fill those in
 * later, and the sawn, synced and thirdsynced flags are each raised separately by report_id. Every
 * read maps rows with fromCursor, which copies only the columns present, so callers of getReports
 * may select a subset. getReports calls getCount for the total before fetching a newest-first
 * page, and getUnsyncedReports is a fixed first-page query for rows with synced=0.
 */
package com.draronex.appcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.report.ReportTempData;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 报告数据库操作类
 */
public class ReportDatabase extends DatabaseManager {

    public ReportDatabase(Context context) {
        super(context);
    }

    /**
     * Stores a new report row; report_id is not in the column list, so the new row can be found
     * afterwards with getReportIdByGuid by rep_guid. Returns false when executeSql throws.
     */
    public boolean insertReport(DiagnosticReportModel model) {
        // Twenty-eight columns but only twenty-four placeholders: att_file1 to att_file3 and
        // remarks are written as literal NULL, so the args array must list values in the order of
        // the remaining columns.
        String sql = "INSERT INTO diag_report(rep_guid,category,vehicle,packagename,time,duration,sawn,synced,thirdsynced,state,content,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,app_ver,ui_ver,model,bill_order,cust_name,cust_email,cust_tel,cust_addr,vehSysId,diag_path) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,NULL,NULL,NULL,NULL,?,?,?,?,?,?,?,?,?,?,?,?);";
        // The array is built before the try, so a null model.time throws to the caller instead of
        // returning false; time is stored as epoch milliseconds and booleans as 1 or 0, which
        // fromCursor reads back with getLong and > 0.
        Object[] args = new Object[]{
                model.rep_guid, emptyToNull(model.category),
                TextUtils.isEmpty(model.vehicle) ? null : replaceSpecificCharacters(model.vehicle),
                emptyToNull(model.packagename), model.time.getTime(), model.duration,
                model.sawn ? 1 : 0, model.synced ? 1 : 0, model.thirdsynced ? 1 : 0, emptyToNull(model.state),
                model.content,
                emptyToNull(model.trace_file), emptyToNull(model.pack_id),
                emptyToNull(model.pack_ver), emptyToNull(model.app_ver),
                emptyToNull(model.ui_ver), emptyToNull(model.model),
                emptyToNull(model.bill_order),
                TextUtils.isEmpty(model.cust_name) ? null : replaceSpecificCharacters(model.cust_name),
                emptyToNull(model.cust_email),
                emptyToNull(model.cust_tel),
                emptyToNull(model.cust_addr), model.vehSysId,
                !TextUtils.isEmpty(model.diag_path) ? replaceSpecificCharacters(model.diag_path) : null};
        try {
            return executeSql(sql, args);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除指定的报告
     *
     * @param reportId 报告ID
     */
    public boolean removeReport(int reportId) {
        // reportId is an int, so concatenating it into the SQL always yields a plain number; an id
        // that matches no row deletes nothing.
        String sql = "DELETE FROM diag_report WHERE report_id=" + reportId + ";";
        return executeSql(sql, null);
    }

    /**
     * 设置已读标志
     *
     * @param reportId 报告ID
     */
    public boolean sawReport(int reportId) {
        String sql = "UPDATE diag_report SET sawn=1 WHERE report_id=" + reportId + ";";
        return executeSql(sql, null);
    }

    /**
     * 设置为已同步标志
     *
     * @param reportId 报告ID
     */
    public boolean syncthirdReport(int reportId) {
        // thirdsynced is separate from synced; getUnsyncedReports only looks at synced.
        String sql = "UPDATE diag_report SET thirdsynced=1 WHERE report_id=" + reportId + ";";
        return executeSql(sql, null);
    }

    /**
     * 设置为已同步标志
     *
     * @param reportId 报告ID
     */
    public boolean syncReport(int reportId) {
        String sql = "UPDATE diag_report SET synced=1 WHERE report_id=" + reportId + ";";
        return executeSql(sql, null);
    }

    /**
     * Overwrites all four attachment and remark columns; an empty or null argument stores NULL and
     * so clears any earlier value.
     */
    public boolean addAdditionInformation(int reportId, String attFile1, String attFile2, String attFile3, String remarks) {
        String sql = "UPDATE diag_report " +
                "SET " +
                "att_file1=?," +
                "att_file2=?," +
                "att_file3=?," +
                "remarks=?" +
                " WHERE report_id=" + reportId + ";";
        return executeSql(sql, new Object[]{emptyToNull(attFile1), emptyToNull(attFile2), emptyToNull(attFile3), emptyToNull(remarks)});
    }

    public boolean addAdditionInformation(int reportId, String billOrder, String custName, String custEmail, String custTel, String custAddr,
                                          String attFile1, String attFile2, String attFile3, String remarks) {
        // Values are added in the same order as their placeholders are appended below, which
        // positional binding requires.
        List<Object> args = new ArrayList<Object>();
        args.add(emptyToNull(attFile1));
        args.add(emptyToNull(attFile2));
        args.add(emptyToNull(attFile3));
        args.add(emptyToNull(remarks));
        StringBuilder sql = new StringBuilder("UPDATE diag_report " +
                "SET " +
                "att_file1=?," +
                "att_file2=?," +
                "att_file3=?," +
                "remarks=?");
        // Customer fields are set only when non-empty, so an empty argument keeps the stored
        // value. For example, with only custTel given for report 7 the SQL ends
        // "remarks=?,cust_tel=? WHERE report_id=7;" with five args.
        if (!TextUtils.isEmpty(billOrder)) {
            sql.append(",bill_order=?");
            args.add(billOrder);
        }
        if (!TextUtils.isEmpty(custName)) {
            sql.append(",cust_name=?");
            args.add(custName);
        }
        if (!TextUtils.isEmpty(custEmail)) {
            sql.append(",cust_email=?");
            args.add(custEmail);
        }
        if (!TextUtils.isEmpty(custTel)) {
            sql.append(",cust_tel=?");
            args.add(custTel);
        }
        if (!TextUtils.isEmpty(custAddr)) {
            sql.append(",cust_addr=?");
            args.add(custAddr);
        }
        sql.append(" WHERE report_id=").append(reportId).append(";");
        return executeSql(sql.toString(), args.toArray());
    }

    /**
     * Used by insertReport and the update overloads so that both null and "" reach the database as
     * SQL NULL.
     */
    private static String emptyToNull(String value) {
        return TextUtils.isEmpty(value) ? null : value;
    }

    /**
     * Writes remarks and the content blob through the ContentValues update helper, with the id
     * bound as a string argument; unlike the other overloads, empty remarks are stored as given,
     * without emptyToNull.
     */
    public boolean addAdditionInformation(int reportId, String remarks, byte[] content) {
        ContentValues values = new ContentValues();
        values.put("remarks", remarks);
        values.put("content", content);

        return update("diag_report", values, "report_id=?", new String[]{reportId + ""});
    }


    /**
     * Returns null when rawQuery gives no cursor or no row matches; otherwise the first row mapped
     * by fromCursor.
     */
    public DiagnosticReportModel getReport(int reportId) {
        String sql = "SELECT * FROM diag_report WHERE report_id=" + reportId + ";";
        Cursor cursor = rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        DiagnosticReportModel model = null;
        if (cursor.moveToNext()) {
            model = fromCursor(cursor);
        }
        cursor.close();

        return model;
    }

    /**
     * Reads only the content column. The blob is expected to be gzip-compressed JSON: it is
     * decompressed with ZipUtils and parsed by fastjson into ReportTempData. Null is returned for
     * a missing row or column, or a null or zero-length blob.
     */
    public ReportTempData getReportContentDetail(int reportId) {
        String sql = "SELECT content FROM diag_report WHERE report_id=" + reportId + ";";
        Cursor cursor = rawQuery(sql, null);
        if (cursor == null) {
            return null;
        }

        ReportTempData model = null;
        int columnIndex;
        if (cursor.moveToNext()) {
            columnIndex = cursor.getColumnIndex("content");
            if (columnIndex > -1) {
                byte[] content = cursor.getBlob(columnIndex);
                if (content != null && content.length > 0) {
                    model = JSON.parseObject(ZipUtils.decompressForGzip(content), ReportTempData.class);
                }
            }
        }
        cursor.close();

        return model;
    }

    /**
     * Returns -1 when the cursor is null or no row has this guid. String.valueOf turns a null guid
     * into the text "null", which is then matched literally.
     */
    public int getReportIdByGuid(String guid) {
        String sql = "SELECT report_id FROM diag_report WHERE rep_guid=?;";
        Cursor cursor = rawQuery(sql, new String[]{String.valueOf(guid)});
        if (cursor == null) {
            return -1;
        }

        int reportId = -1;
        if (cursor.moveToNext()) {
            reportId = cursor.getInt(0);
        }
        cursor.close();

        return reportId;
    }

    /**
     * criteria is raw SQL placed after WHERE and columns a raw select list, "*" when empty; any
     * subset still maps, since fromCursor skips absent columns.
     */
    public SearchResult<DiagnosticReportModel> getReports(String columns, String criteria, int pageIndex, int pageSize) {
        String where = TextUtils.isEmpty(criteria) ? "" : "WHERE " + criteria;
        if (TextUtils.isEmpty(columns)) {
            columns = "*";
        }
        // Counting first lets a zero total skip the page query, while the result still carries
        // total, pageIndex and pageSize for paging.
        int total = getCount(criteria);
        List<DiagnosticReportModel> reports = new ArrayList<DiagnosticReportModel>();
        if (total > 0) {
            // pageIndex is zero-based: pageIndex 2 with pageSize 20 gives LIMIT 20 OFFSET 40, so
            // rows 41 to 60 ordered by newest time first.
            String sql = "SELECT " + columns + " FROM diag_report " + where + " ORDER BY time DESC LIMIT " + pageSize + " OFFSET " + pageSize * pageIndex + ";";
            Cursor cursor = null;
            try {
                cursor = rawQuery(sql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        DiagnosticReportModel model = fromCursor(cursor);
                        reports.add(model);
                    }
                }
            } catch (Exception e) {
                // An exception while reading keeps the rows already added, so the page may come
                // back short.
                e.printStackTrace();
            }

            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        SearchResult<DiagnosticReportModel> result = new SearchResult<DiagnosticReportModel>();
        // The array is sized to the rows read, so it is empty rather than null when nothing
        // matched.
        DiagnosticReportModel[] data = new DiagnosticReportModel[reports.size()];
        result.setData(data);
        if (reports.size() > 0) {
            reports.toArray(result.getData());
        }

        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        result.setTotal(total);

        return result;
    }

    public boolean deleteAllReportsFromDatabase() {
        String sql = "DELETE FROM diag_report;";
        return executeSql(sql, null);
    }

    /**
     * Returns 0 on any exception, including a null cursor from rawQuery, which fails at getCount
     * and lands in the catch; finally closes the cursor whenever one was returned.
     */
    public int getCount(String criteria) {
        String where = TextUtils.isEmpty(criteria) ? "" : "WHERE " + criteria;
        String sql = "SELECT COUNT(*) FROM diag_report " + where + ";";
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            int total = 0;
            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                total = cursor.getInt(0);
            }

            return total;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Always fetches the first page of rows with synced=0, newest first; a pageSize of 0 or below
     * becomes 50.
     */
    public SearchResult<DiagnosticReportModel> getUnsyncedReports(int pageSize) {
        if (pageSize <= 0) {
            pageSize = 50;
        }

        return getReports("*", "synced=0", 0, pageSize);
    }

    /**
     * 从数据游标中创建一个报告对象
     *
     * @param cursor 报告数据游标
     * @return 报告对象
     */
    private DiagnosticReportModel fromCursor(Cursor cursor) {
        // Each field is set only when its column is in the cursor (getColumnIndex returns -1
        // otherwise), so fields of unselected columns keep the model's defaults.
        DiagnosticReportModel model = new DiagnosticReportModel();
        int columnIndex;
        columnIndex = cursor.getColumnIndex("report_id");
        if (columnIndex > -1) {
            model.reportId = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("rep_guid");
        if (columnIndex > -1) {
            model.rep_guid = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("category");
        if (columnIndex > -1) {
            model.category = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("vehicle");
        if (columnIndex > -1) {
            model.vehicle = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("packagename");
        if (columnIndex > -1) {
            model.packagename = cursor.getString(columnIndex);
        }

        // Holds the epoch milliseconds written by insertReport; if reading fails the field is set
        // to null.
        columnIndex = cursor.getColumnIndex("time");
        if (columnIndex > -1) {
            try {
                model.time = new Date(cursor.getLong(columnIndex));
            } catch (Exception e) {
                model.time = null;
            }
        }

        columnIndex = cursor.getColumnIndex("duration");
        if (columnIndex > -1) {
            model.duration = cursor.getInt(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("sawn");
        if (columnIndex > -1) {
            // Flags are stored as 0 or 1; any value above 0 reads as true.
            model.sawn = cursor.getInt(columnIndex) > 0;
        }

        columnIndex = cursor.getColumnIndex("synced");
        if (columnIndex > -1) {
            model.synced = cursor.getInt(columnIndex) > 0;
        }

        columnIndex = cursor.getColumnIndex("thirdsynced");
        if (columnIndex > -1) {
            model.thirdsynced = cursor.getInt(columnIndex) > 0;
        }

        columnIndex = cursor.getColumnIndex("state");
        if (columnIndex > -1) {
            model.state = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("content");
        if (columnIndex > -1) {
            model.content = cursor.getBlob(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("trace_file");
        if (columnIndex > -1) {
            model.trace_file = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("att_file1");
        if (columnIndex > -1) {
            model.att_file1 = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("att_file2");
        if (columnIndex > -1) {
            model.att_file2 = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("att_file3");
        if (columnIndex > -1) {
            model.att_file3 = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("remarks");
        if (columnIndex > -1) {
            model.remarks = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("pack_id");
        if (columnIndex > -1) {
            model.pack_id = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("pack_ver");
        if (columnIndex > -1) {
            model.pack_ver = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("app_ver");
        if (columnIndex > -1) {
            model.app_ver = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("ui_ver");
        if (columnIndex > -1) {
            model.ui_ver = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("model");
        if (columnIndex > -1) {
            model.model = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("bill_order");
        if (columnIndex > -1) {
            model.bill_order = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("cust_name");
        if (columnIndex > -1) {
            model.cust_name = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("cust_email");
        if (columnIndex > -1) {
            model.cust_email = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("cust_tel");
        if (columnIndex > -1) {
            model.cust_tel = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("cust_addr");
        if (columnIndex > -1) {
            model.cust_addr = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("vehSysId");
        if (columnIndex > -1) {
            model.vehSysId = cursor.getLong(columnIndex);
        }

        columnIndex = cursor.getColumnIndex("diag_path");
        if (columnIndex > -1) {
            model.diag_path = cursor.getString(columnIndex);
        }

        return model;
    }

}
