/*
 * Package cache persisted as one UTF-8 JSON array of DiagnosticPackageInfo in a single file, with
 * the in-memory data held in the base class map from getDatabase() keyed by application id. init
 * creates the file when it is missing and otherwise loads it. load keeps only entries that pass
 * isLocalPackageValid and rewrites the file if any were dropped. The add, remove and update hooks
 * each rewrite the whole file from the current map through save.
 */
package com.draronex.diagnostic.dpack.cache;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * 基于文件的 PackageCache
 */
public class FilePackageCache extends PackageCacheBase {
    private String storageFileFullPath;

    public FilePackageCache(String filename) {
        this.storageFileFullPath = filename;
    }

    @Override
    public boolean init() {
        // A missing file is created empty and init returns the creation result without reading
        // anything.
        if (!FileUtils.fileExists(storageFileFullPath)) {
            if (FileUtils.createFile(storageFileFullPath))
                return true;
            return false;
        }
        return load();
    }

    @Override
    protected boolean load() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(storageFileFullPath);
            // An existing but empty file counts as a successful load with no entries.
            if (fis.available() == 0)
                return true;
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer, 0, buffer.length);
            String bufferstr = new String(buffer, "UTF-8");
            // Cleared before parsing so a reload replaces earlier entries; if the JSON then fails
            // to parse, the map stays empty and load returns false.
            getDatabase().clear();
            boolean needSave = false;
            List<DiagnosticPackageInfo> data = JSON.parseArray(bufferstr, DiagnosticPackageInfo.class);
            for (DiagnosticPackageInfo pi : data) {
                if (isLocalPackageValid(pi)) {
                    getDatabase().put(pi.getApplicationId(), pi);
                } else {
                    needSave = true;
                }
            }
            data.clear();

            // Writing back drops the invalid entries from disk too, so the file matches the map.
            if (needSave) {
                save();
            }
            return true;
        } catch (FileNotFoundException excp) {
            excp.printStackTrace();
        } catch (IOException excp) {
            excp.printStackTrace();
        } catch (JSONException excp) {
            excp.printStackTrace();
            // 可能为非常用的数据格式，不予理会
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    @Override
    public boolean save() {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(storageFileFullPath, false);
            // The stream was opened with append false, so the file is truncated and ends up
            // holding exactly the current map values.
            fos.write(JSON.toJSONString(getDatabase().values().toArray()).getBytes("UTF-8"));
            fos.flush();
            return true;
        } catch (FileNotFoundException excp) {
            excp.printStackTrace();
        } catch (UnsupportedEncodingException excp) {
            excp.printStackTrace();
        } catch (IOException excp) {
            excp.printStackTrace();
        } catch (JSONException excp) {
            excp.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 当新增一个目标包时的Hook
     *
     * @param pi
     */
    @Override
    protected boolean onAdd(DiagnosticPackageInfo pi) {
        return save();
    }

    @Override
    protected boolean onRemove(DiagnosticPackageInfo pi) {
        return save();
    }

    @Override
    protected boolean onUpdate(DiagnosticPackageInfo pi) {
        return save();
    }
}
