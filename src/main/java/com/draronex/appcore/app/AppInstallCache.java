/*
 * Persists a list of download-and-install parameters as a JSON array in a file named delay.install
 * under the profile directory. The constructor loads the file into memory. addItem and removeItem
 * change the in-memory list and then rewrite or delete the file, so the file matches memory only
 * while every change goes through these two methods.
 */
package com.draronex.appcore.app;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public class AppInstallCache {

    /**
     * getAllItems returns this list itself, so changes made through it are not written until the
     * next addItem or removeItem.
     */
    private List<DownloadAndInstallParameter> allItems = null;
    private String delayInstallCacheFile = "";
    private Context context = null;

    public AppInstallCache(Context context) {
        this.context = context;
        this.delayInstallCacheFile = ProfileFileManager.getProfileDir(context);
        this.delayInstallCacheFile += "/delay.install";
        this.allItems = new ArrayList<>();
        this.loadAllItems();
    }

    /**
     * Always returns true; afterwards the file holds a single entry.
     */
    public boolean addItem(DownloadAndInstallParameter cacheItem) {
        //Only the latest item is kept.
        allItems.clear();
        allItems.add(cacheItem);
        this.sync();

        return true;
    }

    /**
     * Matches by exact URL and removes only the first match. Once the list is empty, the file is
     * deleted instead of being written as an empty array.
     */
    public boolean removeItem(String remoteUrl) {
        DownloadAndInstallParameter item = null;
        for (DownloadAndInstallParameter it : allItems) {
            if (it.getUrl().equals(remoteUrl)) {
                item = it;
                break;
            }
        }

        if (item != null) {
            allItems.remove(item);
            if (allItems.size() == 0) {
                FileUtils.delete(delayInstallCacheFile);
            } else {
                this.sync();
            }
            return true;
        }

        return false;
    }

    public List<DownloadAndInstallParameter> getAllItems() {
        return this.allItems;
    }

    private void loadAllItems() {
        allItems.clear();

        // A missing or empty file leaves the list empty.
        if (!FileUtils.fileExists(this.delayInstallCacheFile)) {
            return;
        }

        //数据是存在一个延迟安装文件中。
        String content = FileUtils.readAllText(new File(this.delayInstallCacheFile), "UTF-8");
        if (TextUtils.isEmpty(content)) {
            return;
        }

        // Parsed with fastjson into parameter objects.
        List<DownloadAndInstallParameter> items = JSON.parseArray(content, DownloadAndInstallParameter.class);
        allItems.addAll(items);
        items.clear();
    }

    //将数据同步到文件中。
    private void sync() {
        // Overwrites the file with the whole list, since the append flag is false.
        String json = JSON.toJSONString(allItems);
        FileUtils.writeFile(this.delayInstallCacheFile, json, false, "UTF-8");
    }
}
