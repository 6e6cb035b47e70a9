/*
 * Reads a version-1 diagnostic package from folders and files under the install path and builds a
 * DiagnosticPackageInfo from them. getPackageInfo first resolves the newest "v" version folder and
 * prunes older ones. It then reads each .cfg file as one culture and picks the culture that
 * matches the requested one. Dependencies come from link.txt or link.json and the function PDF
 * from the version folder. The result is cached in packageInfo, so whichever of getPackageInfo or
 * getNonDiagnosticPackageInfo runs first decides what both return later.
 */
package com.draronex.diagnostic.dpack.v1;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.dpack.DiagnosticPackageParser;
import com.draronex.diagnostic.dpack.PinYinHelper;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.ApplicationManifest;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticPackageParserV1 extends DiagnosticPackageParser {
    private static final String TAG = "PackageParserV1";
    /**
     * Built once per instance and then reused by both info methods; reset to null only when no
     * version folder exists, so a later call scans again.
     */
    private DiagnosticPackageInfo packageInfo;
    /**
     * Name of the version folder being installed: pruning skips it, and it becomes
     * newestVersionDir when it is not the highest sorted folder. Must be non-null once any version
     * folder exists, because it is compared with equals.
     */
    private String installVersion;
    /**
     * Chooses the PDF name suffix in getPDFType; must be non-null, since the switch unboxes it.
     */
    private Integer prodMacro;

    public DiagnosticPackageParserV1(String installPath, String model, String culture, String installVersion,Integer prodMacro) {
        super(installPath, model, culture);
        this.installVersion = installVersion;
        // Starts unset so that the first getNewestVersionDir call scans the disk instead of
        // returning a cached folder.
        this.newestVersionDir = null;
        this.prodMacro = prodMacro;
    }

    /**
     * Folder that holds the active version. getEntryAssemblyPath, getDependencies, getVersionCode
     * and the instance PDF lookup all return null while it is unset.
     */
    private File newestVersionDir;

    @Override
    public synchronized ApplicationManifest getManifest() {
        // Version-1 packages carry no manifest, so this is always null.
        return null;
    }

    @Override
    public synchronized DiagnosticPackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = new DiagnosticPackageInfo("SchemaV1");
            // Must run before getCulturesInformation, because parseCultureInfo's PDF lookup and
            // getDependencies read newestVersionDir.
            processMultiVersions();
            if (this.newestVersionDir == null) {
                Log.d(TAG, "version dir not found,it is a invalid package.");
                // Clearing the half-built info makes the next call retry from the start instead of
                // returning an empty object.
                packageInfo = null;
                return null;
            }
            DiagnosticPackageCultureInfo selectedCultureInfo = null;

            DiagnosticPackageCultureInfo[] cultureInfoArray = getCulturesInformation();
            if (cultureInfoArray != null && cultureInfoArray.length > 0) {
                // The first .cfg culture is the default; it is replaced by the first entry that
                // matches the requested culture, and it stays when none match.
                selectedCultureInfo = cultureInfoArray[0];

                if (!MiscUtils.matchCulture(selectedCultureInfo.getCulture(), getCuture())) {
                    for (DiagnosticPackageCultureInfo cultureInfo : cultureInfoArray) {
                        if (MiscUtils.matchCulture(cultureInfo.getCulture(), getCuture())) {
                            selectedCultureInfo = cultureInfo;
                            break;
                        }
                    }
                }
                // Lists every available culture, not only the selected one.
                String[] cultures = new String[cultureInfoArray.length];
                for (int i = 0; i < cultures.length; ++i) {
                    cultures[i] = cultureInfoArray[i].getCulture();
                }

                packageInfo.setCultures(cultures);
            }

            // Null only when the install path has no .cfg files. The version, path and id fields
            // below are still filled in that case.
            if (selectedCultureInfo != null) {
                packageInfo.setDescription(selectedCultureInfo.getDescription());
                packageInfo.setKeywords(selectedCultureInfo.getKeywords());
                packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                packageInfo.setIconPath(selectedCultureInfo.getIconPath());
                packageInfo.setText(selectedCultureInfo.getText());
                packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
                packageInfo.setDependencies(getDependencies(selectedCultureInfo.getCulture()));
                packageInfo.setFuncPdfPath(selectedCultureInfo.getFuncPdfPath());

            }
            packageInfo.setEntryAssembly(getEntryAssemblyPath());
            // The version name is the folder name itself (for example "v12"); the numeric code is
            // always 0.
            packageInfo.setVersionName(getVersionCode());
            packageInfo.setVersionCode(0);
            packageInfo.setPermissions(getPermissions());
            packageInfo.setLocked(false);
            packageInfo.setLaunchedTimes(0);
            packageInfo.setLastUpdateTime(new Date());
            packageInfo.setInstallTime(new Date());
            packageInfo.setInstallPath(getInstallPath());
            packageInfo.setRunning(false);
            packageInfo.setKeepUpdateHistory(false);
            packageInfo.setCultureInformationList(cultureInfoArray);
            // The id is the last segment of the install path, as derived in getApplicationId.
            packageInfo.setApplicationId(getApplicationId());
        }


        return packageInfo;
    }

    /**
     * Builds info for a resource package described by user data instead of .cfg files, with one
     * culture taken from the requested culture. Unlike getPackageInfo, it does not resolve
     * newestVersionDir, so getDependencies returns null here unless that folder was set earlier.
     */
    public synchronized DiagnosticPackageInfo getNonDiagnosticPackageInfo(InstallUserData userData) {
        if (packageInfo == null) {
            packageInfo = new DiagnosticPackageInfo("SchemaV1");

            DiagnosticPackageCultureInfo[] cultureInfoArray = new DiagnosticPackageCultureInfo[1];
            DiagnosticPackageCultureInfo cultureInfo = parseCultureInfo(userData);
            cultureInfoArray[0] = cultureInfo;
            DiagnosticPackageCultureInfo selectedCultureInfo = cultureInfoArray[0];

            // The array holds one entry, so this loop can only land back on that same entry.
            if (!MiscUtils.matchCulture(selectedCultureInfo.getCulture(), getCuture())) {
                for (DiagnosticPackageCultureInfo _cultureInfo : cultureInfoArray) {
                    if (MiscUtils.matchCulture(_cultureInfo.getCulture(), getCuture())) {
                        selectedCultureInfo = _cultureInfo;
                        break;
                    }
                }
            }

            if (selectedCultureInfo != null) {
                packageInfo.setDescription(selectedCultureInfo.getDescription());
                packageInfo.setKeywords(selectedCultureInfo.getKeywords());
                packageInfo.setTopMenuPath(selectedCultureInfo.getTopMenuPath());
                packageInfo.setIconPath(selectedCultureInfo.getIconPath());
                packageInfo.setText(selectedCultureInfo.getText());
                packageInfo.setSelectedCulture(selectedCultureInfo.getCulture());
                packageInfo.setDependencies(getDependencies(selectedCultureInfo.getCulture()));
            }

            packageInfo.setEntryAssembly("");
            packageInfo.setVersionName(userData.Version);
            packageInfo.setVersionCode(0);
            packageInfo.setPermissions(getPermissions());
            packageInfo.setLocked(false);
            packageInfo.setLaunchedTimes(0);
            packageInfo.setLastUpdateTime(new Date());
            packageInfo.setInstallTime(new Date());
            packageInfo.setResourcePackage(true);
            // Resource packages live in a subfolder named by CodeNo, which also serves as the
            // application id below.
            packageInfo.setInstallPath(getInstallPath()+"/"+userData.CodeNo);
            packageInfo.setRunning(false);
            packageInfo.setKeepUpdateHistory(false);
            packageInfo.setCultureInformationList(cultureInfoArray);
            packageInfo.setApplicationId(userData.CodeNo);

            String[] cultures = new String[cultureInfoArray.length];
            for (int i = 0; i < cultures.length; ++i) {
                cultures[i] = cultureInfoArray[i].getCulture();
            }

            packageInfo.setCultures(cultures);
        }
        return packageInfo;
    }

    private String getEntryAssemblyPath() {
        if (this.newestVersionDir == null) {
            return null;
        }
        // The entry point is libscan.so inside the version folder; a missing file yields null
        // rather than a path that doesn't exist.
        String path = this.newestVersionDir.getAbsolutePath() + "/libscan.so";
        if (!FileUtils.fileExists(path)) {
            return null;
        }
        return path;
    }

    private String getApplicationId() {
        // For example, "/data/pkgs/ABC" yields "ABC". A path ending in "/" yields an empty string.
        int lastIndexOf = getInstallPath().lastIndexOf("/");
        return getInstallPath().substring(lastIndexOf + 1);
    }

    /**
     * Sorts descending by the number after the first character, as
     * DiagnosticPackageInfo.sortVersionFolders does.
     */
    public static void sort(File[] array) {
        DiagnosticPackageInfo.sortVersionFolders(array);
    }

    /**
     * Returns the cached folder when one exists. Otherwise it lists the subfolders whose names
     * start with "v" in any case. After a descending sort, index 0 holds the highest version.
     * Every other folder except installVersion is pruned: a folder with no .MDB files is deleted
     * whole. In other folders, files named with the reverseCulture + "_" prefix are deleted, and
     * the folder is then checked again.
     */
    private File getNewestVersionDir() {
        if (this.newestVersionDir != null) {
            return this.newestVersionDir;
        }
        File dir = new File(getInstallPath());
        File[] fileArray = dir
                .listFiles(pathname -> pathname.isDirectory() && pathname.getName().toLowerCase().startsWith("v"));
        if (fileArray == null || fileArray.length == 0) {
            return null;
        }

        if (fileArray.length > 1) {
            sort(fileArray);
            // Files in older versions whose upper-cased names start with this value plus "_" are
            // deleted.
            String reverseCulture = MiscUtils.reverseCulture(getCuture());

            // Starting at 1 keeps the highest folder; the check below also keeps the folder of
            // installVersion.
            for (int i = 1; i < fileArray.length; i++) {
                if (!fileArray[i].getName().equals(this.installVersion)) {
                    File[] cultureFileArray = fileArray[i].listFiles((pathname) -> {
                        return pathname.getName().toUpperCase(Locale.ENGLISH).endsWith(".MDB");
                    });
                    if (cultureFileArray == null || cultureFileArray.length == 0) {
                        Log.d(TAG, "Delete：" + fileArray[i].getPath());
                        if (!FileUtils.deleteDirectory(fileArray[i].getPath())) {
                            Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + fileArray[i].getPath());
                        }
                    } else {
                        File[] languageFileArray = fileArray[i].listFiles();
                        if (languageFileArray != null) {
                            for (int j = 0; j < languageFileArray.length; ++j) {
                                if (languageFileArray[j].getName().toUpperCase(Locale.ENGLISH)
                                        .startsWith(reverseCulture + "_")) {
                                    Log.d(TAG, "Delete：" + languageFileArray[j].getPath());
                                    if (!FileUtils.delete(languageFileArray[j].getPath())) {
                                        Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + languageFileArray[j].getPath());
                                    }
                                }
                            }
                        }
                    }
                    // Rescans after the language deletions, because they may have removed the last
                    // .MDB file; a folder left without one is deleted.
                    cultureFileArray = fileArray[i].listFiles((pathname) -> {
                        return pathname.getName().toUpperCase(Locale.ENGLISH).endsWith(".MDB");
                    });
                    if (cultureFileArray == null || cultureFileArray.length == 0) {
                        Log.d(TAG, "Delete：" + fileArray[i].getPath());
                        if (!FileUtils.deleteDirectory(fileArray[i].getPath())) {
                            Log.e(TAG, ">>>>>>>>>>>>Delete failed:" + fileArray[i].getPath());
                        }
                    }
                }
            }

        }
        // When installVersion is not the top folder, the result is a File built from the parent
        // path and installVersion, and that folder may not exist on disk. For example, with
        // folders v3 and v2 and installVersion "v2", the result is parent/v2, and v3 stays, since
        // index 0 is never pruned.
        if (!this.installVersion.equals(fileArray[0].getName())) {
            this.newestVersionDir = new File(fileArray[0].getParent() + File.separator + this.installVersion);
            return this.newestVersionDir;
        }
        this.newestVersionDir = fileArray[0];
        return this.newestVersionDir;
    }

    /**
     * Static variant: deletes every version folder except the highest, with no regard for
     * installVersion or .MDB content, and caches nothing.
     */
    private static File getNewestVersionDir(File installPathFile) {
        File[] fileArray = installPathFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && pathname.getName().toLowerCase().startsWith("v");
            }
        });
        if (fileArray == null || fileArray.length == 0) {
            return null;
        }
        if (fileArray.length > 1) {
            sort(fileArray);
            for (int i = 1; i < fileArray.length; i++) {
                if (!FileUtils.deleteDirectory(fileArray[i].getPath())) {
                    Log.e(TAG, ">>>>>>>>>>>>getNewestVersionDir:Delete failed:" + fileArray[i].getPath());
                }
            }
        }
        return fileArray[0];
    }

    private void processMultiVersions() {
        this.newestVersionDir = getNewestVersionDir();
    }

    /**
     * Prefers link.txt over link.json in the version folder and reads it in the charset derived
     * from the culture. Each dependency is reduced to its last path segment. Returns null when
     * there is no folder, no link file, empty text or unparsable JSON.
     */
    private String[] getDependencies(String culture) {

        if (this.newestVersionDir == null) {
            return null;
        }
        String linkPath = this.newestVersionDir.getAbsolutePath() + "/link.txt";
        boolean hasLinkFile = false;
        boolean isTextLink = false;

        if (FileUtils.fileExists(linkPath)) {
            hasLinkFile = true;
            isTextLink = true;
        } else {
            linkPath = this.newestVersionDir.getAbsolutePath() + "/link.json";
            if (FileUtils.fileExists(linkPath)) {
                hasLinkFile = true;
                isTextLink = false;
            }
        }
        if (!hasLinkFile) {
            return null;
        }
        File linkFile = new File(linkPath);
        String linkText = FileUtils.readAllText(linkFile, MiscUtils.cultureToCharsetName(culture));
        if (TextUtils.isEmpty(linkText)) {
            Log.w(TAG, "the package has link file,but it is empty." + linkPath);
            return null;
        }
        if (isTextLink) {
            // After the trailing lines are trimmed, backslashes become slashes, so "..\libs\ABC"
            // yields the single dependency "ABC".
            linkText = MiscUtils.trimEndLines(linkText).replace('\\', '/');
            String dependency = linkText.substring(linkText.lastIndexOf('/') + 1);
            return new String[]{dependency};
        }
        try {
            String[] dependencies = null;
            // A leading "[" means an array of objects, each with a "path" key; otherwise the text
            // is one object with a "path" key.
            if (linkText.trim().startsWith("[")) {
                JSONArray jsonArray = new JSONArray(linkText);
                dependencies = new String[jsonArray.length()];
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String dependency = jsonObject.getString("path");
                    dependency = dependency.substring(dependency.lastIndexOf("/") + 1);
                    dependencies[i] = dependency;
                }
            } else {
                dependencies = new String[1];
                JSONObject jsonObject = new JSONObject(linkText);
                String dependency = jsonObject.getString("path");
                dependency = dependency.substring(dependency.lastIndexOf("/") + 1);
                dependencies[0] = dependency;
            }

            return dependencies;
        } catch (JSONException e) {
            e.printStackTrace();
            Log.w(TAG, "the package has link.json file,but parse failed." + linkPath);
            return null;
        }
    }

    private String[] getPermissions() {
        return new String[]{"diagnostic.permission.WRITE_STORAGE", "diagnostic.permission.ACCESS_NETWORK"};
    }

    /**
     * The culture argument is ignored. The result is the parent of the install path with any
     * trailing "/" removed first, so "/a/b/pkg/" gives "/a/b".
     */
    private String getTopMenuPath(String culture) {
        String installPath = getInstallPath();
        if (installPath.endsWith("/")) {
            installPath = installPath.substring(0, installPath.length() - 1);
        }
        return installPath.substring(0, installPath.lastIndexOf("/"));
    }

    private String getVersionCode() {
        if (this.newestVersionDir == null) {
            return null;
        }
        return this.newestVersionDir.getName();
    }

    /**
     * Each .cfg file found through the install path yields one culture entry, in the order
     * findFiles returns them; null when none exist.
     */
    private DiagnosticPackageCultureInfo[] getCulturesInformation() {
        File installDir = new File(getInstallPath());
        File[] cfgFileArray = getConfigFiles(getInstallPath());
        if (cfgFileArray == null || cfgFileArray.length == 0) {
            return null;
        }
        DiagnosticPackageCultureInfo[] cultureInfoArray = new DiagnosticPackageCultureInfo[cfgFileArray.length];
        for (int i = 0; i < cfgFileArray.length; ++i) {
            cultureInfoArray[i] = parseCultureInfo(installDir, cfgFileArray[i]);
        }

        return cultureInfoArray;
    }

    /**
     * The culture comes from the config file name, and the description is that file's full text,
     * read in the culture's charset. Keywords hold the description and, for "zh" cultures with
     * text, its full pinyin and first-letter pinyin as well.
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(File installPath, File configPath) {
        DiagnosticPackageCultureInfo cultureinfo = new DiagnosticPackageCultureInfo();
        String culture = getCultureFormFileName(configPath.getName());
        cultureinfo.setCulture(fixCulture(culture));
        cultureinfo.setDescription(MiscUtils
                .trimEndLines(FileUtils.readAllText(configPath, MiscUtils.cultureToCharsetName(cultureinfo.getCulture()))));

        // The icon path is shared by all cultures and does not depend on the config file.
        String iconFilename = getIconFileName();
        if (!TextUtils.isEmpty(iconFilename)) {
            cultureinfo.setIconPath(getInstallPath() + "/" + iconFilename);
        } else {
            cultureinfo.setIconPath("");
        }
        List<String> keywords = new ArrayList<>();
        keywords.add(cultureinfo.getDescription());
        if (cultureinfo.getCulture().startsWith("zh") && !TextUtils.isEmpty(cultureinfo.getDescription())) {
            keywords.add(PinYinHelper.toPinyin(cultureinfo.getDescription(), ""));
            keywords.add(PinYinHelper.toPinyinFirstLetter(cultureinfo.getDescription()));
        }

        String arrayValues[] = new String[keywords.size()];
        keywords.toArray(arrayValues);
        cultureinfo.setKeywords(arrayValues);
        keywords.clear();
        cultureinfo.setText(cultureinfo.getDescription());

        cultureinfo.setTopMenuPath(getTopMenuPath(cultureinfo.getCulture()));

        // Passes the culture as spelled in the .cfg file name, before fixCulture, so the PDF name
        // follows that spelling.
        File func = findOutFunctionPdfFile(culture);
        if (func != null) {
            cultureinfo.setFuncPdfPath(func.getAbsolutePath());
        } else {
            cultureinfo.setFuncPdfPath(null);
        }
        return cultureinfo;
    }

    /**
     * Builds a single culture from user data: the requested culture, no icon, no keywords, and the
     * install path as the top menu path.
     */
    private DiagnosticPackageCultureInfo parseCultureInfo(InstallUserData userData) {
        DiagnosticPackageCultureInfo cultureinfo = new DiagnosticPackageCultureInfo();
        cultureinfo.setCulture(getCuture());
        // For example, CategoryName "Engine" and SelName "ABS" give "Engine - ABS".
        cultureinfo.setDescription(MiscUtils.trimEndLines(userData.CategoryName + " - " + userData.SelName));
        cultureinfo.setIconPath("");
        cultureinfo.setKeywords(new String[0]);
        cultureinfo.setText(userData.SelName);
        cultureinfo.setTopMenuPath(getInstallPath());
        return cultureinfo;
    }

    /**
     * Strips the last extension, so "zh.cfg" gives "zh". The names come from the .cfg search, so
     * they contain a dot.
     */
    private String getCultureFormFileName(String filename) {
        return filename.substring(0, filename.lastIndexOf("."));
    }

    /**
     * Among the files findFiles returns for "icon", prefers the one whose name starts with "icon_"
     * + the lower-cased model + "." (model "X5" matches "icon_x5.png"). Otherwise it falls back to
     * the first file found; null when there are none.
     */
    private String getIconFileName() {
        String iconName = null;
        String installPath = getInstallPath();
        File[] fileArray = FileUtils.findFiles(installPath, "icon", null);
        if (fileArray != null && fileArray.length > 0) {
            String model = getModel();
            if (!TextUtils.isEmpty(model)) {
                String specialIconName = "icon_" + model.toLowerCase() + ".";
                for (int i = 0; i < fileArray.length; ++i) {
                    String name = fileArray[i].getName();
                    if (name.toLowerCase().startsWith(specialIconName)) {
                        iconName = fileArray[i].getName();
                        break;
                    }
                }
            }
            if (iconName == null) {
                iconName = fileArray[0].getName();
            }
        }

        return iconName;
    }

    private File[] getConfigFiles(String installPath) {
        File pathFile = new File(installPath);
        File[] fileArray = FileUtils.findFiles(installPath, null, ".cfg");
        if (fileArray == null || fileArray.length == 0) {
            return null;
        }
        return fileArray;
    }


    /**
     * Static lookup: resolving the folder through the static getNewestVersionDir also deletes
     * every version folder except the highest.
     */
    public static File findOutFunctionPdfFile(File installPathFile,String origCulture,Integer prodMacro) {
        File newestVersionDir = getNewestVersionDir(installPathFile);
        if (newestVersionDir == null) {
            return null;
        }
        String pdfName = getPDFType(origCulture,prodMacro);
        if (TextUtils.isEmpty(pdfName)) {
            return null;
        }
        // Only the first file that findFiles returns is used.
        File[] fileArray = FileUtils.findFiles(newestVersionDir.getAbsolutePath(), pdfName, "");
        if (fileArray == null || fileArray.length <= 0 || fileArray[0] == null) {
            return null;
        }

        return fileArray[0];
    }

    /**
     * Same search as the static overload, but uses the cached folder and the instance prodMacro,
     * and deletes nothing.
     */
    private File findOutFunctionPdfFile(String origCulture) {
        if (this.newestVersionDir == null) {
            return null;
        }

        String pdfName = getPDFType(origCulture,this.prodMacro);
        if (TextUtils.isEmpty(pdfName)) {
            return null;
        }

        File[] fileArray = FileUtils.findFiles(this.newestVersionDir.getAbsolutePath(), pdfName, "");

        if (fileArray == null || fileArray.length <= 0 || fileArray[0] == null) {
            return null;
        }

        return fileArray[0];
    }

    /**
     * Affects only later PDF lookups. Info already cached in packageInfo keeps its old PDF path.
     */
    public void setProdMacro(Integer prodMacro) {
        this.prodMacro = prodMacro;
    }

    /**
     * Maps 0, 1 and 3 to "_func.pdf", "_diag.pdf" and "_base.pdf" after the culture, so "en" with
     * 1 gives "en_diag.pdf". Any other value gives "", which makes both callers return null.
     */
    private static String getPDFType(String culture,Integer prodMacro) {
        String type = "";
        switch (prodMacro) {
            case 0:
                type = culture + "_func.pdf";
                break;
            case 1:
                type = culture + "_diag.pdf";
                break;
            case 3:
                type = culture + "_base.pdf";
                break;
            default:
                break;
        }
        return type;
    }
}
