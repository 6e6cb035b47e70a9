/*
 * Callbacks for package manager events. They cover batch install stages, ready and disconnect,
 * tree and info results delivered with their notification, and single install or uninstall
 * outcomes with an error code and message.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

public interface IDiagnosticPackageManagerCallbacks {
	void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments e);

	void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments e);

	void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments e);

	void onPMDisconnect();

	void onPMReady();

	void onPMGetPackageTree(DiagnosticPackageMenuNode menu, DiagnosticPackageServiceNotification notification);

	void onPMGetPackageInfo(DiagnosticPackageInfo installedInfo, DiagnosticPackageServiceNotification notification);

	void onPMInstallCompleted(String codeNo, String localPath, boolean installSuccess, boolean conflictDiagnostic,
			int errorCode, String errorMessage);

	void onPMUninstallCompleted(String codeNo, boolean uninstallSuccess, int errorCode, String errorMessage);
}
