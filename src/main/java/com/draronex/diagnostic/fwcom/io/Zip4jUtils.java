/*
 * Extracts zip archives into a directory with zip4j in two ways: the listener-based unzip extracts
 * each header through ZipFile.extractFile and reports entry names, percent progress, completion or
 * error, while unzip(String, String) streams entries through ZipInputStream and returns the
 * written file paths. Both read names as UTF-8 first and switch to GBK when isRandomCode finds a
 * name GBK cannot encode. Both check that every destination stays inside the target directory and
 * write ".mdb" names as ".MDB". The File overload wraps the streaming variant.
 */
package com.draronex.diagnostic.fwcom.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.LocalFileHeader;

public class Zip4jUtils {



    /**
     * Returns true once every entry is extracted; any exception, including an invalid archive or
     * an entry outside unzipPath, makes it call onUnzipError and return false. Files already
     * extracted stay on disk.
     */
    public static boolean unzip(String zipPath, String unzipPath, OnUnzipProgressListener progressListener) {
        ZipFile zipFile = new ZipFile(zipPath);
        long zipEntryTureSize = 0;
        List<String> files = new ArrayList<>();

        try {
            zipFile.setCharset(StandardCharsets.UTF_8);
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            // A name decoded with the wrong charset can hold characters GBK cannot represent,
            // which triggers the GBK retry.
            if (isRandomCode(fileHeaders)) {
                zipFile.close();
                // A new ZipFile is used so the headers are read again under GBK.
                zipFile = new ZipFile(zipPath);
                zipFile.setCharset(Charset.forName("GBK"));
                fileHeaders = zipFile.getFileHeaders();
            }
            if (zipFile.isValidZipFile()) {
                // Sum of uncompressed sizes, used as the denominator for percent progress.
                zipEntryTureSize = getZipTrueSize(fileHeaders);
                long extractedBytes = 0;
                int lastProgress = 0;

                for (FileHeader fileHeader : fileHeaders) {
                    String entryName = fileHeader.getFileName();
                    // Backslash separators become '/', so such entries create subdirectories
                    // instead of flat names.
                    entryName = entryName.replace("\\", "/");
                    String filePath = unzipPath + File.separator + entryName;

                    if (progressListener != null) {
                        progressListener.onUnzipEntryName(entryName);
                    }
                    File file = new File(filePath);
                    // Throws before this entry is written when its canonical path leaves
                    // unzipPath, which ends the whole extraction.
                    checkInsideDir(new File(unzipPath), file);

                    if (fileHeader.isDirectory()) {
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    } else {
                        File parentDir = file.getParentFile();
                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }

                        // The third argument is the output name; e.g. "db/data.mdb" is written as
                        // "db/data.MDB".
                        if (entryName.endsWith(".mdb")) {
                            zipFile.extractFile(fileHeader, unzipPath, entryName.replace(".mdb", ".MDB"));
                        } else {
                            zipFile.extractFile(fileHeader, unzipPath, entryName.replace(".MDB", ".MDB"));
                        }
                        files.add(filePath);

                        // Example: total 400 bytes and files of 100, 150 and 150 bytes report 25,
                        // 62 (250*100/400 truncated) and 100. An unchanged percent is not reported
                        // again, and a zero total reports no progress.
                        if (zipEntryTureSize != 0 && progressListener != null) {
                            extractedBytes += fileHeader.getUncompressedSize();
                            int progress = (int) (extractedBytes * 100 / zipEntryTureSize);
                            if (lastProgress == progress) {
                                continue;
                            }
                            lastProgress = progress;
                            progressListener.onUnzipProgress(progress);
                        }
                    }
                }

                if (progressListener != null) {
                    progressListener.onUnzipCompleted();
                }
                return true;
            } else {
                // Thrown so that an invalid archive takes the same error path and listener
                // callback as any other failure.
                throw new Exception("The compressed file is illegal and may be corrupted!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();

            if (progressListener != null) {
                progressListener.onUnzipError();
            }
            files.clear();
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Turns the returned paths into File objects; exceptions from the streaming variant propagate.
     */
    public static List<File> unzip(File srcZip, File dest) throws Exception {
        List<String> files = unzip(srcZip.getPath(), dest.getPath());

        List<File> realFiles = new ArrayList<>();
        for (String file : files) {
            realFiles.add(new File(file));
        }
        return realFiles;
    }

    /**
     * Returns the path of each file written, with no directories; on any exception the list is
     * cleared and the exception rethrown. The ZipFile is used only to read headers for charset
     * detection, and the 8 MiB buffer is shared by all entries.
     */
    public static List<String> unzip(String srcZip, String dest) throws Exception {
        ZipFile zipFile = new ZipFile(srcZip);
        List<String> result = new ArrayList<>();
        try {
            Charset charset = StandardCharsets.UTF_8;
            zipFile.setCharset(StandardCharsets.UTF_8);
            List<FileHeader> fileHeaders = zipFile.getFileHeaders();
            byte[] buffer = new byte[1024 * 1024 * 8];
            if (isRandomCode(fileHeaders)) {
                zipFile.close();
                charset = Charset.forName("GBK");
            }
            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(srcZip), charset)) {
                LocalFileHeader entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    if (!entry.isDirectory()) {
                        String entryName = entry.getFileName();
                        // Renamed before the path is built, so the returned path and the written
                        // file both end in ".MDB".
                        if (entryName.endsWith(".mdb")) {
                            entryName = entryName.replace(".mdb", ".MDB");
                        }
                        String filePath = entryName.replace("\\", "/");
                        filePath = dest + File.separator + filePath;

                        result.add(filePath);
                        File destFile = new File(filePath);
                        checkInsideDir(new File(dest), destFile);
                        File parentDir = destFile.getParentFile();

                        if (!parentDir.exists()) {
                            parentDir.mkdirs();
                        }
                        try (OutputStream outputStream = new FileOutputStream(destFile)) {
                            int length;
                            // read returns -1 at the end of the current entry, so each output file
                            // receives only its own entry's bytes.
                            while ((length = zipInputStream.read(buffer)) != -1) {
                                outputStream.write(buffer, 0, length);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.clear();
            throw e;
        } finally {
            zipFile.close();
        }
        return result;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; e.g. base "/out" with entry
     * "../x" gives "/x" and throws. Adding the separator to the prefix stops "/out2/x" from
     * passing for base "/out", and a path equal to the base is allowed.
     */
    private static void checkInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + file.getPath());
        }
    }

    /**
     * True at the first name GBK cannot encode; an empty list gives false.
     */
    private static boolean isRandomCode(List<FileHeader> fileHeaders) {
        CharsetEncoder encoder = Charset.forName("GBK").newEncoder();
        for (FileHeader fd : fileHeaders) {
            if (!encoder.canEncode(fd.getFileName())) {
                return true;
            }
        }
        return false;

    }


    private static long getZipTrueSize(List<FileHeader> entries) {
        long totalSize = 0;
        for (FileHeader entry : entries) {
            totalSize += entry.getUncompressedSize();
        }
        return totalSize;
    }


}
