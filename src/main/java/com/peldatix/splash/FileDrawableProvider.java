/*
 * Decodes a Drawable from a file on disk. It returns null for an empty name, for a file that
 * FileUtils reports missing, or for a path that cannot be opened.
 */
package com.peldatix.splash;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;

public class FileDrawableProvider extends DrawableProvider {
    @Override
    public Drawable getDrawable(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        if(FileUtils.fileExists(fileName)){
            FileInputStream is = null;
            try {
                is = new FileInputStream(fileName);
               // Decoding finishes before finally closes the stream, so the returned Drawable does
               // not depend on the file staying open.
               return (new SoftReference<>(Drawable.createFromStream(is,"bg")).get());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }  finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return null;
        }
    }
}
