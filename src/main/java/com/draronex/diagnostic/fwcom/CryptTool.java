/*
 * Wraps javax.crypto Cipher for AES, DES and triple-DES. The byte-array methods take the key and
 * the transformation string, plus an IV for DES, and build a new Cipher on each call, so no cipher
 * state is kept between calls. The String overloads use the built-in DES key, or the 24-byte
 * triple-DES key derived from it. To encrypt, they take the UTF-8 bytes of the text and return
 * single-line Base64, and decryption reverses these steps. Both return null on empty input or on
 * any exception, after printing the stack trace.
 */
package com.draronex.diagnostic.fwcom;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptTool {
    //AES
    public static final String AES_ECB_PKCS1_PADDING = "AES/ECB/PKCS5Padding";
    public static final String AES_ECB_PKCS5_PADDING = "AES/ECB/PKCS5Padding";
    //DES
    public static final String DES_CBC_PKCS1_PADDING = "DES/CBC/PKCS5Padding";
    public static final String DES_CBC_PKCS5_PADDING = "DES/CBC/PKCS5Padding";
    //3DES
    public static final String DES3_ECB_NO_PADDING = "DESede/ECB/NoPadding";
    public static final String DES3_ECB_PKCS1_PADDING = "DESede/ECB/PKCS5Padding";
    public static final String DES3_ECB_PKCS5_PADDING = "DESede/ECB/PKCS5Padding";
    private final static byte[] DEFAULT_DES_KEY = "CHANGEME".getBytes();
    /**
     * The IV is the same array object as the key, so both always hold identical bytes.
     */
    private final static byte[] DEFAULT_DES_IV = DEFAULT_DES_KEY;
    /**
     * This field must stay below DEFAULT_DES_KEY, because static fields are set from top to bottom
     * and des3Key would otherwise get a null key.
     */
    private final static byte[] DEFAULT_DES3_KEY = des3Key(DEFAULT_DES_KEY);

    /**
     * Stretches a key to the 24 bytes that DESede needs by repeating it. For an 8-byte key, out[8]
     * and out[16] both take key[0], which gives three identical 8-byte blocks. An empty key throws
     * ArithmeticException from i % 0.
     */
    private static byte[] des3Key(byte[] key) {
        byte[] out = new byte[24];
        for (int i = 0; i < out.length; i++) {
            out[i] = key[i % key.length];
        }
        return out;
    }

    /**
     * init gets no IV, so this is meant for the ECB constants. The key must be 16, 24 or 32 bytes,
     * or init throws InvalidKeyException.
     */
    public static byte[] aesEncrypt(byte[] src, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec aes = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, aes);
        return cipher.doFinal(src);
    }

    public static byte[] aesDecrypt(byte[] src, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec aes = new SecretKeySpec(key, "AES");
        cipher.init(Cipher.DECRYPT_MODE, aes);
        return cipher.doFinal(src);
    }

    /**
     * DES needs an 8-byte key and, in CBC mode, an 8-byte IV. The same iv must be passed to
     * desDecrypt to get the data back.
     */
    public static byte[] desEncrypt(byte[] src, byte[] iv, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec desSpec = new SecretKeySpec(key, "DES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, desSpec, ivSpec);
        return cipher.doFinal(src);
    }

    public static byte[] desDecrypt(byte[] src, byte[] iv, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec desSpec = new SecretKeySpec(key, "DES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, desSpec, ivSpec);
        return cipher.doFinal(src);
    }

    /**
     * DESede takes a 24-byte key, which des3Key provides on the built-in path. No IV is passed, so
     * the type should be one of the ECB constants.
     */
    public static byte[] des3Encrypt(byte[] src, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec deskey = new SecretKeySpec(key, "DESede");
        cipher.init(Cipher.ENCRYPT_MODE, deskey);
        return cipher.doFinal(src);
    }

    public static byte[] des3Decrypt(byte[] src, byte[] key, String type) throws Exception {
        Cipher cipher = Cipher.getInstance(type);
        SecretKeySpec deskey = new SecretKeySpec(key, "DESede");
        cipher.init(Cipher.DECRYPT_MODE, deskey);
        return cipher.doFinal(src);
    }

    /**
     * A null or empty input returns null, not the encryption of an empty string.
     */
    public static String desEncrypt(String sour) {
        if (TextUtils.isEmpty(sour))
            return null;
        try {
            byte[] bt = desEncrypt(sour.getBytes("UTF-8"), DEFAULT_DES_IV, DEFAULT_DES_KEY, DES_CBC_PKCS5_PADDING);
            // Base64.DEFAULT breaks lines every 76 characters, and replace removes those breaks so
            // the result fits on one line.
            return Base64.encodeToString(bt, Base64.DEFAULT).replace("\n", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String desDecrypt(String sourBase64) {
        if (TextUtils.isEmpty(sourBase64))
            return null;
        try {
            byte[] bt = Base64.decode(sourBase64, Base64.DEFAULT);
            // A wrong key or damaged text usually fails here with BadPaddingException, which the
            // generic catch turns into null.
            bt = desDecrypt(bt, DEFAULT_DES_IV, DEFAULT_DES_KEY, DES_CBC_PKCS5_PADDING);
            return new String(bt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Follows the same steps as the DES string overload but uses DESede in ECB mode with no IV, so
     * equal inputs always give equal output.
     */
    public static String des3Encrypt(String sour) {
        if (TextUtils.isEmpty(sour))
            return null;
        try {
            byte[] bt = des3Encrypt(sour.getBytes("UTF-8"), DEFAULT_DES3_KEY, DES3_ECB_PKCS5_PADDING);
            return Base64.encodeToString(bt, Base64.DEFAULT).replace("\n", "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String des3Decrypt(String sourBase64) {
        if (TextUtils.isEmpty(sourBase64))
            return null;
        try {
            byte[] bt = Base64.decode(sourBase64, Base64.DEFAULT);
            bt = des3Decrypt(bt, DEFAULT_DES3_KEY, DES3_ECB_PKCS5_PADDING);
            return new String(bt, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
