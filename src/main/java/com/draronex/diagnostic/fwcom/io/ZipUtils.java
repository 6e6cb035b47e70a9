package com.draronex.diagnostic.fwcom.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip of UTF-8 text (report contents, data stream frames, large notifications) and archive
 * extraction.
 */
public class ZipUtils {

    /**
     * Gzips the UTF-8 bytes of text; null text or a failure gives null.
     */
    public static byte[] compressForGzip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return out.toByteArray();
    }

    /**
     * The inverse of compressForGzip; null or empty data, or data that is no gzip, gives null.
     */
    public static String decompressForGzip(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try (InputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int length;
            while ((length = gzip.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Extracts zipPath into destDir with Zip4jUtils.unzip.
     *
     * @return the extracted files, folders not included
     */
    public static List<File> unzipFile(String zipPath, String destDir) throws IOException {
        try {
            return Zip4jUtils.unzip(new File(zipPath), new File(destDir));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
