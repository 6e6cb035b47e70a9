/*
 * Keeps diagnostic package records in memory in a ConcurrentHashMap keyed by application id, and
 * answers queries by culture, keyword and menu path. Subclasses supply load, save and the onAdd,
 * onUpdate and onRemove hooks. add, update and remove change the map first and then call the
 * matching hook. add and remove hold databaseLock, while setCulture and getMenuTree synchronize on
 * the instance. getMenuTree filters packages by culture through filterByCulture, which calls
 * load() when the map is empty and a culture is given, and then turns each package's top menu path
 * into folder nodes with one leaf per package.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class PackageCacheBase implements IPackageCache {
    private static final String TAG = "CACHE";
    /**
     * Maps application id to package record; every query iterates its values, and add, update and
     * remove change its entries.
     */
    private ConcurrentHashMap<String, DiagnosticPackageInfo> database;
    /**
     * Culture last applied by setCulture; it is null until the first non-empty value is set, and
     * get() filters with it.
     */
    private String culture;
    /**
     * Monitor held by add and remove so that the containsKey check and the following put or remove
     * happen together; subclasses reach it through getDatabaseLock.
     */
    private Object databaseLock;

    protected PackageCacheBase() {
        database = new ConcurrentHashMap<>();
        databaseLock = new Object();
    }

    /**
     * 判断诊断包是否有效
     *
     * @param pack 诊断包
     * @return 诊断包是否有效
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo pack) {
        // A package the standard check rejects is still accepted when it is non-null, has a
        // non-empty install path, declares schema "SchemaV1", and its install path does not
        // contain "Vehicles" (case-sensitive). For example, "/data/pkg/Foo" with SchemaV1 becomes
        // valid, but "/data/Vehicles/Foo" stays invalid.
        boolean isValid = DiagnosticPackageInfo.isLocalPackageValid(pack);
        if (!isValid) {
            if (pack != null && !TextUtils.isEmpty(pack.getInstallPath()) && "SchemaV1".equals(pack.getSchema()) &&
                    pack.getInstallPath().indexOf("Vehicles") < 0) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * 获取内部数据
     *
     * @return 内部数据
     */
    public final ConcurrentHashMap<String, DiagnosticPackageInfo> getDatabase() {
        // Returns the live map itself, so edits made through it skip the hooks and databaseLock.
        return database;
    }

    /**
     * 设置内部数据
     *
     * @param value 内部数据
     */
    protected void setDatabase(ConcurrentHashMap<String, DiagnosticPackageInfo> value) {
        // Null is ignored and the current map is kept. The old map is cleared before it is
        // replaced, so a caller still holding it from getDatabase sees it empty.
        if (value == null) {
            return;
        }
        this.database.clear();
        this.database = null;
        this.database = value;
    }

    protected Object getDatabaseLock() {
        return databaseLock;
    }

    @Override
    public String getCulture() {
        return culture;
    }

    @Override
    public synchronized void setCulture(String value) {
        // An empty or unchanged culture is a no-op, so packages are re-localized only when the
        // culture actually changes.
        if (TextUtils.isEmpty(value) || value.equals(this.culture)) {
            return;
        }
        for (DiagnosticPackageInfo pi : database.values()) {
            // Packages already showing the requested culture keep their current fields.
            if (pi.getSelectedCulture() != null && pi.getSelectedCulture().equals(value)) {
                continue;
            }
            DiagnosticPackageCultureInfo target = null;
            if (pi.getCultureInformationList() != null) {
                for (DiagnosticPackageCultureInfo pci : pi.getCultureInformationList()) {
                    if (MiscUtils.matchCulture(pci.getCulture(), value)) {
                        target = pci;
                        break;
                    }
                }
                // When no culture entry matches, the package keeps the text, icon, menu path,
                // keywords, description and PDF path of its previous culture.
                if (target != null) {
                    // 重新设置当前包的当前语言信息
                    pi.setSelectedCulture(target.getCulture());
                    pi.setText(target.getText());
                    pi.setIconPath(target.getIconPath());
                    pi.setTopMenuPath(target.getTopMenuPath());
                    pi.setKeywords(target.getKeywords());
                    pi.setDescription(target.getDescription());
                    pi.setFuncPdfPath(target.getFuncPdfPath());
                }
            }
        }
        // 设置当前语言
        this.culture = value;
    }

    @Override
    public String[] getMenuItems(String parentPath, String currentCulture) {
        // An empty parent path means the root "/", while an empty culture always yields an empty
        // array.
        if (TextUtils.isEmpty(parentPath)) {
            parentPath = "/";
        }
        if (TextUtils.isEmpty(currentCulture)) {
            return new String[0];
        }
        List<String> result = new ArrayList<>();
        for (DiagnosticPackageInfo pi : database.values()) {
            if (pi.getCultureInformationList() == null || pi.getCultureInformationList().length == 0) {
                continue;
            }
            // Only the first culture entry accepted by matchCulture is examined, and every branch
            // below breaks, so each package contributes at most one string.
            for (DiagnosticPackageCultureInfo item : pi.getCultureInformationList()) {
                if (MiscUtils.matchCulture(currentCulture, item.getCulture())) {
                    String itemPath = item.getTopMenuPath();
                    // The entry is rejected if its top menu path is empty, does not start with
                    // parentPath (ignoring case), or continues past parentPath without a '/'
                    // boundary. For example, parent "/Asia" rejects "/Asian" because the character
                    // at index 5 is 'n', but accepts "/Asia/Japan".
                    if (TextUtils.isEmpty(itemPath) || !itemPath.toLowerCase().startsWith(parentPath.toLowerCase())
                            || (itemPath.length() > parentPath.length() && !parentPath.endsWith("/")
                            && itemPath.charAt(parentPath.length()) != '/')) {
                        break;
                    }
                    // Equal length means the package sits directly in this folder, so its
                    // application id is returned instead of a subfolder name.
                    if (itemPath.length() == parentPath.length()) {
                        result.add(pi.getApplicationId());
                        break;
                    }
                    // Otherwise the next path segment below parentPath is returned. For parent
                    // "/Asia" and item "/Asia/Japan/Tools", tmp becomes "/Japan/Tools", then
                    // "Japan/Tools" after the leading slash is stripped, and is cut at index 5 to
                    // give "Japan". A folder name is added once for each package beneath it.
                    String tmp = itemPath.substring(parentPath.length());
                    int index = tmp.indexOf("/");
                    if (index == 0) {
                        tmp = tmp.substring(1);
                        index = tmp.indexOf("/");
                    }
                    if (index > 0) {
                        tmp = tmp.substring(0, index);
                    }
                    result.add(tmp);
                    break;
                }
            }
        }
        String[] ret = new String[0];
        if (result.size() == 0) {
            ret = new String[0];
        } else {
            ret = new String[result.size()];
            result.toArray(ret);
        }
        return ret;
    }

    @Override
    public DiagnosticPackageInfo filterByCulture(String culture, String applicationId) {
        DiagnosticPackageInfo result = null;
        for (DiagnosticPackageInfo pack : database.values()) {
            if (!pack.getApplicationId().equals(applicationId)) {
                continue;
            }
            if (pack.isResourcePackage()) {
                result = pack;
                break;
            }
            String[] cultures = pack.getCultures();
            if (cultures == null || cultures.length == 0) {
                continue;
            }
            for (String item : cultures) {
                if (MiscUtils.matchCulture(culture, item)) {
                    //Entry Assembly或者Dependencies必须存在其一
                    if (!TextUtils.isEmpty(pack.getEntryAssembly()) || (pack.getDependencies() != null && pack.getDependencies().length > 0)) {
                        result = pack;
                    }
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public DiagnosticPackageInfo[] filterByCulture(String culture) {
        DiagnosticPackageInfo[] ret;
        Log.d(TAG, ">>>>>>>>>>>>>>>>>loading:" + culture + ",all=" + database.size());
        if (TextUtils.isEmpty(culture)) {
            ret = new DiagnosticPackageInfo[database.size()];
            database.values().toArray(ret);
        } else {
            if (database == null || database.size() == 0) {
                // Loading happens only here, when a culture is given and the map is empty; the
                // boolean from load() is not checked.
                load();
            }
            List<DiagnosticPackageInfo> result = new ArrayList<>();
            for (DiagnosticPackageInfo pack : database.values()) {
                String[] cultures = pack.getCultures();
                // Resource packages are included before the text and culture checks, so they
                // appear for every culture.
                if (pack.isResourcePackage()) {
                    result.add(pack);
                    continue;
                }
                // Packages with no display text are logged with their install path and left out.
                if (TextUtils.isEmpty(pack.getText())) {
                    Log.e(TAG, ">>>>>>>>The name of the empty：" + pack.getInstallPath());
                    continue;
                }
                if (cultures == null || cultures.length == 0) {
                    continue;
                }

                //Entry Assembly为空，找主包的Entry Assembly
                if (TextUtils.isEmpty(pack.getEntryAssembly())) {
                    if (pack.getDependencies() != null && pack.getDependencies().length > 0) {
                        String mainPackageId = pack.getDependencies()[0];
                        DiagnosticPackageInfo mainPackage = database.get(mainPackageId);
                        if (mainPackage != null) {
                            pack.setEntryAssembly(mainPackage.getEntryAssembly());
                        }
                    }
                }
                // Inclusion follows the same rule as the single-package overload: a matching
                // culture, plus an entry assembly or a dependency.
                for (String item : cultures) {
                    if (MiscUtils.matchCulture(culture, item)) {
                        //Entry Assembly或者Dependencies必须存在其一
                        if (!TextUtils.isEmpty(pack.getEntryAssembly())
                                || (pack.getDependencies() != null && pack.getDependencies().length > 0)) {
                            result.add(pack);
                        }
                        break;
                    }
                }
            }
            Log.d(TAG, ">>>>>>>>>>>>>>>>>loading result:" + result.size());

            if (result.size() == 0) {
                ret = new DiagnosticPackageInfo[0];
            } else {
                ret = new DiagnosticPackageInfo[result.size()];
                result.toArray(ret);
            }
        }
        return ret;
    }

    @Override
    public DiagnosticPackageInfo[] filterByKeyword(String keyword) {
        DiagnosticPackageInfo[] ret;
        // An empty keyword returns every package. Otherwise matching is whole-word equality that
        // ignores case, so "abs" matches "ABS" but not "ABS Test".
        if (TextUtils.isEmpty(keyword)) {
            ret = new DiagnosticPackageInfo[database.size()];
            database.values().toArray(ret);
        } else {
            String tmp = keyword.toLowerCase();
            List<DiagnosticPackageInfo> result = new ArrayList<>();
            for (DiagnosticPackageInfo pack : database.values()) {
                String[] keywords = pack.getKeywords();
                if (keywords == null || keywords.length == 0) {
                    continue;
                }
                for (String item : keywords) {
                    if (tmp.equals(item.toLowerCase())) {
                        result.add(pack);
                        break;
                    }
                }
            }
            if (result.size() == 0) {
                ret = new DiagnosticPackageInfo[0];
            } else {
                ret = new DiagnosticPackageInfo[result.size()];
                result.toArray(ret);
            }
        }
        return ret;
    }

    //装载数据
    protected abstract boolean load();

    //add数据时调用
    protected abstract boolean onAdd(DiagnosticPackageInfo item);

    //update数据时调用
    protected abstract boolean onUpdate(DiagnosticPackageInfo item);

    //remove时调用
    protected abstract boolean onRemove(DiagnosticPackageInfo item);

    //保存数据
    protected abstract boolean save();

    @Override
    public boolean add(DiagnosticPackageInfo item) {
        if (item == null) {
            return false;
        }
        synchronized (databaseLock) {
            if (database.containsKey(item.getApplicationId())) {
                return update(item, false);
            }
            database.put(item.getApplicationId(), item);
            return onAdd(item);
        }
    }

    @Override
    public boolean update(DiagnosticPackageInfo item, boolean ignoreNull) {
        if (item == null) {
            return false;
        }
        boolean flag = false;
        String applicationId = item.getApplicationId();
        // An unknown id returns false; update never inserts.
        if (!database.containsKey(applicationId)) {
            return false;
        }
        DiagnosticPackageInfo target = database.get(applicationId);
        if (!ignoreNull || item.getText() != null) {
            target.setText(item.getText());
            flag = true;
        }
        if (!ignoreNull || item.getIconPath() != null) {
            target.setIconPath(item.getIconPath());
            flag = true;
        }
        if (!ignoreNull || item.getTopMenuPath() != null) {
            target.setTopMenuPath(item.getTopMenuPath());
            flag = true;
        }
        if (!ignoreNull || item.getKeywords() != null) {
            target.setKeywords(item.getKeywords());
            flag = true;
        }
        if (!ignoreNull || item.getDescription() != null) {
            target.setDescription(item.getDescription());
            flag = true;
        }
        if (!ignoreNull || item.getFuncPdfPath() != null) {
            target.setFuncPdfPath(item.getFuncPdfPath());
            flag = true;
        }
        if (!ignoreNull || item.getInstallPath() != null) {
            target.setInstallPath(item.getInstallPath());
            flag = true;
        }
        if (!ignoreNull || item.getVersionName() != null) {
            target.setVersionName(item.getVersionName());
            flag = true;
        }
        if (!ignoreNull || item.getVersionCode() != null) {
            target.setVersionCode(item.getVersionCode());
            flag = true;
        }
        // Cultures are copied without setting flag, so an item whose only non-null field is
        // cultures changes the record but returns false without calling onUpdate.
        if (!ignoreNull || item.getCultures() != null) {
            target.setCultures(item.getCultures());
        }
        if (!ignoreNull || item.getSelectedCulture() != null) {
            target.setSelectedCulture(item.getSelectedCulture());
            flag = true;
        }
        if (!ignoreNull || item.getInstallTime() != null) {
            target.setInstallTime(item.getInstallTime());
            flag = true;
        }
        if (!ignoreNull || item.getLastLaunchTime() != null) {
            target.setLastLaunchTime(item.getLastLaunchTime());
            flag = true;
        }
        if (!ignoreNull || item.getLastUpdateTime() != null) {
            target.setLastUpdateTime(item.getLastUpdateTime());
            flag = true;
        }
        if (!ignoreNull || item.isRunning() != null) {
            target.setRunning(item.isRunning());
            flag = true;
        }
        if (!ignoreNull || item.isLocked() != null) {
            target.setLocked(item.isLocked());
            flag = true;
        }
        if (!ignoreNull || item.isKeepUpdateHistory() != null) {
            target.setKeepUpdateHistory(item.isKeepUpdateHistory());
            flag = true;
        }
        if (!ignoreNull || item.getLaunchedTimes() != null) {
            target.setLaunchedTimes(item.getLaunchedTimes());
            flag = true;
        }
        if (!ignoreNull || item.getPermissions() != null) {
            target.setPermissions(item.getPermissions());
            flag = true;
        }
        if (!ignoreNull || item.getDependencies() != null) {
            target.setDependencies(item.getDependencies());
            flag = true;
        }
        if (!ignoreNull || item.getEntryAssembly() != null) {
            target.setEntryAssembly(item.getEntryAssembly());
            flag = true;
        }
        if (!ignoreNull || item.getCultureInformationList() != null) {
            target.setCultureInformationList(item.getCultureInformationList());
            flag = true;
        }
        // Returns onUpdate's result when any flagged field was copied, and false otherwise.
        if (flag) {
            return onUpdate(target);
        }
        return false;
    }

    @Override
    public DiagnosticPackageInfo remove(String applicationId) {
        DiagnosticPackageInfo result = null;
        synchronized (databaseLock) {
            if (!database.containsKey(applicationId)) {
                return result;
            }
            result = database.get(applicationId);
            database.remove(applicationId);
            onRemove(result);
        }
        return result;
    }

    @Override
    public boolean hasPackageByCulture(String culture, String applicationId) {
        // Resource packages count for every culture. Other packages must list the culture exactly,
        // ignoring case, through ArrayUtil instead of the matchCulture rule used elsewhere.
        if (!database.containsKey(applicationId) || database.get(applicationId) == null) {
            return false;
        }
        DiagnosticPackageInfo target = database.get(applicationId);
        if (target.isResourcePackage()) {
            return true;
        }
        return ArrayUtil.containsIgnoreCase(target.getCultures(), culture);
    }

    @Override
    public DiagnosticPackageInfo get(String applicationId) {
        // Filters with the culture last set by setCulture, so a cached package is returned only if
        // it passes filterByCulture for that culture.
        return filterByCulture(this.culture, applicationId);
    }

    @Override
    public DiagnosticPackageInfo[] getPackagesUnderMenu(String path, String currentCulture) {
        if (TextUtils.isEmpty(path)) {
            path = "/";
        }
        if (TextUtils.isEmpty(currentCulture)) {
            return new DiagnosticPackageInfo[0];
        }
        List<DiagnosticPackageInfo> result = new ArrayList<>();
        for (DiagnosticPackageInfo pi : database.values()) {
            if (pi.getCultureInformationList() == null || pi.getCultureInformationList().length == 0) {
                continue;
            }
            for (DiagnosticPackageCultureInfo item : pi.getCultureInformationList()) {
                if (!MiscUtils.matchCulture(currentCulture, item.getCulture())) {
                    continue;
                }
                if (!TextUtils.isEmpty(item.getTopMenuPath()) && item.getTopMenuPath().toLowerCase().equals(path.toLowerCase())) {
                    result.add(pi);
                }
                break;
            }
        }
        DiagnosticPackageInfo[] ret;
        if (result.size() == 0) {
            ret = new DiagnosticPackageInfo[0];
        } else {
            ret = new DiagnosticPackageInfo[result.size()];
            result.toArray(ret);
        }
        return ret;
    }

    @Override
    public synchronized DiagnosticPackageMenuNode getMenuTree(String currentCulture) {
        DiagnosticPackageMenuNode result = new DiagnosticPackageMenuNode();
        result.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
        result.setPackageInfo(null);
        result.setParent(null);
        result.setPath("/");
        result.setText("/");
        result.setType((byte) 0);
        DiagnosticPackageInfo[] items = filterByCulture(currentCulture);
        buildTree(result, items, currentCulture);
        return result;
    }

    private void buildTree(DiagnosticPackageMenuNode root, DiagnosticPackageInfo[] items, String currentCulture) {
        // For each package, the first culture entry that matches currentCulture supplies the
        // folder path and label; packages with no such entry are left out of the tree.
        for (DiagnosticPackageInfo pi : items) {
            DiagnosticPackageCultureInfo target = null;
            if (pi.getCultureInformationList() == null) {
                continue;
            }
            for (DiagnosticPackageCultureInfo item : pi.getCultureInformationList()) {
                if (MiscUtils.matchCulture(item.getCulture(), currentCulture)) {
                    target = item;
                    break;
                }
            }
            if (target == null) {
                continue;
            }
            DiagnosticPackageMenuNode parent = buildFolderTree(root, target.getTopMenuPath());
            DiagnosticPackageMenuNode node = new DiagnosticPackageMenuNode();
            // A leaf (type 1) has the path topMenuPath plus "/" plus the id, so "/Asia" with id
            // "X1" gives "/Asia/X1", and topMenuPath "/" gives "//X1".
            node.setPath(target.getTopMenuPath() + "/" + pi.getApplicationId());
            node.setChildren(null);
            node.setType((byte) 1);
            node.setText(target.getText());
            node.setParent(parent);
            // The leaf holds a trimmed copy of the package instead of the cached record.
            node.setPackageInfo(getShortPackageInfo(pi, target));
            parent.getChildren().add(node);
        }
    }

    private DiagnosticPackageMenuNode buildFolderTree(DiagnosticPackageMenuNode root, String path) {
        DiagnosticPackageMenuNode folder;
        // "/" maps to the root itself. Any other path is walked segment by segment; empty segments
        // are skipped, so "/Asia//Japan" and "Asia/Japan" both resolve to the folders "/Asia" and
        // "/Asia/Japan".
        if (path.equals("/")) {
            folder = root;
        } else {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            String[] items = path.split("/");
            String folderPath = "";
            for (int i = 0; i < items.length; i++) {
                if (TextUtils.isEmpty(items[i])) {
                    continue;
                }
                folderPath = folderPath + "/" + items[i];
                DiagnosticPackageMenuNode tmp = null;
                if (root.getChildren() != null && root.getChildren().size() != 0) {
                    for (DiagnosticPackageMenuNode item : root.getChildren()) {
                        // An existing child is reused when its path matches ignoring case. A new
                        // folder keeps the segment's casing from the first package that created
                        // it.
                        if (item.getPath().toLowerCase().equals(folderPath.toLowerCase())) {
                            tmp = item;
                            break;
                        }
                    }
                }
                if (tmp == null) {
                    tmp = new DiagnosticPackageMenuNode();
                    tmp.setPath(folderPath);
                    tmp.setChildren(new ArrayList<DiagnosticPackageMenuNode>());
                    tmp.setType((byte) 0);
                    tmp.setText(items[i]);
                    tmp.setParent(root);
                    tmp.setPackageInfo(null);
                    root.getChildren().add(tmp);
                }
                // Descends into the found or new folder, so the next segment is looked up one
                // level deeper.
                root = tmp;
            }
            folder = root;
        }
        return folder;
    }

    /**
     * Builds a new record: text, function PDF path and selected culture come from theCulture, and
     * entry assembly, id, dependencies, install path, launch count, running flag, schema, top menu
     * path and version come from fullPackage. Keywords, icon, description, cultures and the
     * culture list are not copied.
     */
    private DiagnosticPackageInfo getShortPackageInfo(DiagnosticPackageInfo fullPackage, DiagnosticPackageCultureInfo theCulture) {
        if (fullPackage == null) {
            return null;
        }
        DiagnosticPackageInfo result = new DiagnosticPackageInfo();
        result.setEntryAssembly(fullPackage.getEntryAssembly());
        result.setApplicationId(fullPackage.getApplicationId());
        result.setFuncPdfPath(theCulture.getFuncPdfPath());
        result.setSelectedCulture(theCulture.getCulture());
        result.setDependencies(fullPackage.getDependencies());
        result.setInstallPath(fullPackage.getInstallPath());
        result.setLaunchedTimes(fullPackage.getLaunchedTimes());
        result.setRunning(fullPackage.isRunning());
        result.setSchema(fullPackage.getSchema());
        result.setText(theCulture.getText());
        result.setTopMenuPath(fullPackage.getTopMenuPath());
        result.setVersionCode(fullPackage.getVersionCode());
        result.setVersionName(fullPackage.getVersionName());
        return result;
    }
}
