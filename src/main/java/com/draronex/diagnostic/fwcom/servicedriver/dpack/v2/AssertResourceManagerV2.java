/*
 * Places a package's asset resources in the "asserts" directory directly under the package's
 * install path.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack.v2;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.AssertResourceManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

public class AssertResourceManagerV2 extends AssertResourceManager {

    public AssertResourceManagerV2(DiagnosticPackageInfo packageInfo) {
        super(packageInfo);
    }

    @Override
    protected String getAssertResourceBasePath(DiagnosticPackageInfo packageInfo) {
        // For an install path "/data/pkg" this gives "/data/pkg/asserts".
        return packageInfo.getInstallPath() + "/" + DiagnosticResourceManagerV2.DIR_ASSERTS;
    }
}
