/*
 * SQLite helper for main.db at schema version 7. onCreate builds the diag_report, try_out,
 * unknown_vin and _IBM tables with their indexes. onUpgrade chains single-step migrations from the
 * stored version to the new one. executeSql runs an arbitrary statement and reports success as a
 * boolean.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;

public class ApplicationDatabase extends
        SQLiteOpenHelper {
	private static final String TAG = "Database";
    /**
     * Table names shared with other code; try_out is named only as a literal in createTryOutTable.
     */
    public static final class Tables {
        public static final String DIAG_REPORT = "diag_report";

        public static final String UNKNOWN_VIN = "unknown_vin";

        public static final String IBM = "_IBM";
    }

    /**
     * onUpgrade only migrates between versions listed in its switch cases. Raising this without
     * adding matching cases means an upgraded database gets no migration.
     */
    public static final int VERSION = 7;

    public static final String DATABASE_NAME = "main.db";

    /**
     * Uses the default name, no cursor factory and VERSION. The log runs on every construction,
     * while SQLiteOpenHelper opens or creates the file only on the first get...Database call.
     */
    public ApplicationDatabase(Context context) {
        this(context, ApplicationDatabase.DATABASE_NAME,
                null, ApplicationDatabase.VERSION);

		Log.d(TAG,">>>>>>>>>>>>>>>>>>Creating a database:"+DATABASE_NAME);
    }

    public ApplicationDatabase(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public ApplicationDatabase(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version,
                               DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * This SQLiteOpenHelper constructor with OpenParams exists only from Android API 28.
     */
    public ApplicationDatabase(Context context,
                               String name,
                               int version,
                               SQLiteDatabase.OpenParams openParams) {
        super(context, name, version, openParams);
    }

    /**
     * Runs only for a brand-new file and builds every table at the current schema. diag_report
     * already has vehSysId, diag_path and thirdsynced here, so no upgrade step runs afterwards.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createReportTable(db);
        createTryOutTable(db);
        createUnknownVinTable(db);
        createIBMMappingTable(db);
    }

    /**
     * Null args selects the plain execSQL overload. Any exception is printed and turned into
     * false, so callers must check the result.
     */
    public boolean executeSql(String sql, Object[] args) {
        try
        {
            // Writes also go through this handle; getReadableDatabase normally returns the same
            // writable database unless it can only be opened read-only.
            SQLiteDatabase db = this.getReadableDatabase();
            if(args==null)
            {
                db.execSQL(sql);
            }
            else
            {
                db.execSQL(sql, args);
            }
            return  true;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Dispatches on oldVersion to a formN method, which switches on newVersion and runs each
     * single step in order. Example: 3 to 7 runs 3_4, 4_5, 5_6, then 6_7. An unlisted version pair
     * runs nothing.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 数据库版本升级累加型升级
        switch(oldVersion){
            case 1:
                form1ToUpgrade(db, newVersion);
                break;
            case 2:
                form2ToUpgrade(db, newVersion);
                break;
            case 3:
                form3ToUpgrade(db, newVersion);
                break;
            case 4:
                form4ToUpgrade(db, newVersion);
                break;
            case 5:
                form5ToUpgrade(db, newVersion);
                break;
            case 6:
                form6ToUpgrade(db, newVersion);
                break;
            default:
                break;
        }
    }

    private void form6ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 7:
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void form5ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 6:
                upgrade5_6(db);
                break;
            case 7:
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    /**
     * Steps must run in this order, because each assumes the tables and columns added by the
     * previous steps.
     */
    private void form4ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 5:
                upgrade4_5(db);
                break;
            case 6:
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void form3ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 4:
                upgrade3_4(db);
                break;
            case 5:
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void form2ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 3:
                upgrade2_3(db);
                break;
            case 4:
                upgrade2_3(db);
                upgrade3_4(db);
                break;
            case 5:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void form1ToUpgrade(SQLiteDatabase db, int newVersion) {
        switch(newVersion){
            case 2:
                upgrade1_2(db);
                break;
            case 3:
                upgrade1_2(db);
                upgrade2_3(db);
                break;
            case 4:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                break;
            case 5:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    /**
     * report_id autoincrements and rolls back the transaction on a key conflict; time, pack_id,
     * pack_ver, app_ver, ui_ver and model must be non-null.
     */
    private void createReportTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Tables.DIAG_REPORT);
        sb.append(" (");
        sb.append("report_id ");
        sb.append(" INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,");
        sb.append("rep_guid ");
        sb.append(" VARCHAR,");
        sb.append("category ");
        sb.append(" VARCHAR,");
        sb.append("vehicle ");
        sb.append(" VARCHAR,");
        sb.append("packagename ");
        sb.append(" VARCHAR,");
        sb.append("time ");
        sb.append(" INTEGER NOT NULL,");
        sb.append("duration ");
        sb.append(" INTEGER,");
        sb.append("sawn ");
        sb.append(" BOOLEAN,");
        sb.append("synced ");
        sb.append(" BOOLEAN,");
        sb.append("thirdsynced ");
        sb.append(" BOOLEAN,");
        sb.append("state ");
        sb.append(" VARCHAR,");
        sb.append("content ");
        sb.append(" BLOB,");
        sb.append("trace_file ");
        sb.append(" VARCHAR,");
        sb.append("att_file1 ");
        sb.append(" VARCHAR,");
        sb.append("att_file2 ");
        sb.append(" VARCHAR,");
        sb.append("att_file3 ");
        sb.append(" VARCHAR,");
        sb.append("remarks ");
        sb.append(" VARCHAR,");
        sb.append("pack_id ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("pack_ver ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("app_ver ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("ui_ver ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("model ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("bill_order ");
        sb.append(" VARCHAR,");
        sb.append("cust_name ");
        sb.append(" VARCHAR,");
        sb.append("cust_email ");
        sb.append(" VARCHAR,");
        sb.append("cust_tel ");
        sb.append(" VARCHAR,");
        sb.append("cust_addr ");
        sb.append(" VARCHAR,");
        sb.append("vehSysId ");
        sb.append(" INTEGER,");
        sb.append("diag_path ");
        sb.append(" VARCHAR");
        sb.append(");");
        String sql = sb.toString();
        // A failure creating the table propagates to the caller, while each index below is created
        // in its own try, so one failing index does not stop the others.
        db.execSQL(sql);

        sql = "CREATE INDEX index_report_time ON " + Tables.DIAG_REPORT
                + "(time);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
			Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
        sql = "CREATE INDEX index_report_synced ON " + Tables.DIAG_REPORT
                + "(synced);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
			Log.d(TAG,e.getMessage());
            e.printStackTrace();

        }
        sql = "CREATE INDEX index_report_rep_guid ON " + Tables.DIAG_REPORT
                + "(rep_guid);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
			Log.d(TAG,e.getMessage());
            e.printStackTrace();

        }
    }

    /**
     * Called from onCreate, upgrade4_5 and upgrade6_7. IF NOT EXISTS makes a repeat call a no-op
     * for the table, but its CREATE INDEX statements then throw "already exists", which is caught
     * and logged. A 4 to 7 upgrade reaches this path.
     */
    private void createUnknownVinTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Tables.UNKNOWN_VIN);
        sb.append(" (");
        sb.append("reg_id ");
        sb.append(" INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,");
        sb.append("time ");
        sb.append(" INTEGER NOT NULL,");
        sb.append("vin ");
        sb.append(" VARCHAR NOT NULL,");
        sb.append("ver ");
        sb.append(" VARCHAR NOT NULL");
        sb.append(");");
        String sql = sb.toString();
        db.execSQL(sql);

        sql = "CREATE INDEX index_time ON " + Tables.UNKNOWN_VIN
                + "(time);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
			Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
        sql = "CREATE INDEX index_vin ON " + Tables.UNKNOWN_VIN
                + "(vin);";
        try {
            db.execSQL(sql);
        } catch (Exception e) {
			Log.d(TAG,e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * try_out is keyed by the package id text, with one integer count per package.
     */
    private void createTryOutTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append("try_out");
        sb.append(" (");
        sb.append("dpkg_id ");
        sb.append(" VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK,");
        sb.append("times ");
        sb.append(" INTEGER");
        sb.append(");");
        String sql = sb.toString();
        db.execSQL(sql);
    }

    /**
     * Builds one column per field declared on IDMMappingModel, after the _ID key. String becomes
     * VARCHAR, Integer or int becomes INTEGER, boolean becomes BIT, and any other type becomes a
     * column with no type. getDeclaredFields also returns static fields, and its order is not
     * specified.
     */
    private void createIBMMappingTable(SQLiteDatabase db){
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(Tables.IBM);
        sb.append(" (");
        sb.append("_ID ");
        sb.append(" INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT");
        Field[] fs = IDMMappingModel.class.getDeclaredFields();
        for(Field f :fs){
            sb.append(",");
            sb.append(f.getName());
            Class<?> c = f.getType();
            if(c == String.class){
                sb.append(" VARCHAR");
            }else if(c == Integer.class || c == int.class){
                sb.append(" INTEGER");
            }else if(c == boolean.class){
                sb.append(" BIT");
            }

        }
        sb.append(")");
        db.execSQL(sb.toString());
    }


    /**
     * ADD COLUMN throws if the column already exists; nothing here catches it, so the exception
     * leaves onUpgrade.
     */
    private void upgrade1_2(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + Tables.DIAG_REPORT
                + " ADD COLUMN vehSysId INTEGER;";
        db.execSQL(sql);
    }


    private void upgrade2_3(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + Tables.DIAG_REPORT
                + " ADD COLUMN diag_path VARCHAR;";
        db.execSQL(sql);
    }

    private void upgrade3_4(SQLiteDatabase db) {
        String sql = "ALTER TABLE " + Tables.DIAG_REPORT
                + " ADD COLUMN thirdsynced BOOLEAN;";
        db.execSQL(sql);
    }

    private void upgrade4_5(SQLiteDatabase db) {
        createUnknownVinTable(db);
    }

    private void upgrade5_6(SQLiteDatabase db) {
        this.createIBMMappingTable(db);
    }

    /**
     * Drops the auto_scanner_vin_table if it exists, then makes sure unknown_vin exists; the drop
     * is harmless when that table is absent.
     */
    private void upgrade6_7(SQLiteDatabase db) {
        String sql = "DROP TABLE IF EXISTS auto_scanner_vin_table;";
        db.execSQL(sql);

        this.createUnknownVinTable(db);
    }
}
