/*
 * Keeps one shared reporter that writes each non-empty position string to a location cache file
 * whose path is fixed when the instance is first built.
 */
package com.peldatix;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fs.PositionCacheFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

public class PositionReporter {

	private Context context;

	static PositionReporter instance;

	private String cacheFile;

	/**
	 * Later calls only swap in the new context, so cacheFile keeps the path taken from the first
	 * context.
	 */
	public static synchronized PositionReporter getInstance(Context context) {
		if (instance == null) {
			instance = new PositionReporter(context);
		} else {
			instance.setContext(context);
		}
		return instance;
	}

	private PositionReporter(Context context) {
		setContext(context);
		cacheFile = PositionCacheFileManager.getLocationCacheFile(this.context);
	}

	private void setContext(Context context) {
		this.context = context;
	}

	public void report(String position) {
		if (TextUtils.isEmpty(position))
			return;
		FileUtils.writeFile(cacheFile, position, false, "UTF-8");
	}
}
