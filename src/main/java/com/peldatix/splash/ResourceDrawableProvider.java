/*
 * Looks up a drawable resource by name in the app's own package and loads it.
 */
package com.peldatix.splash;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.draronex.diagnostic.fwcom.AppUtils;

/**
 * DrawableProvider for resource file
 */

public class ResourceDrawableProvider extends DrawableProvider {
    private Context context;
    private String packageName;

    public ResourceDrawableProvider(Context c){
        this.context = c;
        this.packageName = AppUtils.getPackageName(context);
    }

    @Override
    public Drawable getDrawable(String fileName) {
        try {
            int id = context.getResources().getIdentifier(fileName, "drawable", packageName);
            return context.getResources().getDrawable(id);
        }catch (OutOfMemoryError e){
            e.printStackTrace();
            System.gc();
        }
        return null;
    }
}
