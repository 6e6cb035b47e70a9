package com.draronex.diagnostic.fwcom.io;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.CharsetDetector;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static file helpers: existence, create, delete, rename, copy (files, folders, assets), text and
 * byte reads and writes, searches, sizes, MD5 and storage paths.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER_SIZE = 8192;

    /**
     * Size units; the ordinal is the power of 1024, so getFileSize's sizeType 1..4 is ordinal + 1.
     */
    public enum FileUnits {
        B, KB, MB, GB
    }

    // ---------------------------------------------------------------- exists / create / delete

    public static boolean fileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Creates the file and its parent folders. An existing file counts as success.
     */
    public static boolean createFile(String path) {
        return !TextUtils.isEmpty(path) && createFile(new File(path));
    }

    public static boolean createFile(File file) {
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Creates the folder with its parents.
     *
     * @return the folder path, or "" when it could not be made
     */
    public static String createDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File dir = new File(path);
        if (dir.isDirectory() || dir.mkdirs() || dir.isDirectory()) {
            return dir.getPath();
        }
        return "";
    }

    /**
     * Deletes a file or a whole folder. True when nothing is left at the path.
     */
    public static boolean delete(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        deleteRecursively(file);
        return !file.exists();
    }

    /**
     * Deletes a plain file; a folder is left alone and gives false.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path) || new File(path).isDirectory()) {
            return false;
        }
        return delete(path);
    }

    /**
     * Deletes a folder with all its content; a plain file is left alone and gives false.
     */
    public static boolean deleteDirectory(String path) {
        if (TextUtils.isEmpty(path) || new File(path).isFile()) {
            return false;
        }
        return delete(path);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    // ---------------------------------------------------------------- rename / copy

    /**
     * Renames a file or folder; when a plain rename fails (e.g. across mount points) a file is
     * copied and the source deleted. Without overwrite an existing target gives false, except
     * when only the case of the name changes.
     */
    public static boolean renameFile(String oldPath, String newPath, boolean overwrite) {
        if (TextUtils.isEmpty(oldPath) || TextUtils.isEmpty(newPath)) {
            return false;
        }
        File src = new File(oldPath);
        File dest = new File(newPath);
        if (!src.exists()) {
            return false;
        }
        if (!overwrite && dest.exists() && !oldPath.equalsIgnoreCase(newPath)) {
            return false;
        }
        if (src.renameTo(dest)) {
            return true;
        }
        if (src.isFile() && !TextUtils.isEmpty(copyFile(oldPath, newPath))) {
            return src.delete();
        }
        return false;
    }

    /**
     * Renames, replacing an existing target.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        return renameFile(oldPath, newPath, true);
    }

    /**
     * A plain File.renameTo, with no copy fallback.
     */
    public static boolean renameFileFast(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    /**
     * Copies one file, creating the target's folders and overwriting the target.
     *
     * @return the target path, or "" on failure
     */
    public static String copyFile(String srcPath, String destPath) {
        if (TextUtils.isEmpty(srcPath) || TextUtils.isEmpty(destPath) || !new File(srcPath).isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(srcPath)) {
            return saveStream(in, destPath);
        } catch (IOException e) {
            Log.e(TAG, "copyFile " + srcPath + " -> " + destPath + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Copies the content of srcDir into destDir, sub folders included.
     */
    public static boolean copyFolder(String srcDir, String destDir) {
        File[] children = new File(srcDir).listFiles();
        if (children == null || TextUtils.isEmpty(createDir(destDir))) {
            return false;
        }
        boolean result = true;
        for (File child : children) {
            String target = destDir + File.separator + child.getName();
            if (child.isDirectory()) {
                result &= copyFolder(child.getPath(), target);
            } else {
                result &= !TextUtils.isEmpty(copyFile(child.getPath(), target));
            }
        }
        return result;
    }

    /**
     * Copies an asset to toDir/fileName.
     *
     * @return the target path, or "" on failure
     */
    public static String copyAssetsFile(AssetManager assetManager, String assetName, String toDir, String fileName) {
        String target = toDir + File.separator + fileName;
        try (InputStream in = assetManager.open(assetName)) {
            return saveStream(in, target);
        } catch (IOException e) {
            Log.e(TAG, "copyAssetsFile " + assetName + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * Copies an asset into dir under the same name; returns the target path or "".
     */
    public static String copyAssetsToDir(Context context, String assetName, String dir) {
        return copyAssetsFile(context.getAssets(), assetName, dir, assetName);
    }

    /**
     * Copies an asset into the app's files folder as fileName; returns the target path or "".
     */
    public static String copyAssetsToContextFilesDir(Context context, String assetName, String fileName) {
        return copyAssetsFile(context.getAssets(), assetName, context.getFilesDir().getPath(), fileName);
    }

    /**
     * Writes the rest of the stream to path (parent folders created, file overwritten). The
     * stream is left open.
     *
     * @return the path written
     */
    public static String saveStream(InputStream inputStream, String path) throws IOException {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
        }
        return path;
    }

    // ---------------------------------------------------------------- read / write

    /**
     * Reads a whole text file. An empty or null charset name lets CharsetDetector pick one
     * (UTF-8 when none fits). A leading byte-order mark is dropped.
     *
     * @return the text, or null when the file cannot be read
     */
    public static String readAllText(File file, String charsetName) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, length);
            }
            byte[] data = bytes.toByteArray();
            Charset charset = TextUtils.isEmpty(charsetName)
                    ? new CharsetDetector().detectCharset(data, 0, data.length)
                    : Charset.forName(charsetName);
            String text = new String(data, charset == null ? StandardCharsets.UTF_8 : charset);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (Exception e) {
            Log.e(TAG, "readAllText " + file + " failed: " + e.getMessage());
            return null;
        }
    }

    public static String readAllText(String path, String charsetName) {
        return TextUtils.isEmpty(path) ? null : readAllText(new File(path), charsetName);
    }

    /**
     * Writes text (UTF-8 when charsetName is empty), creating parent folders.
     */
    public static boolean writeFile(String path, String content, boolean append, String charsetName) {
        Charset charset = TextUtils.isEmpty(charsetName) ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
        return writeFile(path, content == null ? new byte[0] : content.getBytes(charset), append);
    }

    public static boolean writeFile(String path, String content) {
        return writeFile(path, content, false, "UTF-8");
    }

    public static boolean writeFile(String path, byte[] data, boolean append) {
        if (TextUtils.isEmpty(path) || !createFile(path)) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeFile " + path + " failed: " + e.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------- find / list

    /**
     * Plain files directly in dir whose name starts with prefix and ends with suffix, both
     * ignoring case; an empty prefix or suffix matches any name.
     *
     * @return the files, or null when dir cannot be listed
     */
    public static File[] findFiles(String dir, String prefix, String suffix) {
        final String p = prefix == null ? "" : prefix.toLowerCase(Locale.ENGLISH);
        final String s = suffix == null ? "" : suffix.toLowerCase(Locale.ENGLISH);
        return new File(dir).listFiles(file -> {
            String name = file.getName().toLowerCase(Locale.ENGLISH);
            return file.isFile() && name.startsWith(p) && name.endsWith(s);
        });
    }

    /**
     * Searches dir and its sub folders (files of a folder before its sub folders) for a file
     * named name, ignoring case. With ignoreExtension a file also matches when its name without
     * the extension equals name.
     *
     * @return the first match, or null
     */
    public static File findFirstOrDefaultFile(File dir, String name, boolean ignoreExtension) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null || TextUtils.isEmpty(name)) {
            return null;
        }
        for (File child : children) {
            if (!child.isFile()) {
                continue;
            }
            String fileName = child.getName();
            int dot = fileName.lastIndexOf('.');
            if (fileName.equalsIgnoreCase(name)
                    || (ignoreExtension && dot > 0 && fileName.substring(0, dot).equalsIgnoreCase(name))) {
                return child;
            }
        }
        for (File child : children) {
            if (child.isDirectory()) {
                File found = findFirstOrDefaultFile(child, name, ignoreExtension);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Adds every file and folder under path, at any depth (a folder before its content), to
     * list, which is created when null.
     */
    public static ArrayList<File> getListFiles(String path, ArrayList<File> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        File[] children = new File(path).listFiles();
        if (children != null) {
            for (File child : children) {
                list.add(child);
                if (child.isDirectory()) {
                    getListFiles(child.getPath(), list);
                }
            }
        }
        return list;
    }

    /**
     * Adds every folder under path, at any depth (a folder before its sub folders), to list,
     * which is created when null.
     */
    public static List<File> getDirs(String path, List<File> list) {
        if (list == null) {
            list = new ArrayList<>();
        }
        File[] children = new File(path).listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                list.add(child);
                getDirs(child.getPath(), list);
            }
        }
        return list;
    }

    /**
     * Plain files directly in dir whose name ends with suffix, ignoring case.
     */
    public static ArrayList<File> getFilterSuffixFiles(String dir, String suffix) {
        File[] files = findFiles(dir, null, suffix);
        return files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * Adds the files under path (at any depth) to list; a path that is no folder, even one
     * already deleted, is added itself.
     */
    public static void getCurrentPathAllFile(String path, List<String> list) {
        File file = new File(path);
        if (!file.isDirectory()) {
            list.add(file.getPath());
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                getCurrentPathAllFile(child.getPath(), list);
            }
        }
    }

    public static boolean isCfgFile(File file) {
        return file != null && file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".cfg");
    }

    /**
     * The last path segment, e.g. "a/b/app.pkg" gives "app.pkg".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }

    // ---------------------------------------------------------------- sizes / space

    /**
     * Size of a file in the unit sizeType: 1 = B, 2 = KB, 3 = MB, 4 = GB (other values give
     * bytes). A missing file gives 0.
     */
    public static double getFileSize(String path, int sizeType) {
        File file = new File(path);
        long size = file.isFile() ? file.length() : 0;
        FileUnits[] units = FileUnits.values();
        return ConvertSize(size, sizeType >= 1 && sizeType <= units.length ? units[sizeType - 1] : FileUnits.B);
    }

    public static double ConvertSize(long size, FileUnits unit) {
        return size / Math.pow(1024, unit.ordinal());
    }

    /**
     * Bytes free for this app on the volume holding path, or -1 when path does not exist.
     */
    public static long queryStorageAvailableSpace(String path) {
        File file = new File(path);
        if (TextUtils.isEmpty(path) || !file.exists()) {
            return -1;
        }
        return file.getUsableSpace();
    }

    /**
     * Roots of the mounted removable volumes (USB disks, SD cards) under /storage: every
     * readable folder there but the emulated internal storage.
     */
    public static List<String> getUSBPaths(Context context) {
        List<String> paths = new ArrayList<>();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        File[] volumes = new File("/storage").listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                String name = volume.getName();
                if (volume.isDirectory() && volume.canRead() && !name.equals("emulated") && !name.equals("self")
                        && !primary.startsWith(volume.getAbsolutePath())) {
                    paths.add(volume.getAbsolutePath());
                }
            }
        }
        return paths;
    }

    // ---------------------------------------------------------------- MD5

    /**
     * MD5 of a file's content as lower-case hex, or "" when it cannot be read.
     */
    public static String calculateFileMD5(File file, int bufferSize) {
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[bufferSize > 0 ? bufferSize : BUFFER_SIZE];
            int length;
            while ((length = in.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            Log.e(TAG, "calculateFileMD5 " + file + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * MD5 of the string's UTF-8 bytes as lower-case hex ("" for null).
     */
    public static String getMD5FromString(String text) {
        if (text == null) {
            return "";
        }
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- paged access

    /**
     * Reads a file page by page and patches single bytes in place. start opens the file (again
     * calls do nothing), stop closes it.
     */
    public static class PagedFileHelper {
        private final File sourceFile;
        private final int pageSize;
        private RandomAccessFile file;

        public PagedFileHelper(String path, int pageSize) {
            this.sourceFile = new File(path);
            this.pageSize = pageSize;
        }

        public File getSourceFile() {
            return sourceFile;
        }

        public synchronized boolean start() {
            if (file != null) {
                return true;
            }
            try {
                file = new RandomAccessFile(sourceFile, "rw");
                return true;
            } catch (IOException e) {
                Log.e(TAG, "open " + sourceFile + " failed: " + e.getMessage());
                return false;
            }
        }

        public synchronized void stop() {
            if (file == null) {
                return;
            }
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            file = null;
        }

        /**
         * Number of pages, the last one possibly short; 0 while not started.
         */
        public synchronized int getPageCount() {
            try {
                return file == null ? 0 : (int) ((file.length() + pageSize - 1) / pageSize);
            } catch (IOException e) {
                return 0;
            }
        }

        /**
         * The bytes of page pageIndex (fewer than pageSize on the last page), or null when the
         * page does not exist or cannot be read.
         */
        public synchronized byte[] readPage(int pageIndex) {
            if (file == null || pageIndex < 0) {
                return null;
            }
            try {
                long offset = (long) pageIndex * pageSize;
                long length = file.length();
                if (offset >= length) {
                    return null;
                }
                byte[] data = new byte[(int) Math.min(pageSize, length - offset)];
                file.seek(offset);
                file.readFully(data);
                return data;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Writes the low byte of value at the file offset index; false outside the file.
         */
        public synchronized boolean modifyByte(int index, int value) {
            try {
                if (file == null || index < 0 || index >= file.length()) {
                    return false;
                }
                file.seek(index);
                file.write(value & 0xFF);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
