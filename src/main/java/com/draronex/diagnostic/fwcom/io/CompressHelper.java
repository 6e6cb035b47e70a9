/*
 * Packs a file or directory tree into a zip archive, and extracts zip archives into a folder while
 * reporting progress through the nested listener. zip walks the source recursively through
 * zipFileOrDirectory, writing every entry into one ZipOutputStream. Extraction has two paths:
 * unzip reads entries in stream order from a ZipInputStream, while unzipPackage opens a ZipFile
 * and reads each entry through its own stream. Both skip entry names containing "../" and pass
 * .mdb names through ZipUtils2.fixFileName. Only when a listener is given do they first total the
 * uncompressed sizes with getZipTrueSize, so they can turn bytes written into a 0–100 percentage.
 */
package com.draronex.diagnostic.fwcom.io;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Deprecated
public class CompressHelper {

    private static final String TAG = "CompressHelper";
    /**
     * Copy buffer size in bytes for zipping and for both unzip methods; extractFile uses its own
     * 1024-byte buffer.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * 压缩文件/文件夹
     * @param sourceFilePath  原路径
     * @param destZipFilePath 目标输出路径
     * @param compressPath    是否压缩根路径
     */
    public static void zip(String sourceFilePath, String destZipFilePath, boolean compressPath) throws IOException {

        File fileToZip = new File(sourceFilePath);
        // With compressPath set, rootPath becomes the source's parent directory, which
        // zipFileOrDirectory strips from matching file entry names; otherwise it stays null and
        // names are left as built.
        String rootPath = null;
        if (compressPath) {
            rootPath = fileToZip.getParent();
        }
        // try-with-resources closes the ZipOutputStream first, finishing the archive, and then the
        // FileOutputStream; an existing file at destZipFilePath is overwritten.
        try (FileOutputStream fos = new FileOutputStream(destZipFilePath); ZipOutputStream zipOut = new ZipOutputStream(fos)) {
            // An empty prefix makes the source's own name the top-level entry, e.g. zipping
            // /data/logs gives entries logs/ and logs/a.txt.
            zipFileOrDirectory("", fileToZip, zipOut, rootPath);
        }
    }

