/*
 * Opens the SQLite file that holds the installed diagnostic package cache, placing it beside the
 * JSON cache file with a .db extension and creating its folder first if needed. On first creation
 * it builds one table, diag_infos, with each package's data stored as text under its package ID,
 * plus an index on that key.
 */
package com.draronex.diagnostic.dpack.cache.sqlite;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

public class PackageCacheDatabase extends SQLiteOpenHelper {
    public final static int VERSION = 1;

    /**
     * Derives the database path from the JSON cache path; String.replace swaps every ".json"
     * occurrence, so a path ending in cache.json becomes cache.db.
     */
    private static String getDatabasePath(Context context){
        String cachePath = DiagnosticPackageFileManager.getInstalledPackageCacheFile(context);
        File fileCach = new File(cachePath);
        File dir = fileCach.getParentFile();
        // The parent folder must exist before SQLite can create the file inside it.
        if (!dir.exists()){
            FileUtils.createDir(dir.getPath());
        }
        return cachePath.replace(".json", ".db");
    }
    public PackageCacheDatabase(Context context){
        this(context,getDatabasePath(context),null,VERSION);
    }
    public PackageCacheDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public PackageCacheDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public PackageCacheDatabase(Context context, String name, int version, SQLiteDatabase.OpenParams openParams) {
        super(context, name, version, openParams);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, so the table and index are built
        // once.
        createMainTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createMainTable(SQLiteDatabase db) {
        String maintable = "CREATE TABLE IF NOT EXISTS diag_infos (" +
                "pack_id  VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK," +// 诊断包ID
                "data   VARCHAR NOT NULL" +// 诊断包数据
                ");";
        db.execSQL(maintable);
        String mainIndex = "CREATE INDEX index_pack_id ON diag_infos(pack_id);";
        db.execSQL(mainIndex);
    }
}
