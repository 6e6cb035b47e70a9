/*
 * Finds and reads vehicle databases stored as folders under one repository path, and seeds that
 * repository from an archive bundled in the app assets. A folder counts as a database only when it
 * exists and holds a non-empty version file; the newest one is the numeric folder name that sorts
 * highest. installDatabaseIfNecessary copies the bundled asset to vindb.zip in the repository only
 * when there is no valid local database or EMBEDED_VERSION is newer. It returns the copied path or
 * an empty string, and does not unpack the archive; unpacking is left to the VINDatabaseInstaller
 * that this manager creates without a listener.
 */
package com.draronex.appcore.localvin;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * <pre>
 *  VIN数据仓库顶层操作管理器
 * </pre>
 */

public class VINDatabaseManager {
    /**
     * This is the asset name and also the base name of the zip written into the repository.
     */
    private static final String ASSERT_VIN_DB_FILE = "vindb";

    /**程序内嵌vin版本号*/
    public static final String EMBEDED_VERSION = "5.4.8";

    /**车型数据库仓库路径*/
    private String repositoryPath;
    /**车型数据库安装器*/
    private VINDatabaseInstaller installer;

    /**
     * 构造函数
     * @param repositoryPath 车型数据仓库路径
     */
    public VINDatabaseManager(String repositoryPath) {
        this.repositoryPath = repositoryPath;
        // The installer shares the repository path and starts with no listener; callers attach one
        // through getInstaller().setListener and must start it before calling install.
        this.installer = new VINDatabaseInstaller(repositoryPath, null);
    }

    /**
     * 获取指定的车型数据库
     * @param name 车型数据库名称
     * @return 返回车型数据库，若数据库不存在则返回null
     */
    public VINDatabase getDatabase(String name) {
        String path = this.repositoryPath + "/" + name;

        if (!FileUtils.fileExists(path)) {
            return null;
        }

        VINDatabase database = new VINDatabase();
        database.setPath(path);

        File versionFile = new File(path + "/version");
        // A missing or empty version text makes the folder count as no database, and null is
        // returned even though the folder exists.
        String version = FileUtils.readAllText(versionFile, "UTF-8");

        if (TextUtils.isEmpty(version)) {
            return null;
        }

        database.setVersion(version);

        return database;
    }

    /**
     * 获取最新的车型数据库
     * @return 返回最新的车型数据库，若数据库不存在则返回null
     */
    public VINDatabase getNewestDatabase() {
        String name = getNewestDatabaseName();
        if (TextUtils.isEmpty(name)) return null;
        return getDatabase(name);
    }

    /**
     * 该函数作用是遍历车型数据库仓库根目录，并找出最新的数据库目录名称
     * @return 返回最新的车型数据库名称，若不存在则返回null
     */
    public String getNewestDatabaseName() {
        String path = this.repositoryPath;
        if (!FileUtils.fileExists(path)) return null;

        // A one-element array lets the anonymous filter update the running maximum.
        final String[] latest = {""};

        File dir = new File(path);
        // listFiles is used only to visit each entry; the filter records the highest name, and the
        // array it returns is discarded.
        dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isFile()) return false;

                String name = file.getName();
                // Non-numeric folder names are skipped.
                if (!MiscUtils.isNumeric(name)) {
                    return false;
                }

                if (TextUtils.isEmpty(latest[0])) {
                    latest[0] = name;
                } else {
                    // Names are compared as strings, so the order matches numeric order only for
                    // names of equal length; installer timestamps such as 1700000000000 and
                    // 1700000000500 both have 13 digits, and the second one wins.
                    if (latest[0].compareTo(name) < 0) {
                        latest[0] = name;
                    }
                }

