/*
 * Holds the metadata of one installed diagnostic package, converts it to and from JSON with
 * fastjson, and checks on disk whether the package can be used. The version name and entry
 * assembly are not returned as stored: their getters pass the selected culture to private helpers
 * that look for a culture-specific <PREFIX>_DATA.MDB file in folders whose names start with "v",
 * and pick a folder from that. isLocalPackageValid reads the install path, schema and resolved
 * entry assembly, so those fields should be set before it is called. toShortString gives a compact
 * hand-built JSON-like summary that includes each dependency summary.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class DiagnosticPackageInfo implements Serializable {
    /**
     * Wrapper-typed fields stay null until they are set or parsed, so callers of getters such as
     * isLocked or getLaunchedTimes must handle null before unboxing.
     */
    private Boolean locked;
    private Date lastUpdateTime;
    private Date lastLaunchTime;
    private Date installTime;
    private Boolean running;
    private Integer launchedTimes;
    /**
     * Raw stored version name; getVersionName returns it only when no culture-specific version
     * folder decides otherwise, while toShortString prints it directly.
     */
    private String versionName;
    private Integer versionCode;
    private String applicationId;
    private String installPath;
    private String iconPath;
    private String text;
    private String funcPdfPath; // 功能文档路径

    private String description;
    private String[] keywords;
    private String[] dependencies;
    private String topMenuPath;
    private String[] permissions;
    private Boolean keepUpdateHistory;
    private String[] cultures;
    private String selectedCulture;
    private String schema;
    private boolean resourcePackage; //是否是只包含资源的程序包
    /**
     * Raw stored DLL path; getEntryAssembly may return a path with the same file name inside a
     * different version folder.
     */
    private String entryAssembly;

    public boolean isResourcePackage() {
        return resourcePackage;
    }

    public void setResourcePackage(boolean resourcePackage) {
        this.resourcePackage = resourcePackage;
    }

    public Integer getLaunchedTimes() {
        return launchedTimes;
    }

    public void setLaunchedTimes(int launchedTimes) {
        this.launchedTimes = launchedTimes;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public Date getInstallTime() {
        return installTime;
    }

    public void setInstallTime(Date installTime) {
        this.installTime = installTime;
    }

    public Date getLastLaunchTime() {
        return lastLaunchTime;
    }

    public void setLastLaunchTime(Date lastLaunchTime) {
        this.lastLaunchTime = lastLaunchTime;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public Boolean isRunning() {
        return running;
    }

    public void setRunning(Boolean running) {
        this.running = running;
    }

    public Boolean isLocked() {
        return locked;
    }

    public void setLocked(Boolean locked) {
        this.locked = locked;
    }

    public String getVersionName() {
        // Resolved from the install path and selected culture on every call, so the result follows
        // what is on disk, and toJSON writes this resolved value rather than the field.
        return getCultureVersionName(selectedCulture);
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String[] getCultures() {
        return cultures;
    }

    public void setCultures(String[] cultures) {
        this.cultures = cultures;
    }

    public String getSelectedCulture() {
        return selectedCulture;
    }

    public void setSelectedCulture(String selectedCulture) {
        this.selectedCulture = selectedCulture;
    }

    public Boolean isKeepUpdateHistory() {
        return keepUpdateHistory;
    }

    public void setKeepUpdateHistory(boolean keepUpdateHistory) {
        this.keepUpdateHistory = keepUpdateHistory;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getTopMenuPath() {
        return topMenuPath;
    }

    public void setTopMenuPath(String topMenuPath) {
        this.topMenuPath = topMenuPath;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public String[] getKeywords() {
        return keywords;
    }

    public void setKeywords(String[] keywords) {
        this.keywords = keywords;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public void setDependencies(String[] dependencies) {
        this.dependencies = dependencies;
    }

    public String getEntryAssembly() {
        // Resolved against selectedCulture; with no culture selected it returns an empty string,
        // not the stored path.
        return getCultureAssembly(selectedCulture);
    }

    public void setEntryAssembly(String entryAssembly) {
        this.entryAssembly = entryAssembly;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFuncPdfPath() {
        return funcPdfPath;
    }

    public void setFuncPdfPath(String funcPdfPath) {
        this.funcPdfPath = funcPdfPath;
    }

    private DiagnosticPackageCultureInfo[] cultureInformationList;

    public DiagnosticPackageCultureInfo[] getCultureInformationList() {
        return cultureInformationList;
    }

    public void setCultureInformationList(DiagnosticPackageCultureInfo[] cultureInformationList) {
        this.cultureInformationList = cultureInformationList;
    }

    @JSONField(deserialize = false)
    private DependencySummary[] dependencySummaries;

    public DependencySummary[] getDependencySummaries() {
        return dependencySummaries;
    }

    public void setDependencySummaries(DependencySummary[] dependencySummaries) {
        this.dependencySummaries = dependencySummaries;
    }

    public DiagnosticPackageInfo() {
        // New objects default to SchemaV1, which isLocalPackageValid treats specially for install
        // paths that do not contain "Vehicles".
        this("SchemaV1");
    }

    public DiagnosticPackageInfo(String schema) {
        this.schema = schema;
    }

    public String toJSON() {
        return JSON.toJSONString(this);
    }

    public static DiagnosticPackageInfo parseJSON(String json) {
        return JSON.parseObject(json, DiagnosticPackageInfo.class);
    }

    /**
     * 判断本地程序包是否有效
     * SchemaV1格式且不在Vehicles目录下的程序包，不判断入口DLL
     *
     * @return true表示有效，false表示无效
     */
    public static boolean isLocalPackageValid(DiagnosticPackageInfo info) {
        // Checks run from cheapest to costliest: null info, empty path, then a missing install
        // location on disk.
        if (info == null) return false;
        if (TextUtils.isEmpty(info.getInstallPath()))
            return false;

        if (!FileUtils.fileExists(info.getInstallPath()))
            return false;

        // 不在Vehicles目录下的SchemaV1格式程序包，不再判断DLL路径
        if ("SchemaV1".equals(info.getSchema()) &&
                info.getInstallPath().indexOf("Vehicles") < 0)
            return true;

        // For other schemas, or SchemaV1 packages under a path containing "Vehicles", the link
        // type decides whether an entry assembly is required: with no link info or a TEXT link,
        // getEntryAssembly must resolve to a non-empty path, so an empty selectedCulture makes
        // such a package invalid; any other link type passes.
        DiagnosticPackageManager.DiagnosticPackageLinkInfo linkInfo =
                DiagnosticPackageManager.getLinkInfo(info);
        if (linkInfo == null ||
                linkInfo.linkType == DiagnosticPackageManager.LinkTypes.TEXT) {
            if (TextUtils.isEmpty(info.getEntryAssembly())) return false;

            if (!FileUtils.fileExists(info.getInstallPath())) return false;
        }

        return true;
    }

    public boolean isValid() {
        return isLocalPackageValid(this);
    }

    private String getCultureAssembly(String selectedCulture) {

        // No selected culture gives an empty string, while an empty stored path is returned
        // unchanged and may be null.
        if (TextUtils.isEmpty(selectedCulture))
            return "";
        if (TextUtils.isEmpty(entryAssembly))
            return entryAssembly;
        File dllFile = new File(entryAssembly);


        // The name is built from the reversed culture and uppercased with the English locale, so
        // it does not depend on the device locale; for a prefix "ab" the file is "AB_DATA.MDB".
        String prefixDirName = MiscUtils.reverseCulture(selectedCulture);
        String mdbFileName = prefixDirName.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";
        File mdbFile = new File(dllFile.getParent() + File.separator + mdbFileName);

        // The MDB sits next to the DLL, so the stored path is kept.
        if (mdbFile.exists()) {
            return entryAssembly;
        }
        // 当前版本目录中没有该语言的MDB时，按版本号从高到低在其他版本目录(v*)中查找
        File mdbFileParentFolder = new File(mdbFile.getParent());
        // The folder above the DLL's own folder holds the sibling version folders; for
        // /p/V2.0/a.dll that is /p.
        File vehFolder = new File(mdbFileParentFolder.getParent());

        File[] vFolders = vehFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
            }
        });
        if (vFolders == null || vFolders.length == 0) {
            return entryAssembly;
        }
        // Highest version first: with V10.2, V9.8 and V1.5 where only V9.8 and V1.5 hold the MDB,
        // the loop returns /p/V9.8/a.dll.
        sortVersionFolders(vFolders);

        for (int i = 0; i < vFolders.length; i++) {
            File hasTargetMdbFile = new File(vFolders[i].getPath() + File.separator + mdbFileName);
            if (hasTargetMdbFile.exists()) {
                return vFolders[i].getPath() + File.separator + dllFile.getName();
            }
        }

        // No version folder has the MDB, so the stored path is returned even though its own folder
        // lacks that file.
        return entryAssembly;

    }

    private String getCultureVersionName(String selectedCulture) {
        if (TextUtils.isEmpty(installPath))
            return versionName;
        if (TextUtils.isEmpty(selectedCulture))
            return versionName;
        // Resource-only packages skip the folder lookup and report the stored version name.
        if (resourcePackage)
            return versionName;

        File installFile = new File(installPath);
        String prefixDirName = MiscUtils.reverseCulture(selectedCulture);
        String mdbFileName = prefixDirName.toUpperCase(Locale.ENGLISH) + "_DATA.MDB";
        // Version folders are looked for directly inside the install path, whereas
        // getCultureAssembly starts from the DLL's location.
        File[] vFolders = installFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().toLowerCase(Locale.ENGLISH).startsWith("v");
            }
        });
        if (vFolders == null || vFolders.length == 0) {
            return versionName;
        }
        // A single version folder is returned by name without checking that it contains the MDB.
        if (vFolders.length == 1) {
            return vFolders[0].getName();
        }

        // With several folders, the first one that holds the MDB is used, in the order listFiles
        // returns them rather than sorted by version.
        for (int i = 0; i < vFolders.length; i++) {
            File hasTargetMdbFile = new File(vFolders[i].getPath() + File.separator + mdbFileName);
            if (hasTargetMdbFile.exists()) {
                return vFolders[i].getName();
            }
        }

        return versionName;
    }

    public String toShortString() {
        // Values are inserted as they are, without escaping: a null text, versionName or
        // applicationId appears as the quoted word null, a null launchedTimes as a bare null, and
        // an empty or null funcPdfPath as a JSON null. The raw versionName field is used, not
        // getVersionName.
        String ds = DependencySummary.toShortArrayString(dependencySummaries);
        StringBuilder info = new StringBuilder();
        info.append("{");
        info.append("\"text\":\"").append(text).append('\"');
        info.append(",\"funcPdfPath\":").append(TextUtils.isEmpty(funcPdfPath) ? "null" : ("\"" + funcPdfPath + "\""));
        info.append(",\"versionName\":\"").append(versionName).append('\"');
        info.append(",\"applicationId\":\"").append(applicationId).append('\"');
        info.append(",\"launchedTimes\":").append(launchedTimes);
        info.append(",\"dependencySummaries\":").append(ds);
        info.append('}');
        return info.toString();
    }

    public static class DependencySummary implements Serializable {

        public String id;
        public String version;
        public String text;
        public String iconPath;
        public String funcPdfPath;

        public String vehicle;
        public String region;
        public String menu;
        public String[] keywords;

        public String toShortString() {

            // keywords are left out of the summary, and each null field appears as the quoted word
            // null.
            return "{"
                    + "\"id\":\"" + id + "\""
                    + ",\"version\":\"" + version + "\""
                    + ",\"text\":\"" + text + "\""
                    + ",\"iconPath\":\"" + iconPath + "\""
                    + ",\"funcPdfPath\":\"" + funcPdfPath + "\""
                    + ",\"vehicle\":\"" + vehicle + "\""
                    + ",\"region\":\"" + region + "\""
                    + ",\"menu\":\"" + menu + "\""
                    + "}";
        }

        public static String toShortArrayString(DependencySummary[] arr) {
            // A null array gives null and an empty one gives []; for [a, null] the result is
            // [{...},null], with a comma after every element except the last.
            if (arr == null)
                return "null";

            if (arr.length == 0)
                return "[]";

            StringBuilder sb = new StringBuilder();
            sb.append("[");
            int i = 0;

            for (DependencySummary ds : arr) {
                if (ds == null)
                    sb.append("null");
                else
                    sb.append(ds.toShortString());

                if (i < arr.length - 1)
                    sb.append(",");

                i++;
            }

            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Sorts version folders highest first by the number after the first character, parsed as a
     * float: "V10.2" comes before "V9.8", and "V2.10" (2.1) after "V2.9". An unparsable name sorts
     * last.
     */
    public static void sortVersionFolders(File[] folders) {
        // Passing o2 before o1 to Float.compare reverses the natural order, so larger versions
        // come first.
        Arrays.sort(folders, (o1, o2) -> Float.compare(versionOf(o2), versionOf(o1)));
    }

    /**
     * The first character of the name is skipped. A name that is too short, or that is not a float
     * after that character, such as "v" or "vA", maps to negative infinity, so it sorts after
     * every real version and compares equal to other such names.
     */
    private static float versionOf(File folder) {
        try {
            return Float.parseFloat(folder.getName().substring(1));
        } catch (Exception e) {
            return Float.NEGATIVE_INFINITY;
        }
    }
}
