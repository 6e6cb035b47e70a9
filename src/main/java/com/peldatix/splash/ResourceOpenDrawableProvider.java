/*
 * Decodes a Drawable from a named file inside the start-anim assets folder.
 */
package com.peldatix.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

/**
 * DrawableProvider for frames in the start-anim assets folder
 */

public class ResourceOpenDrawableProvider extends DrawableProvider {
    public static final String PATH_ANIM= "start-anim";
    private Context context;

    public ResourceOpenDrawableProvider(Context c){
        this.context = c;
    }

    @Override
    public Drawable getDrawable(String fileName) {
        // For the name a.png the asset path is start-anim/a.png. Try-with-resources closes the
        // stream after decoding, and any IOException makes the method return null.
        try (InputStream is = context.getResources().getAssets().open(PATH_ANIM+ File.separator+fileName)) {
            return (new SoftReference<>(Drawable.createFromStream(is,"bg")).get());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
