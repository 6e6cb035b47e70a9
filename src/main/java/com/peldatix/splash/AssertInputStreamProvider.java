/*
 * Opens a stream for an asset path through the given AssetManager. It returns null for an empty
 * path or when opening fails, and the caller owns the stream and must close it.
 */
package com.peldatix.splash;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

@Deprecated
public class AssertInputStreamProvider extends InputStreamProvider {
    private AssetManager asserts;

    public AssertInputStreamProvider(AssetManager am) {
        this.asserts = am;
    }

    @Override
    public InputStream getInputStream(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }

        InputStream is = null;
        try {
            is = asserts.open(filePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return is;
    }
}
