/*
 * Holds a diagnostic package menu tree that callers set and read, and gives static access to the
 * package cache the factory reports as current in this process.
 */
package com.draronex.appcore;

import com.draronex.diagnostic.dpack.PackageCacheFactory;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

/**
 * 缓存本地安装包列表
 */
public class LocalInstalledDiagnosticPackageCache {

    private DiagnosticPackageMenuNode tree = null;
    public DiagnosticPackageMenuNode getTree(){
        return tree;
    }
    public void setTree(DiagnosticPackageMenuNode tree){
        this.tree = tree;
    }

    public static IPackageCache getPackageCacheInTheSameProcess()
    {
      return PackageCacheFactory.getCurrentPackageCache();
    }
}
