/*
 * Guesses a text encoding by trying each name in charsets in order and accepting the first whose
 * decoder reads the bytes without error; it can then decode the bytes to a String with that
 * charset. Decoders from newDecoder report malformed or unmappable input by throwing
 * CharacterCodingException, which identify turns into false. Earlier candidates win whenever
 * several decode the same bytes, so ASCII-only input comes back as UTF-8.
 */
package com.draronex.diagnostic.fwcom;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

public class CharsetDetector {
    String[] charsets ={"UTF-8", "GBK", "windows-1253", "Unicode","ISO-8859-7", "ISO-8859-1", "BIG5"};

    /**
     * 检测文件编码
     * @param f
     * @return
     */
    public Charset detectCharset(File f) {
        Charset charset = null;
        for (String charsetName : charsets) {
            charset = detectCharset(f, Charset.forName(charsetName));
            if (charset != null) {
                break;
            }
        }
        // Returns null when no candidate decodes the file, including an empty file, because each
        // per-charset check requires at least one byte.
        return charset;
    }

    /**
     * 检测字符串编码
     * @param buffer
     * @param offset
     * @param length
     * @return
     */
    public Charset detectCharset(byte[] buffer,int offset, int length) {
        Charset charset = null;
        for (String charsetName : charsets) {
            charset = detectCharset(buffer, offset, length, Charset.forName(charsetName));
            if (charset != null) {
                break;
            }
        }
        return charset;
    }

    /**
     * 检测字符串编码并解码成UTF-8
     * @param buffer
     * @return
     */
    public String getUTF8StringFromAnyCoding(byte[] buffer,int offset, int length)
    {
        Charset charset = detectCharset(buffer, offset,length);
        if (charset==null) {
            return null;
        }
        // Decodes only the offset..offset+length window, using a fresh decoder from the detected
        // charset.
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, length);
        try {
            return charset.newDecoder().decode(byteBuffer).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /**
     * 检测文件编码并且解码成UTF-8字符串
     * @param f
     * @return
     */
    public String getUTF8StringFromAnyCoding(File f){
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(f));
            // Only one read of at most 512 bytes is examined and decoded, so a longer file yields
            // just its beginning. A multibyte character split at that cut can make UTF-8 reject
            // the chunk.
            byte[] header = new byte[512];
            int readBytes = bis.read(header);
            if (readBytes > 0) {
                return getUTF8StringFromAnyCoding(header, 0, readBytes);
            }
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (bis!=null) {
                    bis.close();
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    private Charset detectCharset(File f, Charset charset) {
        try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(
                f))) {
            CharsetDecoder decoder = charset.newDecoder();
            decoder.reset();
            byte[] buffer = new byte[512];
            boolean identified = false;
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            int readBytes;
            // The whole file is read into memory before decoding, so the decision covers every
            // byte, not just the first buffer.
            while ((readBytes = input.read(buffer)) != -1) {
                content.write(buffer, 0, readBytes);
            }
            identified = content.size() > 0 && identify(content.toByteArray(), 0, content.size(), decoder);
            input.close();
            if (identified) {
                return charset;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
    private Charset detectCharset(byte[] buffer,int offset,int length, Charset charset) {
        try {
            CharsetDecoder decoder = charset.newDecoder();
            decoder.reset();
            if (identify(buffer, offset, length, decoder)) {
                return charset;
            }
            else {
                return null;
            }
        } catch (Exception e) {
        }
        return null;
    }

    private boolean identify(byte[] bytes,int offset, int length, CharsetDecoder decoder) {
        try {
            // The decoder's default REPORT actions make bad input throw when the whole window is
            // decoded in one call; the decoded text is discarded.
            decoder.decode(ByteBuffer.wrap(bytes, offset, length));
        } catch (CharacterCodingException e) {
            return false;
        }
        return true;
    }
}
