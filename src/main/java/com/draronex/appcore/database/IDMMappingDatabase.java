/*
 * Reads and writes the _IBM mapping table through DatabaseManager's shared connection. insert
 * delegates to the reflection-built batch REPLACE, clear deletes every row, and
 * formIBMSelectEntity looks up one row by idm and packid and rebuilds an IDMMappingModel by
 * matching each declared field name to a column of the same name.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.List;

/**
 * IDM映射数据操作
 */
public class IDMMappingDatabase extends DatabaseManager {
    private String TAG = "IBMMappingDatabase";

    public IDMMappingDatabase(Context context){
        super(context);
    }

    /**
     * 插入IBM映射
     * @param reportModel IBM映射实体列表
     */
    public void insert(List<IDMMappingModel> reportModel){
        // The last inserted rowid returned by executeInsertIDM is discarded.
        executeInsertIDM(reportModel);
    }

    /**
     * 清除数据
     * @return 是否执行成功
     */
    public boolean clear(){
        String sql = "DELETE FROM _IBM";
        // Passes no bind parameters; the result is whatever ApplicationDatabase.executeSql
        // reports.
        return executeSql(sql, null);
    }

    /**
     * 通过IBM和包名查询映射实体
     * @param idm IBM
     * @param packName 包名
     * @return 第一条匹配的映射实体，查询失败或无结果时为null
     */
    public IDMMappingModel formIBMSelectEntity(String idm
            , String packName){
        String sql = "SELECT * FROM _IBM WHERE idm=?" +
                " AND packid=?" +
                ";";
        IDMMappingModel model = null;
        try {
            // try-with-resources closes the cursor and tolerates the null that rawQuery returns on
            // error; only the first matching row is read.
            try (Cursor c = rawQuery(sql, new String[]{idm, packName})) {
                if(null != c){
                    Field[] fields = IDMMappingModel.class.getDeclaredFields();
                    if(c.moveToNext()){
                        model = new IDMMappingModel();
                        for (int i = 0; i < fields.length; i++) {
                            String columnName = fields[i].getName();
                            // getColumnIndex gives -1 for a missing column, and getString(-1) then
                            // throws, which the outer catch turns into a null result.
                            int index = c.getColumnIndex(columnName);
                            IDMMappingModel.class.getDeclaredField(columnName);
                            fields[i].setAccessible(true);
                            try {
                                fields[i].set(model, c.getString(index));
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return model;
    }
}
