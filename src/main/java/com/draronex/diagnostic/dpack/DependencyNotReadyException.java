/*
 * Checked exception that carries, alongside its message, the names of the dependencies that are
 * not ready and the package info they belong to. The getters return both exactly as the
 * constructor received them.
 */
package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

public class DependencyNotReadyException extends Exception {


    public List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    private List<String> notReadyDependencies;

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    private DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(String s, List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo) {
        super(s);

        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }
}
