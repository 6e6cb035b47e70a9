/*
 * Builds the package cache by scanning the installed-package root for version directories below
 * Vehicles paths, and parses each one with DiagnosticPackageParserV1 for this device's model, the
 * current culture and the product macro. Packages with an entry assembly go straight into the
 * getDatabase() map. The others are treated as plugins and added afterwards, borrowing an entry
 * assembly from a dependency already present. Only resource packages are persisted, as JSON in
 * ACache through onAdd/onUpdate; the constructor reloads them so listFiles can merge those not
 * found on disk. Half-installed directories flagged by marker files are deleted during the scan.
 */
package com.draronex.diagnostic.dpack.cache;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilePackageCacheEx extends PackageCacheBase {
    Pattern pattern = Pattern.compile("[0-9]*\\.?[0-9]+");
    private final static String TAG = "FilePackageCacheEx";
    private String newPath;

    private static final String KEY_RESOURCE_PACKAGE = "KEY_RESOURCE_PACKAGE";

    /**
     * Resource packages by application id, mirrored as JSON in ACache under KEY_RESOURCE_PACKAGE;
     * null until read from the cache or first added.
     */
    HashMap<String, DiagnosticPackageInfo> resourcePackageList = null;
    private ACache cache = null;
    private int prodMacro;
    private String model;
    private Context context;
    private String pgName;

    /**
     * Matched against child paths in refreshFileList so only directories on a Vehicles path are
     * scanned.
     */
    private static final String vehiclesFix = File.separator + "Vehicles";
    public static final String unZIP = "_UNZIP.temp";//解压文件临时操作文件名后缀
    public static final String partialFileName = "Draronex.partial";//文件安装建立的临时建立文件夹

    /**
     * Needs ContextHolder to already hold a context; reads the product macro, device model and
     * cached resource packages before any scan.
     */
    public FilePackageCacheEx(String culture, String filePath) {
        context = ContextHolder.getContext();
        this.prodMacro = ApplicationSettings.getInstance(context).getModelProfile().getProdMacro();
        this.model = DeviceCompat.getModel(context);
        this.newPath = filePath;
        this.pgName = AppUtils.getPackageName(context);
        cache = ACache.get(ContextHolder.getContext());
        String fromCache = cache.getAsString(KEY_RESOURCE_PACKAGE);

        if (!TextUtils.isEmpty(fromCache)) {
            try {
                resourcePackageList = JSON.parseObject(fromCache, new TypeReference<HashMap<String, DiagnosticPackageInfo>>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
                //资源包格式错误，移除缓存
                cache.remove(KEY_RESOURCE_PACKAGE);
            }
        }

        // Set here because init and its scan read getCulture to pick language data.
        setCulture(culture);
    }

    @Override
    public boolean init() {
        return load();
    }

    @Override
    protected boolean load() {
        Log.d(TAG, ">>>>>>>>>>>>>Loading file...");
        // Fills the map from disk on each load without clearing it first; an existing entry is
        // overwritten only when the same application id is found again.
        listFiles(newPath);
        Log.d(TAG, ">>>>>>>>>>>>>Loading result:" + getDatabase().size());
        return true;
    }

    @Override
    protected boolean onAdd(DiagnosticPackageInfo pi) {
        if (pi == null) return false;
        // Only resource packages are recorded, and the method returns false in every case, also
        // after writing the cache.
        if (!pi.isResourcePackage()) {
            return false;
        }
        if (resourcePackageList == null) {
            resourcePackageList = new HashMap<>();
        }
        resourcePackageList.put(pi.getApplicationId(), pi);

        //写入缓存
        String json = JSON.toJSONString(resourcePackageList);
        cache.put(KEY_RESOURCE_PACKAGE, json);
        return false;
    }


    @Override
    protected boolean onUpdate(DiagnosticPackageInfo pi) {
        return onAdd(pi);
    }


    public void listFiles(String strPath) {
        ArrayList<DiagnosticPackageInfo> addInfoList = new ArrayList<>();
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>start loading\n\n\n");
        refreshFileList(strPath, addInfoList);
        if (addInfoList.size() > 0) {
            for (DiagnosticPackageInfo plugin : addInfoList) {
                // A plugin takes the entry assembly of its first dependency already in the map,
                // which at this point holds the built-in packages and plugins put earlier in this
                // loop; otherwise it is stored unchanged.
                if (plugin.getDependencies() != null && plugin.getDependencies().length > 0) {
                    String[] dependencies = plugin.getDependencies();
                    for (String dependency : dependencies) {
                        if (getDatabase().containsKey(dependency)) {
                            DiagnosticPackageInfo diagnosticPackageInfo = getDatabase().get(dependency);
                            plugin.setEntryAssembly(diagnosticPackageInfo.getEntryAssembly());
                            break;
                        }
                    }
                }
                getDatabase().put(plugin.getApplicationId(), plugin);
            }
        }
        // Cached resource packages fill only ids the scan did not find; an id also found on disk
        // is removed from the cached list and the list is written back, so the disk scan wins.
        if (resourcePackageList != null && resourcePackageList.size() > 0) {
            boolean needSave = false;
            for (Iterator<Map.Entry<String, DiagnosticPackageInfo>> it = resourcePackageList.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, DiagnosticPackageInfo> item = it.next();
                if (!getDatabase().containsKey(item.getKey())) {
                    getDatabase().put(item.getKey(), item.getValue());
                } else {
                    it.remove();
                    needSave = true;
                }
            }
            if (needSave) {
                //写入缓存
                String json = JSON.toJSONString(resourcePackageList);
                cache.put(KEY_RESOURCE_PACKAGE, json);
            }

        }
        addInfoList.clear();
        Log.d(TAG, ">>>>>>>>>>>>>>>>>>>>>end loading\n\n\n");
    }

    public void refreshFileList(String strPath, ArrayList<DiagnosticPackageInfo> addInfoList) {
        File dir = new File(strPath);
        // Keeps only subdirectories whose path contains the separator plus Vehicles;
        // File.listFiles returns null for a path that is not a readable directory, which ends this
        // branch.
        File[] files = dir.listFiles(fileName -> fileName.isDirectory() && fileName.getPath().contains(vehiclesFix));
        if (files == null) {
            return;
        }
        int fileLength = files.length;
        // Sorting is applied only when there are several entries and the first name looks like a
        // version, e.g. V2.10.
        if (fileLength > 1) {
            //判断首组数据是否是版本格式 V1.0
            boolean isVersionDir = isPackageVersionDir(files[0].getName());
            if (isVersionDir) {
                //版本号从大到小排序，优先读取版本大的包
                DiagnosticPackageParserV1.sort(files);
            }
        }
        String curLang = getCulture();
        for (int i = 0; i < fileLength; i++) {
            File file = files[i];
            String fileName = file.getName();
            //如果是V*.* 文件夹
            boolean isVehiclesChildFile = isVehiclesChildFile(file.getPath());
            boolean isVersionDir = isPackageVersionDir(fileName);
            // A directory counts as a package version when its path has a /Vehicles/ segment and
            // its name contains V plus digits.digits; any other directory is searched recursively.
            if (isVehiclesChildFile && isVersionDir) {
                // getParent gives the full path of the enclosing directory, and that full path is
                // what the parser receives.
                String likePackageName = file.getParent();//正常路径下是品牌文件夹名
                String finalVersionName = file.getName();//初始版本号为路径名称

                //多版本  //判断该车型对应语言是否存在
                if (fileLength > 1) {
                    // With several siblings, the first one in array order that contains
                    // MiscUtils.reverseCulture(curLang) followed by _DATA.MDB supplies the version
                    // name; if none has it, this directory's own name is kept.
                    for (File childFile : files) {
                        String langPath = childFile.getPath() + File.separator + MiscUtils.reverseCulture(curLang) + "_DATA.MDB";
                        File langFile = new File(langPath);
                        if (langFile.exists()) {
                            finalVersionName = childFile.getName();
                            break;
                        }
                    }
                }

                //删除安装一半的文件
                File partialFile = new File(file.getParent() + File.separator + partialFileName);
                if (partialFile.exists()) {
                    String filePath = FileUtils.readAllText(partialFile, "");
                    File partialDirFile = new File(filePath);
                    if (partialDirFile.exists()) {
                        //删除文件夹及临时文件
                        FileUtils.deleteDirectory(filePath);
                        FileUtils.deleteFile(partialFile.getPath());
                        continue;
                    }
                }

                if (!checkPackageInfofull(file)) {
                    continue;//解压不完整，跳过该版本
                }

                DiagnosticPackageParserV1 pp = new DiagnosticPackageParserV1(likePackageName,
                        model, curLang, finalVersionName, prodMacro);
                DiagnosticPackageInfo pi = pp.getPackageInfo();

                if (pi != null) {
                    if (PrintLogUtils.getInstance().isPrint()) {
                        Log.d(TAG, pi.getApplicationId() + "=" + pi.getText() + "," + pi.getInstallPath() + "," + pi.getVersionName());
                    }
                    // When MiscUtils flags the package text as garbled, the application id and
                    // install path are written to the error-pack file.
                    if (MiscUtils.isMessyCode(pi.getText())) {
                        String errorFilePath = PrintLogUtils.getInstance().getErrorPackPath();
                        FileUtils.writeFile(errorFilePath, pi.getApplicationId() + "=" + pi.getInstallPath() + "\n", false, "");
                    }

                    if (!TextUtils.isEmpty(pi.getEntryAssembly())) {
                        //加入内置
                        getDatabase().put(pi.getApplicationId(), pi);
                    } else {
                        //加入插件
                        addInfoList.add(pi);
                    }
                    // Stops this directory level after the first parsed package, so the remaining
                    // siblings are not examined; a null result moves on to the next sibling.
                    return;
                }

            } else {
                //向下继续循环
                refreshFileList(file.getAbsolutePath(), addInfoList);
            }
        }
    }

    /**
     * Looks for <root>/<brand>_UNZIP.temp, where brand is the name of the version directory's
     * parent. Empty content deletes the whole brand directory and returns false. Content that
     * splits on = into exactly two parts names a directory under the brand; if it exists, it is
     * deleted and false is returned. For example, a=V1.2 deletes <brand>/V1.2. The marker is
     * removed only when the deletion succeeds. In every other case the version counts as complete.
     */
    private boolean checkPackageInfofull(File fileVersion) {
        String brand = fileVersion.getParentFile().getName();
        String unZIPPath = newPath + File.separator + brand + unZIP;
        File file = new File(unZIPPath);
        if (file.exists()) {
            String partialFileStr = FileUtils.readAllText(file, "");
            if (TextUtils.isEmpty(partialFileStr)) {
                boolean deleteDirectory = FileUtils.deleteDirectory(fileVersion.getParentFile().getPath());//删除文件夹
                if (deleteDirectory) {
                    FileUtils.deleteFile(unZIPPath);//删除临时文件
                }
                return false;
            }
            String split[] = partialFileStr.split("=");
            if (!ArrayUtil.isArrayNullOrEmpty(split) && split.length == 2) {
                String filePath = split[1];//不完整文件夹名称

                String localPath = fileVersion.getParent() + File.separator + filePath;
                File dirFile = new File(localPath);
                if (dirFile.exists()) {
                    boolean deleteDirectory = FileUtils.deleteDirectory(localPath);//删除文件夹
                    if (deleteDirectory) {
                        FileUtils.deleteFile(unZIPPath);//删除临时文件
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The literal pattern needs forward slashes and text after Vehicles, so the Vehicles directory
     * itself does not match; the pattern is compiled on each call.
     */
    private boolean isVehiclesChildFile(String input) {
        Pattern pattern = Pattern.compile("/Vehicles/");
        Matcher matcher = pattern.matcher(input);// 匹配
        return matcher.find();
    }

    /**
     * Case-insensitive match anywhere in the name: v1.0 and ProV3.12 match, while V3 and 3.1 do
     * not.
     */
    private boolean isPackageVersionDir(String input) {
        Pattern pattern = Pattern.compile("(?i)V(\\d+\\.\\d+)");
        Matcher matcher = pattern.matcher(input);// 匹配
        return matcher.find();
    }


    /**
     * Neither removal nor save writes anything; only resource packages reach ACache, through
     * onAdd.
     */
    @Override
    protected boolean onRemove(DiagnosticPackageInfo pi) {
        return false;
    }

    @Override
    protected boolean save() {
        return false;
    }
}
