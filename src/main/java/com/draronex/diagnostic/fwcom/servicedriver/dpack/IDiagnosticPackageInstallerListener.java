/*
 * Listener notified when a package install or uninstall completes, with the installer's event
 * arguments.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.util.EventListener;

public interface IDiagnosticPackageInstallerListener extends EventListener {
	void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments e);

	void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments e);
}
