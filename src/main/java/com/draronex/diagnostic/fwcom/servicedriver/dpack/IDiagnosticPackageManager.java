/*
 * Contract to install a package from a path or uninstall one by codeNo.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

public interface IDiagnosticPackageManager {
	void installPackage(String installPackagePath);

	void uninstallPackage(String codeNo);
}
