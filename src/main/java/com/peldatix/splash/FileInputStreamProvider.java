/*
 * Opens a FileInputStream only for a path that FileUtils reports as existing. Empty paths, missing
 * files and open failures give null, and the caller must close any stream returned.
 */
package com.peldatix.splash;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@Deprecated
public class FileInputStreamProvider extends InputStreamProvider {
    @Override
    public InputStream getInputStream(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        InputStream is = null;
        if(FileUtils.fileExists(filePath)){
            try {
                is = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        return is;
    }
}
