/*
 * Keeps the base class's in-memory table of installed diagnostic packages in step with a SQLite
 * table, where each package is stored as gzip-compressed, Base64-encoded JSON under its
 * application ID. load rebuilds the in-memory table from every stored row, keeps packages whose
 * files still exist, and deletes the rows it rejects in batches; save writes the whole in-memory
 * table back. onAdd, onRemove and onUpdate mirror single changes into the table as they happen.
 * encode and decode convert between package JSON and the stored text.
 */
package com.draronex.diagnostic.dpack.cache.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.draronex.diagnostic.dpack.cache.PackageCacheBase;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.ArrayList;
import java.util.List;

public class SqlitePackageCache extends PackageCacheBase {
    private PackageCacheDatabaseManager databaseManager;
    /**
     * Installed-package root; checkAnyScan requires install paths to lie under it.
     */
    private String newPath;
    /**
     * This app's package name, which decides whether checkAnyScan applies its path rule.
     */
    private String pgName;
    private Context context;
    public SqlitePackageCache(Context context) {
        newPath = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
        pgName = AppUtils.getPackageName(context);
        this.context = context;
        databaseManager = new PackageCacheDatabaseManager(context);
    }

    @Override
    public boolean init() {
        return load();
    }

    @Override
    protected boolean load() {
        // One writable connection serves the whole load, including dependency lookups and row
        // deletion, and is closed in finally.
        SQLiteDatabase db = databaseManager.getApplicationDatabase().getWritableDatabase();
        Cursor cursor = null;
        try {
            cursor=db.rawQuery("select data from diag_infos", null);
            // Cleared before refilling so entries from earlier loads do not linger.
            getDatabase().clear();
            List<String> invalidPackage = new ArrayList<>();
            while (cursor.moveToNext()) {
                String mData = cursor.getString(0);
                if(TextUtils.isEmpty(mData))
                {
                    continue;
                }
                // Stored text is Base64 of gzip of JSON; rows that decode to nothing are skipped
                // but not deleted.
                DiagnosticPackageInfo mInfo = JSON.parseObject(decode(mData), DiagnosticPackageInfo.class);
                if (mInfo == null) {
                    continue;
                }

                // First case: the package is valid and its entry assembly file exists, so it is
                // kept unless the path rule in checkAnyScan rejects it.
                if(isLocalPackageValid(mInfo) && FileUtils.fileExists(mInfo.getEntryAssembly())) {
                    if (!checkAnyScan(mInfo.getInstallPath())) {
                        invalidPackage.add(mInfo.getApplicationId());
                    } else {
                        mInfo.setText(MiscUtils.trimEndLines(mInfo.getText()));
                        getDatabase().put(mInfo.getApplicationId(), mInfo);
                    }
                }
                else{
                    if(!checkAnyScan(mInfo.getInstallPath())) {
                        invalidPackage.add(mInfo.getApplicationId());
                    }
                    else
                    {
                        // Second case: the entry assembly is missing, but the package is valid and
                        // its install path exists, so it is kept; otherwise its row is marked for
                        // deletion.
                        if(isLocalPackageValid(mInfo) && FileUtils.fileExists(mInfo.getInstallPath())) {
                            //Anyscan7包组，如果其中有dpk则入缓存，但Assembly会丢失
                            String dependencies[] = mInfo.getDependencies();
                            if(null != dependencies && dependencies.length > 0)
                            {
                                // Borrows the entry assembly of the first dependency from that
                                // dependency's stored row, if that file exists, and writes the
                                // repaired record back with onUpdate.
                                DiagnosticPackageInfo dpkInfo = getPackageInfo(db, dependencies[0]);
                                if(null != dpkInfo && FileUtils.fileExists(dpkInfo.getEntryAssembly()))
                                {
                                    mInfo.setEntryAssembly(dpkInfo.getEntryAssembly());
                                    onUpdate(mInfo);
                                }
                            }
                            getDatabase().put(mInfo.getApplicationId(), mInfo);
                        }
                        else{
                            invalidPackage.add(mInfo.getApplicationId());
                        }
                    }
                }
            }
            if (invalidPackage.size() > 0)
            {
                delete(db,invalidPackage);
            }
            invalidPackage.clear();
            System.gc();
            Log.d("SQL", ">>>>>>>>>>>>>>>>>>>>>>>END:" + getDatabase().size());

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when an exception was caught; the in-memory table may then hold only part
        // of the stored packages.
        return false;
    }

    /**
     * Always passes for other app package names; for the one named here, an install path passes
     * only when it starts with newPath, so a path outside the installed-package root fails.
     */
    private boolean checkAnyScan(String oldPath)
    {
        if(!pgName.equals("com.ralmezo.Anyscan"))
        {
            return true;
        }
        if(!oldPath.startsWith(newPath))
        {
            return false;
        }
        return true;
    }
    /**
     * Looks up one stored row by package ID and decodes it; returns null when no row matches or
     * its data is empty, closing the cursor before each return.
     */
    private DiagnosticPackageInfo getPackageInfo(SQLiteDatabase db, String packageID)
    {
        Cursor cursor = db.rawQuery("select data from diag_infos where pack_id=?", new String[]{packageID});
        if(cursor.moveToFirst())
        {
            String mData = cursor.getString(0);
            if(TextUtils.isEmpty(mData))
            {
                cursor.close();
                return null;
            }
            DiagnosticPackageInfo mInfo = JSON.parseObject(decode(mData), DiagnosticPackageInfo.class);
            cursor.close();
            return mInfo;
        }
        cursor.close();
        return null;
    }

    @Override
    protected boolean save() {
        try {
            if (getDatabase().size() > 0) {
                for (DiagnosticPackageInfo mInfo : getDatabase().values()) {
                    String jsonStr = JSON.toJSONString(mInfo);
                    String mData = encode(jsonStr);
                    ContentValues values = new ContentValues();
                    values.put("pack_id", mInfo.getApplicationId());
                    values.put("data", mData);
                    databaseManager.getApplicationDatabase().getWritableDatabase().insertWithOnConflict(
                            "diag_infos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                }
                System.gc();
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected boolean onAdd(DiagnosticPackageInfo mInfo) {
        String mData = encode(JSON.toJSONString(mInfo));
        ContentValues values = new ContentValues();
        values.put("pack_id", mInfo.getApplicationId());
        values.put("data", mData);
        databaseManager.getApplicationDatabase().getWritableDatabase().insertWithOnConflict(
                "diag_infos", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    @Override
    protected boolean onRemove(DiagnosticPackageInfo mInfo) {
        String whereClause = "pack_id=?";
        String[] whereArgs = {mInfo.getApplicationId()};
        databaseManager.getApplicationDatabase().getWritableDatabase().delete("diag_infos", whereClause, whereArgs);

        return true;
    }

    @Override
    protected boolean onUpdate(DiagnosticPackageInfo mInfo) {
        String whereClause = "pack_id=?";
        String[] whereArgs = {mInfo.getApplicationId()};
        String mData = encode(JSON.toJSONString(mInfo));
        ContentValues values = new ContentValues();
        values.put("data", mData);
        databaseManager.getApplicationDatabase().getWritableDatabase().update(
                "diag_infos", values, whereClause, whereArgs);
        return true;
    }

    /**
     * Splits the IDs into batches of at most 50 bound parameters; 120 IDs give times = 2 + 1 = 3
     * batches of 50, 50 and 20.
     */
    private void delete(SQLiteDatabase db, List<String> deletePacks) {
        final int maxParams = 50;
        int itemSize = deletePacks.size();
        int times = itemSize / maxParams + ((itemSize % maxParams > 0) ? 1 : 0);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            for (int j = i * maxParams; j < (i + 1) * maxParams && j < itemSize; j++) {
                items.add(deletePacks.get(j));
            }
            if (items.size() > 0) {
                deleteBatch(db,items);
                items.clear();
            }
        }
        items.clear();
    }

    /**
     * Builds one placeholder per non-empty ID, so three IDs give IN (?,?,?) once the trailing
     * comma is cut; if every ID is empty, no statement runs.
     */
    private void deleteBatch(SQLiteDatabase db, List<String> deletePacks) {
        StringBuilder ids = new StringBuilder();
        List<String> args = new ArrayList<>();
        for (String id : deletePacks) {
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            ids.append("?,");
            args.add(id);
        }
        if (ids.length() > 0) {
            String packids = ids.toString();
            String strsql = "DELETE FROM diag_infos WHERE pack_id IN (" + packids.substring(0, packids.length() - 1) + ");";
            db.execSQL(strsql, args.toArray());
        }
    }


    /**
     * Reverses encode: Base64 text to bytes, then gunzip to the JSON string; empty input yields
     * null.
     */
    private String decode(String str)
    {
        if(TextUtils.isEmpty(str))
            return null;

        byte[] bs = Base64.decode(str, Base64.DEFAULT);
        return ZipUtils.decompressForGzip(bs);
    }

    /**
     * Gzips the JSON and Base64-encodes it with DEFAULT flags, which wrap the output in lines;
     * empty input yields null.
     */
    private String encode(String str)
    {
        if(TextUtils.isEmpty(str))
            return null;

        byte[] bs = ZipUtils.compressForGzip(str);
        return Base64.encodeToString(bs, Base64.DEFAULT);
    }
}
