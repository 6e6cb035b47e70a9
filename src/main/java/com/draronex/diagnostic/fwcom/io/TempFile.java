/*
 * Keeps a download resumable by writing into a target file at the byte offset stored in a
 * TempFileInfo, and saving that info as UTF-8 JSON in a sidecar named after the target path plus
 * "~". createOrLoad picks either the saved sidecar or a fresh instance, open opens the target for
 * random access, each write goes to the saved current size and advances it, sync saves or removes
 * the sidecar, and close releases the handle. openRandom and renameDownloadFile write instead into
 * target plus ".temp", which is renamed onto the target at the end. The instance methods are
 * synchronized, so they share the file handle and fileInfo one call at a time.
 */
package com.draronex.diagnostic.fwcom.io;

import android.text.TextUtils;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class TempFile {
    /**
     * Download state; fixTargetPathAndGetWorkDir may rewrite its target path, and write advances
     * its current size.
     */
    private TempFileInfo fileInfo;
    /**
     * Directory that holds the target file; createNew creates it when missing.
     */
    private String workDir;
    /**
     * Null until open or openRandom succeeds; write and close use it.
     */
    private RandomAccessFile randomAccessFile;

    public TempFile() {
        randomAccessFile = null;
    }

    public TempFileInfo getFileInfo() {
        return fileInfo;
    }

    /**
     * Returns null for invalid info; otherwise it resolves the target path first, so workDir names
     * the real parent directory.
     */
    public static TempFile createNew(TempFileInfo fileInfo) {
        TempFile instance;

        if (!fileInfo.isValid()) {
            return null;
        }

        instance = new TempFile();
        instance.fileInfo = fileInfo;
        // For a directory target this also changes fileInfo, setting its target to a file named
        // after the URL inside that directory.
        instance.workDir = fixTargetPathAndGetWorkDir(fileInfo);

        // create workDir if not exist
        File workDirFile = new File(instance.workDir);
        if (!workDirFile.exists()) {
            workDirFile.mkdirs();
        }

        return instance;
    }

    /**
     * path为临时文件路径完整路径
     * eg: /path/data.zip~
     */
    public static TempFile load(String path) {
        // Returns null on any I/O error; unlike createNew, it does not create workDir.
        TempFile instance;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(path);
            //获取文件的字节数
            int available = fis.available();
            //创建字节数组
            byte[] fileBytes = new byte[available];
            //将文件内容写入字节数组,以UTF-8的格式解码
            fis.read(fileBytes, 0, available);
            String json = new String(fileBytes, "UTF-8");
            instance = new TempFile();
            instance.fileInfo = TempFileInfo.parseFromJson(json);
            // Done after parsing, so a saved directory target is resolved to a file in the same
            // way as in createNew.
            instance.workDir = fixTargetPathAndGetWorkDir(instance.fileInfo);
            return instance;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * An existing sidecar wins over the given fileInfo. Its name is built from the target path
     * with a directory target resolved to the URL file name, as sync writes it.
     */
    public static TempFile createOrLoad(TempFileInfo fileInfo) {
        if (!fileInfo.isValid()) {
            return null;
        }

        String targetPathName = fileInfo.getTargetPath();
        if (new File(targetPathName).isDirectory()) {
            targetPathName += "/" + getUrlFileNameEx(fileInfo.getUrl());
        }
        String tempFileFullName = targetPathName + "~";
        File tempFile = new File(tempFileFullName);
        if (tempFile.exists()) {
            // The saved state replaces the fileInfo passed in, so the current size picks up where
            // the last sync left it.
            return load(tempFileFullName);
        }

        return createNew(fileInfo);
    }

    /**
     * Mode "rw" does not truncate, so bytes already written stay in place for a resumed write;
     * returns false on IOException.
     */
    public synchronized boolean open() {
        boolean opened;

        try {
            File file = new File(fileInfo.getTargetPath());
            if (!file.exists()) {
                FileUtils.createFile(file);
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            opened = true;
        } catch (IOException e) {
            e.printStackTrace();

            opened = false;
        }

        return opened;
    }

    /**
     * Removes the target and its "~" sidecar; errors are swallowed and the open handle is left as
     * is.
     */
    public synchronized void delete() {
        try {
            File file = new File(fileInfo.getTargetPath());
            if (file.exists()) {
                file.delete();
            }
            String tempFileFullName = fileInfo.getTargetPath() + "~";
            file = new File(tempFileFullName);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

    public synchronized void close() {
        if (randomAccessFile == null) {
            return;
        }

        try {
            randomAccessFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // return is -1 if error
    public synchronized int write(byte[] data, int offset, int size) {
        if (!fileInfo.isValid()) {
            return -1;
        }

        if (offset + size > data.length) {
            return -1;
        }

        try {
            long filePointer = fileInfo.getCurrentSize();
            randomAccessFile.seek(filePointer);
            randomAccessFile.write(data, offset, size);
            filePointer += size;
            // Reached only after a successful write, so a failed write leaves the saved size
            // unchanged.
            fileInfo.setCurrentSize(filePointer);
        } catch (IOException e) {
            e.printStackTrace();
            size = -1;
        }

        return size;
    }

    /**
     * Call after write so the sidecar matches the bytes written: once currentSize reaches
     * totalSize the sidecar is removed, and otherwise it is replaced with the current JSON.
     */
    public synchronized void sync() {
        String filePath = fileInfo.getTargetPath();
        String tempFilePath = filePath + "~";

        if (fileInfo.getCurrentSize() >= fileInfo.getTotalSize()) {
            // delete temp file
            File file = new File(tempFilePath);
            if (file.exists()) {
                file.delete();
            }
        } else {
            String json = fileInfo.toJson();
            FileOutputStream fos = null;
            try {
                byte[] data = json.getBytes("UTF-8");
                // false replaces the sidecar's old content instead of appending to it.
                fos = new FileOutputStream(tempFilePath, false);
                fos.write(data);
                fos.flush();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Example: for directory "/dl" and a URL ending "data.zip", the target becomes "/dl/data.zip"
     * and "/dl" is returned; for a file target "/dl/data.zip" the target is kept and its parent
     * "/dl" is returned.
     */
    private static String fixTargetPathAndGetWorkDir(TempFileInfo fileInfo) {
        String targetPath;
        File file = new File(fileInfo.getTargetPath());

        if (file.isDirectory()) {
            targetPath = file.getPath();
            targetPath += "/" + getUrlFileNameEx(fileInfo.getUrl());
            fileInfo.setTargetPath(targetPath);
            targetPath = file.getPath();
        } else {
            targetPath = file.getParent();
        }

        return targetPath;
    }

    public static String getUrlFileName(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return null;
        }

        String fileName;
        if (url.lastIndexOf("?") > 0) {
            url = url.substring(0, url.lastIndexOf("?"));
        }
        fileName = url.substring(url.lastIndexOf("/") + 1);

        return fileName;
    }

    /**
     * Percent-decodes the name as UTF-8 (e.g. "a%20b.zip" becomes "a b.zip", and '+' becomes a
     * space). A malformed escape makes URLDecoder throw IllegalArgumentException, which is not
     * caught here.
     */
    public static String getUrlFileNameEx(String url) {
        String fileName = getUrlFileName(url);
        if (fileName == null) {
            return null;
        }

        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
            // A decoded '/' would lead out of the directory the name is appended to.
            fileName = new File(fileName).getName();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Decoded URL file name plus the same "~" suffix the sidecar uses.
     */
    public static String getUrlTempFile(String url) {
        String fileName = getUrlFileNameEx(url);
        if (fileName == null) {
            return null;
        }

        return fileName + "~";
    }

    /**
     * 开启断点续传下载文件
     */
    public synchronized boolean openRandom() {
        boolean flag = true;
        try {
            if (fileInfo == null || TextUtils.isEmpty(fileInfo.getTargetPath())) {
                return false;
            }
            File file = new File(fileInfo.getTargetPath() + ".temp");
            if (file.exists()) {
                FileUtils.delete(file.getPath());
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            e.printStackTrace();
            flag = false;
        }
        return flag;
    }

    /**
     * 完成文件断点续传下载文件
     */
    public synchronized boolean renameDownloadFile() {
        if (fileInfo == null || TextUtils.isEmpty(fileInfo.getTargetPath())) {
            return false;
        }
        String targetPath = fileInfo.getTargetPath();
        FileUtils.renameFile(targetPath + ".temp", targetPath, true);
        return FileUtils.fileExists(targetPath);
    }
}
