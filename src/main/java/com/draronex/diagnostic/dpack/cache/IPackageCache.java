package com.draronex.diagnostic.dpack.cache;

import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

/**
 * Store of DiagnosticPackageInfo keyed by applicationId. The current culture comes through
 * ICultureObject and is set by PackageCacheFactory on every build call.
 */
public interface IPackageCache extends ICultureObject {
    /**
     * 初始化 Cache
     */
    boolean init();

    /**
     * 添加一个目标包到 Cache
     *
     * @param pi
     */
    boolean add(DiagnosticPackageInfo pi);

    /**
     * 从 Cache 中移除一个目标包
     *
     * @param applicationId
     */
    DiagnosticPackageInfo remove(String applicationId);

    /**
     * 更新包信息，可能需要考虑Cache的类型的不同进行重写
     *
     * @param pi
     * @param checked
     */
    boolean update(DiagnosticPackageInfo pi, boolean checked);

    /**
     * 检查当前 Cache 中是否存在有对应指定语言的数据
     *
     * @param applicationId
     * @param culture
     */
    boolean hasPackageByCulture(String applicationId, String culture);

    /**
     * 根据目标包的 applicationId 查找对应的内部存储
     *
     * @param applicationId
     */
    DiagnosticPackageInfo get(String applicationId);

    /**
     * The filter and menu methods take the culture as an argument on each call, separate from the
     * culture set through ICultureObject.
     */
    DiagnosticPackageInfo[] filterByCulture(String culture);

    DiagnosticPackageInfo filterByCulture(String culture, String applicationId);

    DiagnosticPackageInfo[] filterByKeyword(String keyword);

    DiagnosticPackageMenuNode getMenuTree(String culture);

    DiagnosticPackageInfo[] getPackagesUnderMenu(String tree, String culture);

    String[] getMenuItems(String tree, String culture);

}