                return true;
            }
        });

        if (TextUtils.isEmpty(latest[0])) {
            return null;
        }

        return latest[0];
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public VINDatabaseInstaller getInstaller() {
        return installer;
    }

    /**
     * 将apk资源目录下的车型数据库文件复制到本地可读写目录
     * @param context Context对象
     * @return 返回复制后的本地可读写目录文件路径
     */
    public String installDatabaseIfNecessary(Context context) {
        return copyAssetDatabaseFileToReadableDirectory(context, ASSERT_VIN_DB_FILE);
    }

    /**
     * 将apk资源目录下的车型数据库文件复制到本地可读写目录
     * @param context Context对象
     * @param fileName 需要复制的车型数据库文件名称
     * @return 返回复制后的本地可读写目录文件路径
     */
    private String copyAssetDatabaseFileToReadableDirectory(final Context context, final String fileName) {
        // An empty asset name yields "", the same result as "no copy needed".
        if (TextUtils.isEmpty(fileName)) return "";

        //只有当本地没有vin库，或内嵌vin库的版本号大于本地vin库的版本号时才进行数据库更新
        VINDatabase vinDatabase = getNewestDatabase();

        //compare
        {
            boolean result;

            // Copying happens when there is no valid local database, or when compareVersion finds
            // the embedded 5.4.8 newer: local 5.4.5 gives a positive result and copies, while
            // local 5.4.8 or 5.10.0 returns "".
            if (vinDatabase == null) {
                result = true;
            } else {
                if (compareVersion(EMBEDED_VERSION, vinDatabase.getVersion()) > 0) {
                    result = true;
                } else {
                    result = false;
                }
            }

            if (!result) return "";
        }

        // The destination is always repositoryPath/vindb.zip, the same path VINDatabaseUpgrader
        // downloads to, so a previous file there is replaced.
        String destPath = this.repositoryPath + "/" + ASSERT_VIN_DB_FILE + ".zip";

        InputStream is = null;
        String ret = "";

        try {
            AssetManager am = context.getAssets();
            is = am.open(fileName);
            // saveStream returns null on a write failure, so ret may be null here, while an
            // IOException from opening the asset leaves it as "".
            String saved = saveStream(is, destPath);
            is.close();
            ret = saved;
        } catch (IOException ex) {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exx) {
                    exx.printStackTrace();
                }
            }
        } catch (Throwable ex) {
            // Any other throwable still closes the asset stream before it is rethrown.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException exx) {
                    exx.printStackTrace();
                }
            }
            throw ex;
        }

        return ret;
    }

    /**
     * 按数字段比较两个版本号，忽略首尾的非数字字符
     * @return 大于0表示a较新，小于0表示b较新，0表示相同
     */
    private static int compareVersion(String a, String b) {
        // Leading and trailing non-digits are trimmed and the rest is split on runs of non-digits,
        // so "v5.04.8" becomes 5, 04, 8.
        String[] pa = a.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        String[] pb = b.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Leading zeros are dropped and a missing segment becomes "", so 5.4 is older than
            // 5.4.1, while 5.4.0 equals 5.4.
            String x = i < pa.length ? pa[i].replaceFirst("^0+", "") : "";
            String y = i < pb.length ? pb[i].replaceFirst("^0+", "") : "";
            // A longer digit string is the larger number, and equal lengths compare by characters;
            // this avoids integer parsing and overflow. With 8 against 10, the lengths 1 and 2
            // give -1.
            if (x.length() != y.length()) return x.length() - y.length();
            int c = x.compareTo(y);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * 将流文件写入到指定的文件中
     * @param inputStream 被读取的流
     * @param path 将读取的流数据写入到该文件路径中
     * @return 返回文件路径，若出现异常则返回null
     */
    private static String saveStream(InputStream inputStream, String path) {
        File file = new File(path);
        // An existing file is deleted, and the file is then recreated empty before writing.
        if (file.exists()) {
            file.delete();
        }

        FileUtils.createFile(file);

        FileOutputStream fileOutputStream = null;

        try {
            fileOutputStream = new FileOutputStream(file);

            byte[] bytes = new byte[4096];
            int bytesRead = 0;

            // The stream is copied in chunks of up to 4096 bytes until read returns 0 or -1.
            while ((bytesRead = inputStream.read(bytes, 0, 4096)) > 0) {
                fileOutputStream.write(bytes, 0, bytesRead);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            // On any write error null is returned, and the partly written file is left on disk.
            return null;
        } catch (IOException e) {
            e.printStackTrace();

            return null;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return path;
    }
}
