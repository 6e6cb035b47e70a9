/*
 * Abstract base that binds a package to its install path as the resource root; subclasses resolve
 * library and drawable URIs, typed values and raw streams by key. The constructor dereferences
 * packageInfo, so it must be non-null.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.File;
import java.io.InputStream;

public abstract class DiagnosticResourceManager {
	private DiagnosticPackageInfo packageInfo;
	private String resourceBaseDir;
	private File resourceBaseDirFile;

	public DiagnosticPackageInfo getPackageInfo() {
		return packageInfo;
	}

	/**
	 * Replaces only the package; resourceBaseDir and its File keep the path taken in the
	 * constructor.
	 */
	public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public String getResourceBaseDir() {
		return resourceBaseDir;
	}

	public File getResourceBaseDirFile() {
		return resourceBaseDirFile;
	}


	protected DiagnosticResourceManager(DiagnosticPackageInfo packageInfo) {
		super();
		this.packageInfo = packageInfo;
		this.resourceBaseDir = packageInfo.getInstallPath();
		this.resourceBaseDirFile = new File(resourceBaseDir);
	}

	public abstract String getLibUri(String libPath);

	public abstract AssertResourceManager getAssertManager();

	public abstract String getStringValue(String resourceId);

	public abstract Integer getIntegerValue(String resourceId);

	public abstract Float getFloatValue(String resourceId);

	public abstract Double getDoubleValue(String resourceId);

	public abstract InputStream openRawResource(String resourceKey);

	public abstract String getRawResourceUri(String resourceKey);

	public abstract String getDrawableUri(String resourceKey);
}
