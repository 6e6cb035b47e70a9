/*
 * Base for locating and opening a diagnostic package's asset files on disk. The subclass decides
 * the base directory from the package info; it is computed once in the constructor and stays fixed
 * afterwards. Relative paths are joined to that directory with a slash and opened as plain file
 * streams.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public abstract class AssertResourceManager {
	private DiagnosticPackageInfo packageInfo;
	private String assertResourceBaseDir;
	
	public DiagnosticPackageInfo getPackageInfo(){
		return packageInfo;
	}
	
	public String getAssertResourceBaseDir(){
		return assertResourceBaseDir;
	}
	
	/**
	 * getAssertResourceBasePath is called here, during superclass construction and before any
	 * subclass field initializers run, so implementations should rely only on the packageInfo
	 * argument.
	 */
	protected AssertResourceManager(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
		this.assertResourceBaseDir = getAssertResourceBasePath(packageInfo);
	}
	
	protected abstract String getAssertResourceBasePath(DiagnosticPackageInfo packageInfo);
	
	/**
	 * Returns null for an empty path, a path that is only "/", or a missing file; otherwise the
	 * caller owns the stream and must close it. One leading slash is dropped, so "/img/a.png"
	 * resolves to base + "/img/a.png".
	 */
	public InputStream openResource(String relativePath) {
		if (TextUtils.isEmpty(relativePath)) {
			return null;
		}
		if(relativePath.startsWith("/")){
			relativePath = relativePath.substring(1);
		}
		if (TextUtils.isEmpty(relativePath)) {
			return null;
		}
		String absolutePath = getAbsolutePath(relativePath);
		InputStream result = null;
		try {
			result = new FileInputStream(absolutePath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	public String getAbsolutePath(String relativePath) {
		return assertResourceBaseDir + "/" + relativePath;
	}
}
