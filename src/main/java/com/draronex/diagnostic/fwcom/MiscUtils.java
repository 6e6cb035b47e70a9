package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.draronex.diagnostic.dpack.DiagnosticPackageParser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

/**
 * Small helpers shared by the whole code base: culture names, version strings, hex/Base64 text
 * and a few odds and ends.
 */
public class MiscUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Sleeps for the given milliseconds. An interrupt only ends the sleep early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the characters that break the JSON text handed to the web page: ASCII control
     * characters other than tab, line feed and carriage return, DEL, the byte order mark and the
     * line/paragraph separators U+2028/U+2029. A string with none of them is returned as it is;
     * null stays null.
     */
    public static String deleteSpecifiedCharactersForJsonFast(String value) {
        if (value == null) {
            return null;
        }
        int length = value.length();
        int i = 0;
        while (i < length && !isRemovedForJson(value.charAt(i))) {
            i++;
        }
        if (i == length) {
            return value;
        }
        StringBuilder sb = new StringBuilder(length);
        sb.append(value, 0, i);
        for (; i < length; i++) {
            char c = value.charAt(i);
            if (!isRemovedForJson(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean isRemovedForJson(char c) {
        if (c < 0x20) {
            return c != '\t' && c != '\n' && c != '\r';
        }
        return c == 0x7F || c == '\u2028' || c == '\u2029' || c == '\uFEFF';
    }

    /**
     * The normal form of a culture ("cn" gives "zh-CN", "EN-us" gives "en-US").
     */
    public static String fixCulture(String culture) {
        return DiagnosticPackageParser.fixCulture(culture);
    }

    /**
     * The short upper-case culture used by file prefixes and the engine: "zh-CN" gives "CN",
     * "zh-TW" gives "TW", "zh-HK" gives "HK"; any other culture gives its upper-case language,
     * e.g. "en-US" gives "EN" and "fr" gives "FR". Null or empty gives "".
     */
    public static String reverseCulture(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return "";
        }
        String fixed = fixCulture(culture);
        int dash = fixed.indexOf('-');
        if (dash < 0) {
            return fixed.toUpperCase();
        }
        if (fixed.startsWith("zh-")) {
            return fixed.substring(dash + 1).toUpperCase();
        }
        return fixed.substring(0, dash).toUpperCase();
    }

    /**
     * True when both cultures name the same culture once normalized, e.g. "cn" and "ZH-cn".
     * Null or empty matches nothing.
     */
    public static boolean matchCulture(String culture1, String culture2) {
        if (TextUtils.isEmpty(culture1) || TextUtils.isEmpty(culture2)) {
            return false;
        }
        return fixCulture(culture1).equalsIgnoreCase(fixCulture(culture2));
    }

    /**
     * The charset of a culture's legacy (ANSI) text files: GBK for simplified Chinese, BIG5 for
     * traditional Chinese, the Windows code page of the language otherwise (windows-1252 for the
     * western languages). Short forms such as "CN" are accepted. Null or empty gives UTF-8.
     */
    public static String cultureToCharsetName(String culture) {
        if (TextUtils.isEmpty(culture)) {
            return "UTF-8";
        }
        String fixed = fixCulture(culture).toLowerCase();
        int dash = fixed.indexOf('-');
        String language = dash < 0 ? fixed : fixed.substring(0, dash);
        switch (language) {
            case "zh":
                return fixed.equals("zh-tw") || fixed.equals("zh-hk") || fixed.equals("zh-mo") ? "BIG5" : "GBK";
            case "tw":
            case "hk":
                return "BIG5";
            case "ja":
                return "Shift_JIS";
            case "ko":
                return "EUC-KR";
            case "pl": case "cs": case "sk": case "hu": case "ro": case "hr": case "sl": case "sq": case "bs":
                return "windows-1250";
            case "ru": case "uk": case "bg": case "sr": case "mk": case "be":
                return "windows-1251";
            case "el":
                return "windows-1253";
            case "tr": case "az":
                return "windows-1254";
            case "he":
                return "windows-1255";
            case "ar": case "fa": case "ur":
                return "windows-1256";
            case "et": case "lv": case "lt":
                return "windows-1257";
            case "vi":
                return "windows-1258";
            default:
                return "windows-1252";
        }
    }

    /**
     * Compares two dotted versions part by part: 1 when version1 is newer, -1 when older, 0 when
     * equal. Numeric parts compare as numbers ("5.54" is newer than "5.6"), other parts as text
     * ignoring case; a missing part counts as "0" ("1.2" equals "1.2.0"). Null throws.
     */
    public static int numericVersionCompare(String version1, String version2) {
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        int count = Math.max(parts1.length, parts2.length);
        for (int i = 0; i < count; i++) {
            String p1 = i < parts1.length ? parts1[i].trim() : "0";
            String p2 = i < parts2.length ? parts2[i].trim() : "0";
            int r;
            if (isNumeric(p1) && isNumeric(p2)) {
                p1 = stripLeadingZeros(p1);
                p2 = stripLeadingZeros(p2);
                r = p1.length() != p2.length() ? p1.length() - p2.length() : p1.compareTo(p2);
            } else {
                r = p1.compareToIgnoreCase(p2);
            }
            if (r != 0) {
                return r > 0 ? 1 : -1;
            }
        }
        return 0;
    }

    private static String stripLeadingZeros(String digits) {
        int i = 0;
        while (i < digits.length() - 1 && digits.charAt(i) == '0') {
            i++;
        }
        return digits.substring(i);
    }

    /**
     * Upper-case hex with no separator, e.g. {0x0A, (byte) 0xFF} gives "0AFF". Null gives "".
     */
    public static String byteArrayToHexString(byte[] data) {
        return data == null ? "" : byteArrayToHexString(data, 0, data.length);
    }

    public static String byteArrayToHexString(byte[] data, int offset, int length) {
        if (data == null) {
            return "";
        }
        char[] out = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int b = data[offset + i] & 0xFF;
            out[i * 2] = HEX_DIGITS[b >>> 4];
            out[i * 2 + 1] = HEX_DIGITS[b & 0x0F];
        }
        return new String(out);
    }

    /**
     * The reverse of byteArrayToHexString, either case. Null or empty gives an empty array; an
     * odd length or a non-hex digit throws IllegalArgumentException.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (TextUtils.isEmpty(hex)) {
            return new byte[0];
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(i * 2), 16);
            int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /**
     * UTF-8 text as single-line Base64 (no line breaks, so it can sit in a comma-separated
     * parameter). Null gives "".
     */
    public static String stringToBase64(String text) {
        if (text == null) {
            return "";
        }
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes Base64 back to UTF-8 text. Empty or invalid input gives null.
     */
    public static String stringFromBase64(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        try {
            return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two bytes, high byte first (the order ByteUtils reads), e.g. 0x1234 gives {0x12, 0x34}.
     */
    public static byte[] toBytes(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * Formats a date; a null or empty pattern means "yyyy-MM-dd HH:mm:ss". A null date gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        if (TextUtils.isEmpty(pattern)) {
            pattern = DateTimeUtils.DATE_PATTERN_Y_M_D_H_M_S;
        }
        return DateTimeUtils.getSimpleDateFormat(pattern).format(date);
    }

    /**
     * An IPv4 address held high byte first, e.g. 0xC0A80001 gives "192.168.0.1".
     */
    public static String longToIP(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * True when the text is one or more ASCII digits only ("0123"); no sign, point or space.
     */
    public static boolean isNumeric(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the text looks wrongly decoded: it holds a replacement character (U+FFFD), or more
     * than 40% of its non-blank characters are neither letters, digits, punctuation nor symbols
     * (controls, private-use, unassigned or lone surrogate characters). Null or empty is not messy.
     */
    public static boolean isMessyCode(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        int total = 0;
        int bad = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\uFFFD') {
                return true;
            }
            if (Character.isWhitespace(c)) {
                continue;
            }
            total++;
            switch (Character.getType(c)) {
                case Character.CONTROL:
                case Character.PRIVATE_USE:
                case Character.UNASSIGNED:
                    bad++;
                    break;
                case Character.SURROGATE:
                    boolean paired = Character.isHighSurrogate(c)
                            ? i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))
                            : i > 0 && Character.isHighSurrogate(text.charAt(i - 1));
                    if (!paired) {
                        bad++;
                    }
                    break;
                default:
                    break;
            }
        }
        return total > 0 && bad * 10 > total * 4;
    }

    /**
     * True when the device runs a 64-bit ARM ABI (arm64-v8a).
     */
    public static boolean isArm64() {
        for (String abi : Build.SUPPORTED_64_BIT_ABIS) {
            if ("arm64-v8a".equalsIgnoreCase(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a document (a PDF, an APK or an http(s) address) with the system viewer.
     */
    public static boolean openDocument(String path, String mimeType, Context context) {
        return AppUtils.openUri(path, mimeType, context);
    }

    /**
     * Closes a Closeable/AutoCloseable (a Cursor, a stream) quietly. Null and other objects are
     * ignored.
     */
    public static void closeObject(Object object) {
        if (object instanceof AutoCloseable) {
            try {
                ((AutoCloseable) object).close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drops the line breaks (and other trailing whitespace) at the end, e.g. "abc\r\n" gives
     * "abc". Null stays null.
     */
    public static String trimEndLines(String text) {
        if (text == null) {
            return null;
        }
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }
}