    private static void zipFileOrDirectory(String prefix, File fileToZip, ZipOutputStream zipOut, String parentPath) throws IOException {
        if (fileToZip.isDirectory()) {
            // 目录条目
            String prefixDir = prefix + fileToZip.getName() + "/";
            // Every directory, empty ones included, gets its own entry whose name ends with '/',
            // which is how zip readers tell directories apart.
            zipOut.putNextEntry(new ZipEntry(prefixDir));
            // 递归处理目录下的所有文件和子目录
            File[] children = fileToZip.listFiles();
            for (File childFile : children) {
                zipFileOrDirectory(prefixDir, childFile, zipOut, parentPath);
            }
        } else {
            String entryName = prefix + fileToZip.getName();
            // Only file entries are trimmed: when entryName begins with parentPath, that prefix
            // and the one character after it are cut, e.g. parentPath "/a" and entry "/a/b.txt"
            // give "b.txt".
            if (parentPath != null && entryName.startsWith(parentPath)) {
                entryName = entryName.substring(parentPath.length() + 1);
            }
            // The input stream is scoped to this file, so it is closed before the next entry
            // starts; putNextEntry closes the previous entry itself.
            try (FileInputStream fis = new FileInputStream(fileToZip)) {
                ZipEntry zipEntry = new ZipEntry(entryName);
                zipOut.putNextEntry(zipEntry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int length;
                while ((length = fis.read(buffer)) > 0) {
                    zipOut.write(buffer, 0, length);
                }
            }
        }
    }


    /**
     * 解压zip文件
     * @param sourceZipFilePath 原路径
     * @param targetFolder      目标输出路径
     * @return 是否解压成功
     */
    public static boolean unzip(String sourceZipFilePath, String targetFolder) {
        return unzip(sourceZipFilePath, targetFolder, null);
    }

    /**
     * 解压zip文件
     * @param sourceZipFilePath    原路径
     * @param targetFolder         目标输出路径
     * @param unzipProgressListener 进度监听
     * @return 是否解压成功
     */
    public static boolean unzip(String sourceZipFilePath, String targetFolder, OnUnzipProgressListener unzipProgressListener) {
        File destinationFolder = new File(targetFolder);
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }
        long zipTrueSize = 0;    // 真实解压后的大小
        long currentUnzipSize = 0;   // 当前已解压的大小
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(sourceZipFilePath))) {
            if (unzipProgressListener != null) {
                // Opens the archive a second time as a ZipFile to total the uncompressed sizes
                // before streaming starts.
                zipTrueSize = getZipTrueSize(sourceZipFilePath);
            }
            ZipEntry zipEntry;
            int currentProgress;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String targetFilePath = zipEntry.getName();
                // 跳过会跳出目标目录的条目
                if (targetFilePath.replace("\\", "/").contains("../")) {
                    Log.e(TAG, "entryName: " + targetFilePath + " is dangerous!");
                    continue;
                }
                // Matched case-insensitively, so .MDB names are passed on as well; the returned
                // name is used both for the callback and on disk.
                if (targetFilePath.toLowerCase().endsWith(".mdb")) {
                    targetFilePath = ZipUtils2.fixFileName(targetFilePath);
                }
                if (unzipProgressListener != null) {
                    unzipProgressListener.onUnzipEntryName(targetFilePath);
                }
                String targetFile = targetFolder + File.separator + targetFilePath;
                if (zipEntry.isDirectory()) {
                    new File(targetFile).mkdirs();
                } else {
                    File file = new File(targetFile);
                    // Parent folders are created here because a stream can list a file before, or
                    // without, its directory entry; an existing file is overwritten.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int length;
                        int lastProgress = 0;
                        // read returns -1 at the end of the current entry, not of the archive, so
                        // this loop copies exactly one entry.
                        while ((length = zipInputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                            if (zipTrueSize == 0 || unzipProgressListener == null) {
                                continue;
                            }
                            currentUnzipSize += length;
                            // Percentage of all bytes written so far across the archive, e.g.
                            // 1,000 of 2,000 bytes gives 50; multiplying the long before dividing
                            // keeps small fractions from rounding to 0.
                            currentProgress = (int) (currentUnzipSize * 100 / zipTrueSize);
                            // lastProgress restarts at 0 for each entry, so the first chunk of
                            // every entry reports its percentage even when it equals the last
                            // value reported.
                            if (lastProgress == currentProgress) {
                                continue;
                            }
                            lastProgress = currentProgress;
                            unzipProgressListener.onUnzipProgress(lastProgress);
                        }
                        bos.flush();
                    }
                }
                zipInputStream.closeEntry();
            }
            // Completion fires only when progress was tracked and the written bytes reached the
            // pre-scanned total.
            if (zipTrueSize != 0 && currentUnzipSize >= zipTrueSize && unzipProgressListener != null) {
                unzipProgressListener.onUnzipCompleted();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (unzipProgressListener != null) {
                unzipProgressListener.onUnzipError();
            }
        }
        // Reached only after an exception; completion still fires if every counted byte had been
        // written before the failure.
        if (zipTrueSize != 0 && currentUnzipSize >= zipTrueSize && unzipProgressListener != null) {
            unzipProgressListener.onUnzipCompleted();
        }
        return false;
    }


    /**
     * 解压zip文件
     * @param sourceZipFilePath    原路径
     * @param targetFolder         目标输出路径
     * @param unzipProgressListener 进度监听
     * @return 是否解压成功
     */
    public static boolean unzipPackage(String sourceZipFilePath, String targetFolder, OnUnzipProgressListener unzipProgressListener) {
        if (TextUtils.isEmpty(sourceZipFilePath)) {
            return false;
        }
        if (TextUtils.isEmpty(targetFolder)) {
            return false;
        }
        File destinationFolder = new File(targetFolder);
        if (!destinationFolder.exists()) {
            destinationFolder.mkdirs();
        }
        ZipFile uncompressFile = null;
        long zipTrueSize = 0;    // 真实解压后的大小
        long currentUnzipSize = 0;   // 当前已解压的大小
        try {
            uncompressFile = new ZipFile(sourceZipFilePath);
            if (unzipProgressListener != null) {
                zipTrueSize = getZipTrueSize(sourceZipFilePath);
            }
            Enumeration<?> allFile = uncompressFile.entries();
            int currentProgress;
            while (allFile.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) allFile.nextElement();
                // Unlike unzip, the normalised forward-slash name is kept and used for the
                // callback, the .mdb check and the output path.
                String entryName = zipEntry.getName().replace("\\", "/");
                if (entryName.contains("../")) {
                    Log.e("ZipUtils", "entryName: " + entryName + " is dangerous!");
                    continue;
                }

                if (entryName.toLowerCase().endsWith(".mdb")) {
                    entryName = ZipUtils2.fixFileName(entryName);
                }
                if (unzipProgressListener != null) {
                    unzipProgressListener.onUnzipEntryName(entryName);
                }
                String targetFile = targetFolder + File.separator + entryName;

                if (zipEntry.isDirectory()) {
                    FileUtils.createDir(targetFile);
                } else {
                    FileUtils.createFile(targetFile);
                    BufferedInputStream bis = null;
                    BufferedOutputStream bos = null;
                    try {
                        bis = new BufferedInputStream(uncompressFile.getInputStream(zipEntry));
                        bos = new BufferedOutputStream(new FileOutputStream(targetFile));
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int length;
                        int lastProgress = 0;
                        while ((length = bis.read(buffer)) != -1) {
                            bos.write(buffer, 0, length);
                            if (zipTrueSize == 0 || unzipProgressListener == null) {
                                continue;
                            }
                            currentUnzipSize += length;
                            currentProgress = (int) (currentUnzipSize * 100 / zipTrueSize);
                            if (lastProgress == currentProgress) {
                                continue;
                            }
                            lastProgress = currentProgress;
                            unzipProgressListener.onUnzipProgress(lastProgress);
                        }
                    } finally {
                        if (bis != null) {
                            bis.close();
                        }
                        if (bos != null) {
                            bos.close();
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            if (unzipProgressListener != null) {
                unzipProgressListener.onUnzipError();
            }
        } finally {
            // Runs on success as well as on error, so onUnzipCompleted fires whenever the
            // pre-scanned total was reached; the ZipFile is closed only afterwards.
            if (zipTrueSize != 0 && currentUnzipSize >= zipTrueSize && unzipProgressListener != null) {
                unzipProgressListener.onUnzipCompleted();
            }
            if (uncompressFile != null) {
                try {
                    uncompressFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Copies the rest of the current ZipInputStream entry into outputFilePath, overwriting it, in
     * 1 KB chunks.
     */
    private static void extractFile(ZipInputStream zipInput, String outputFilePath) throws IOException {
        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFilePath))) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = zipInput.read(buffer)) != -1) {
                bos.write(buffer, 0, length);
            }
        }
    }


    /**
     * Sums the declared uncompressed sizes of file entries, e.g. 300 and 700 bytes give 1,000; a
     * missing file yields 0 and an IOException keeps the partial sum, and a total of 0 turns
     * progress reporting off.
     */
    private static long getZipTrueSize(String filePath) {
        long size = 0;
        File file = new File(filePath);
        if (file.exists()) {
            try (ZipFile f = new ZipFile(file)) {
                Enumeration<? extends ZipEntry> allFile = f.entries();
                while (allFile.hasMoreElements()) {
                    ZipEntry zipEntry = allFile.nextElement();
                    if (zipEntry != null && !zipEntry.isDirectory()) {
                        size += zipEntry.getSize();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return size;
    }


    /**
     * 文件解压进度监听
     */
    public interface OnUnzipProgressListener {
        /**
         * 解压进度回调
         * @param progress 当前进度
         */
        void onUnzipProgress(int progress);

        /**
         * 解压完成回调
         */
        void onUnzipCompleted();

        /**
         * 解压出现异常回调
         */
        void onUnzipError();

        /**
         * 获取解压的的文件名
         * @param entryName 压缩包中文件的名字
         */
        void onUnzipEntryName(String entryName);
    }
}
