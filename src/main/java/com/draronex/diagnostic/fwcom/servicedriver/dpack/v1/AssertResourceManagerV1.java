package com.draronex.diagnostic.fwcom.servicedriver.dpack.v1;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.AssertResourceManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * Version 1 packages keep their files directly under the install path, with no asserts folder.
 */
public class AssertResourceManagerV1 extends AssertResourceManager {

    public AssertResourceManagerV1(DiagnosticPackageInfo packageInfo) {
        super(packageInfo);
    }

    @Override
    protected String getAssertResourceBasePath(DiagnosticPackageInfo packageInfo) {
        return packageInfo.getInstallPath();
    }
}
