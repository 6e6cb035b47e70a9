/*
 * Helpers that tie ECU data entries to the user data directory on local storage. Remote listings
 * are marked in place with whether each file already exists there. Download URLs are turned into
 * save directories that must stay inside that directory. The backup folder is listed flat or
 * recursively into an EcuDataLocalModel, with the recursive walk shared through queryFile.
 */
package com.draronex.appcore.ecudata;

import android.text.TextUtils;

import com.draronex.appcore.ecudata.EcuDataLocalModel.Dir;
import com.draronex.appcore.ecudata.EcuDataLocalModel.EcuFile;
import com.draronex.dcloud.models.ECUDataListResult;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.diagnostic.fs.UserSharedFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;

public final class EcuDataUtils {
    public static String getDownloadPath() {
        return UserSharedFileManager.makeSureUserDataDir(ContextHolder.getContext());
    }

    /**
     * Inserts a slash only when the base lacks one, so a base of /a and a base of /a/ give the
     * same backup path.
     */
    public static String getBackupsPath() {
        String path = UserSharedFileManager.makeSureUserDataDir(ContextHolder.getContext());
        if (path.endsWith("/"))
            return path + "ECU_DATA/用户数据";
        else
            return path + "/ECU_DATA/用户数据";
    }

    /**
     * Sets localExists on each summary by joining its url to the download path. The array is
     * changed in place, and null or empty input does nothing.
     */
    public static void checkLocalExists(ListFileResult.ObjectSummary[] objectSummaries) {
        if (objectSummaries == null || objectSummaries.length == 0)
            return;

        try {
            for (int i = 0; i < objectSummaries.length; i++) {
                String path = getDownloadPath();
                if (path.endsWith("/")) {
                    path = path + objectSummaries[i].url;
                } else {
                    path = path + File.separator + objectSummaries[i].url;
                }
                File file = new File(path);
                if (file.exists()) {
                    objectSummaries[i].localExists = true;
                } else {
                    objectSummaries[i].localExists = false;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop, so entries after the failing one keep whatever
            // localExists value they already had.
            e.printStackTrace();
        }
    }

    public static void checkQCLocalExists(List<ECUDataListResult.EcuFilesDTO> objectSummaries) {
        if (objectSummaries == null || objectSummaries.size() == 0)
            return;

        try {
            for (int i = 0; i < objectSummaries.size(); i++) {
                // Only the path part of the URI is kept, so scheme, host and query are dropped. A
                // malformed value makes URI.create throw, and the catch below absorbs it.
                String path = URI.create(objectSummaries.get(i).getFileName()).getPath();
                String saveDir =
                        UserSharedFileManager.makeSureUserDataDir(ContextHolder.getContext());
                path = saveDir + File.separator + path;
                File file = new File(path);
                if (file.exists()) {
                    objectSummaries.get(i).setLocalExists(true);
                } else {
                    objectSummaries.get(i).setLocalExists(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps a URL to a directory under the user data directory and creates that directory. For
     * example, a URL whose path is /ECUData/HD_NEW/A/b.bin gives relativePath /ECUData/HD_NEW/A,
     * which is rewritten to /ECUData/HD/A and appended to the base.
     */
    public static String createSavePath(String url) {

        String path = URI.create(url).getPath();

        String relativePath = "";
        if (!TextUtils.isEmpty(path)) {
            relativePath = path.substring(0, path.lastIndexOf("/"));
        }
        if (!TextUtils.isEmpty(relativePath)) {
            // The trailing slash in the prefix means a file directly in /ECUData/HD_NEW, whose
            // relative path has no trailing slash, is not remapped.
            if (relativePath.startsWith("/ECUData/HD_NEW/")) {
                relativePath = relativePath.replaceFirst("/ECUData/HD_NEW/", "/ECUData/HD/");
            }
        }

        String baseDir =
                UserSharedFileManager.makeSureUserDataDir(ContextHolder.getContext());
        String saveDir = baseDir + relativePath;
        // Rejects paths that land outside the base once .. segments or symbolic links are
        // resolved, and does so before any directory is created.
        if (!isInsideDir(baseDir, saveDir)) {
            throw new IllegalArgumentException("invalid url path: " + url);
        }
        File file = new File(saveDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return saveDir;
    }

    /**
     * Compares canonical forms. A path that cannot be canonicalized counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps a base of /data/u from accepting a sibling such as
            // /data/u2.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A key containing the separator is listed as a directory. Any other non-empty key searches
     * the backup folder and every subfolder by case-sensitive name. An empty key lists the backup
     * folder flat.
     */
    @Deprecated
    public static EcuDataLocalModel getLocalBackups(String key) {
        EcuDataLocalModel model = new EcuDataLocalModel();

        boolean query = !TextUtils.isEmpty(key) && !key.contains(File.separator);
        String filterPath;
        if (!TextUtils.isEmpty(key) && key.contains(File.separator)) {
            model.parentPath = key;
            filterPath = key;
        } else {
            model.parentPath = "";
            filterPath = getBackupsPath();
        }

        File file = new File(filterPath);
        File[] childFiles = file.listFiles();
        if (childFiles != null) {

            for (File childFile : childFiles) {
                if (childFile.isDirectory()) {
                    Dir dir = new Dir();
                    dir.dirName = childFile.getName();
                    dir.path = childFile.getPath();
                    if (query) {
                        if (childFile.getName().contains(key)) {
                            model.dirs.add(dir);
                        }

                        // Descends even when this folder's own name does not match, so deeper
                        // matches are still found.
                        queryFile(model, childFile.getPath(), key);
                    } else {
                        model.dirs.add(dir);
                    }

                } else {
                    if (!query || childFile.getName().contains(key)) {
                        EcuFile _file = new EcuFile();
                        _file.fileName = childFile.getName();
                        _file.filePath = childFile.getPath();
                        _file.size = childFile.length();
                        model.files.add(_file);
                    }
                }
            }
        }
        return model;
    }

    /**
     * Lists path, or the backup folder when path is empty, optionally recursing into the listed
     * subfolders through queryFile.
     */
    public static EcuDataLocalModel listLocalBackups(String path, String search, boolean isSubQuery) {
        EcuDataLocalModel model = new EcuDataLocalModel();
        String filterPath = "";
        if (TextUtils.isEmpty(path)) {
            filterPath = getBackupsPath();
        } else {
            filterPath = path;
        }

        model.parentPath = filterPath;
        File file = new File(filterPath);
        File[] childFiles = file.listFiles();
        if (childFiles != null) {
            for (File childFile : childFiles) {
                // This filter ignores case, but queryFile matches case-sensitively. For example,
                // search abc keeps a top-level ABC.bin but skips an ABC.bin inside a subfolder.
                if (!TextUtils.isEmpty(search)) {
                    if (!childFile.getName().toLowerCase().contains(search.toLowerCase())) {
                        continue;
                    }
                }

                if (childFile.isDirectory()) {
                    Dir dir = new Dir();
                    dir.dirName = childFile.getName();
                    dir.path = childFile.getPath();
                    model.dirs.add(dir);
                    // Only folders that passed the name filter are walked, so with a search term,
                    // matches inside a non-matching folder are not returned.
                    if (isSubQuery) {
                        queryFile(model, childFile.getPath(), search);
                    }
                } else {
                    EcuFile _file = new EcuFile();
                    _file.fileName = childFile.getName();
                    _file.filePath = childFile.getPath();
                    _file.size = childFile.length();
                    model.files.add(_file);
                }
            }
        }
        return model;
    }

    /**
     * Depth-first walk that appends directories and files below path, filtering by case-sensitive
     * name when key is non-empty. Every subfolder is recursed into whether or not it matches.
     */
    private static void queryFile(EcuDataLocalModel model, String path, String key) {
        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null || files.length <= 0)
            return;

        for (File childFile : files) {
            if (childFile.isDirectory()) {
                Dir dir = new Dir();
                dir.dirName = childFile.getName();
                dir.path = childFile.getPath();
                if (!TextUtils.isEmpty(key)) {
                    if (childFile.getName().contains(key)) {
                        model.dirs.add(dir);
                    }
                } else {
                    model.dirs.add(dir);
                }

                queryFile(model, childFile.getPath(), key);
            } else {
                EcuFile _file = new EcuFile();
                _file.fileName = childFile.getName();
                _file.filePath = childFile.getPath();
                _file.size = childFile.length();
                if (!TextUtils.isEmpty(key)) {
                    if (childFile.getName().contains(key)) {
                        model.files.add(_file);
                    }
                } else {
                    model.files.add(_file);
                }
            }
        }
    }

    public static boolean delLocalBackups(String filePath) {
        return FileUtils.delete(filePath);
    }
}
