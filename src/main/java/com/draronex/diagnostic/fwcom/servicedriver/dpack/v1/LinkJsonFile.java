/*
 * Looks up an entry in a JSON array file by package id, matching the end of each entry's path.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.util.List;

public class LinkJsonFile {

    private String jsonFile;

    public LinkJsonFile(String jsonFile) {
        this.jsonFile = jsonFile;
    }

    public boolean exists() {
        return FileUtils.fileExists(jsonFile);
    }

    public LinkJsonItem getItemByPackageId(String packageId) {
        if (TextUtils.isEmpty(packageId)) {
            return null;
        }
        LinkJsonItem item = null;
        // The file is read and parsed again on every call; an empty id, an empty file, an empty
        // array or no match gives null.
        String text = FileUtils.readAllText(new File(jsonFile), "UTF-8");
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        List<LinkJsonItem> items = JSON.parseArray(text, LinkJsonItem.class);
        if (items != null && items.size() != 0) {
            for (LinkJsonItem i : items) {
                // Suffix match: an entry with path "packs/ABC123" is returned for id "ABC123" and
                // also for "123", and the first match in file order wins.
                if (i.getPath().endsWith(packageId)) {
                    item = i;
                    break;
                }
            }
            items.clear();
        }
        return item;
    }

}
