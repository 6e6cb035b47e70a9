/*
 * Encrypts and decrypts byte arrays with RSA, taking keys as raw encoded bytes: public keys in
 * X.509 form and private keys in PKCS#8 form. The static methods all forward to one shared
 * RSATool, built when the class loads, with a 2048-bit key size, PKCS#1 padding and a separator
 * string. RSATool offers single-block operations and "ForSpilt" variants. These cut long plaintext
 * into blocks the key can hold, encrypt each block and join the ciphertexts with the separator
 * bytes, while the matching decrypt variants cut on the separator and concatenate the decrypted
 * blocks. Each call builds its own key and Cipher, so calls share only RSATool's fixed settings.
 */
package com.draronex.diagnostic.fwcom;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

public class RSAUtils {
    /**
     * Shared by every static method below; it is set once in the static block and never replaced.
     */
    private static RSATool defaultRSATool;
    /**
     * Equals the block size RSATool derives for the default key: 2048 / 8 - 11 = 245. RSATool
     * computes its own value and does not read this constant.
     */
    public static final int DEFAULT_BUFFER_SIZE = 245;
    /**
     * Separator placed between encrypted blocks by the split methods; it is turned into bytes with
     * the platform default charset when a tool is built.
     */
    public static final String DEFAULT_SPLIT = "#LXH#";
    public static final int DEFAULT_KEY_SIZE = 2048;

    public static final String ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";
    public static final String ECB_PKCS5_PADDING = "RSA/ECB/PKCS5Padding";
    public static final String RSA = "RSA";

    static {
        // keySize here only sets the split block length, so the key bytes passed to the split
        // methods are expected to be 2048-bit RSA keys.
        defaultRSATool = new RSATool(DEFAULT_KEY_SIZE, ECB_PKCS1_PADDING, DEFAULT_SPLIT);
    }

    /**
     * Returns a fresh key pair of keyLength bits, or null if the runtime has no RSA
     * KeyPairGenerator, so callers must check for null. getPublic().getEncoded() and
     * getPrivate().getEncoded() give the X.509 and PKCS#8 bytes the other methods take.
     */
    public static KeyPair generateRSAKeyPair(int keyLength) {
        try {
            KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance(RSA);
            keyPairGen.initialize(keyLength);
            return keyPairGen.generateKeyPair();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The single-block methods put all input through one doFinal, so plaintext must fit one block
     * (245 bytes for a 2048-bit key with PKCS#1 padding); longer data needs the ForSpilt variants.
     */
    public static byte[] encryptByPublicKey(byte[] plainDatas,byte[] publicKeyBytes) throws Exception
    {
        return defaultRSATool.encryptByPublicKey(plainDatas, publicKeyBytes);
    }

    public static byte[] encryptByPrivateKey(byte[] plainDatas,byte[] privateKeyBytes) throws Exception
    {
        return defaultRSATool.encryptByPrivateKey(plainDatas, privateKeyBytes);
    }

    public static byte[] decryptByPublicKey(byte[] encryptDatas, byte[] publicKeyBytes) throws Exception
    {
        return defaultRSATool.decryptByPublicKey(encryptDatas, publicKeyBytes);
    }

    public static byte[] decryptByPrivateKey(byte[] encryptDatas, byte[] privateKeyBytes) throws Exception
    {
        return defaultRSATool.decryptByPrivateKey(encryptDatas, privateKeyBytes);
    }

    /**
     * Output is only readable by the matching decrypt ForSpilt method, since its blocks are joined
     * by separator bytes.
     */
    public static byte[] encryptByPublicKeyForSpilt(byte[] plainDatas,byte[] publicKeyBytes) throws Exception
    {
        return defaultRSATool.encryptByPublicKeyForSpilt(plainDatas, publicKeyBytes);
    }

    public static byte[] encryptByPrivateKeyForSpilt(byte[] plainDatas, byte[] privateKeyBytes) throws Exception
    {
        return defaultRSATool.encryptByPrivateKeyForSpilt(plainDatas, privateKeyBytes);
    }

    public static byte[] decryptByPublicKeyForSpilt(byte[] encryptDatas, byte[] publicKeyBytes) throws Exception
    {
        return defaultRSATool.decryptByPublicKeyForSpilt(encryptDatas, publicKeyBytes);
    }

    public static byte[] decryptByPrivateKeyForSpilt(byte[] encryptDatas, byte[] privateKeyBytes) throws Exception
    {
        return defaultRSATool.decryptByPrivateKeyForSpilt(encryptDatas, privateKeyBytes);
    }

    /**
     * Holds the settings for one padding mode, key size and separator; its methods keep no state
     * between calls, and the fields are only read after construction.
     */
    public static class RSATool {
        private int bufferSize;
        private String paddingMode;
        private int keySize;
        private byte[] splitBytes;

        public String getPaddingMode() {
            return paddingMode;
        }

        public int getKeySize() {
            return keySize;
        }

        public byte[] getSplitBytes() {
            return splitBytes;
        }

        public int getBufferSize() {
            return bufferSize;
        }

        /**
         * bufferSize is the largest plaintext a single PKCS#1 block holds: keySize / 8 bytes minus
         * 11 bytes of padding, so 2048 gives 256 - 11 = 245.
         */
        public RSATool(int keySize, String paddingMode, String splitString) {
            this.keySize = keySize;
            this.paddingMode = paddingMode;
            splitBytes = splitString.getBytes();
            bufferSize = keySize / 8 - 11;
        }

        /**
         * Parses the X.509 public key bytes, then encrypts plainDatas in one doFinal with the
         * configured padding; bad key bytes or oversized input surface as exceptions to the
         * caller.
         */
        public byte[] encryptByPublicKey(byte[] plainDatas, byte[] publicKeyBytes) throws Exception {
            // X509编码的Key指令
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            // 公钥对象
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            // 加密
            Cipher cipher = Cipher.getInstance(paddingMode);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] result = cipher.doFinal(plainDatas);
            return result;
        }

        /**
         * Same steps as encryptByPublicKey but keyed with a PKCS#8 private key; the result is
         * opened with decryptByPublicKey.
         */
        public byte[] encryptByPrivateKey(byte[] plainDatas, byte[] privateKeyBytes) throws Exception
        {
            // 取得私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            // 生成私钥
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            // 加密
            Cipher cipher = Cipher.getInstance(paddingMode);
            cipher.init(Cipher.ENCRYPT_MODE, privateKey);
            byte[] doFinal = cipher.doFinal(plainDatas);
            return doFinal;
        }

        /**
         * Reverses encryptByPrivateKey; encryptDatas must be exactly one ciphertext block, which
         * is the key length in bytes.
         */
        public byte[] decryptByPublicKey(byte[] encryptDatas, byte[] publicKeyBytes) throws Exception
        {
            // 得到公钥
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            PublicKey keyPublic = keyFactory.generatePublic(x509KeySpec);
            // 解密
            Cipher cipher = Cipher.getInstance(paddingMode);
            cipher.init(Cipher.DECRYPT_MODE, keyPublic);
            return cipher.doFinal(encryptDatas);
        }

        /**
         * Reverses encryptByPublicKey with the PKCS#8 private key.
         */
        public byte[] decryptByPrivateKey(byte[] encryptDatas, byte[] privateKeyBytes) throws Exception
        {
            // 得到私钥
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance(RSA);
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            // 解密
            Cipher cipher = Cipher.getInstance(paddingMode);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(encryptDatas);
        }

        /**
         * Input of up to bufferSize bytes, including an empty array, is encrypted as one block
         * with no separator. Longer input is cut into bufferSize chunks plus a shorter final
         * chunk, each encrypted separately: 600 bytes with bufferSize 245 become chunks of 245,
         * 245 and 110, giving three 256-byte ciphertexts joined by two 5-byte separators, 778
         * bytes in all.
         */
        public byte[] encryptByPublicKeyForSpilt(byte[] plainDatas, byte[] publicKeyBytes) throws Exception
        {

            int dataLen = plainDatas.length;

            if (dataLen <= bufferSize) {
                return encryptByPublicKey(plainDatas, publicKeyBytes);
            }

            // Boxed bytes collect the output because its final length is only known after all
            // chunks are encrypted; they are copied into a byte array at the end.
            List<Byte> allBytes = new ArrayList<Byte>(2048);
            int bufIndex = 0;
            int subDataLoop = 0;
            byte[] buf = new byte[bufferSize];
            for (int i = 0; i < dataLen; i++) {
                buf[bufIndex] = plainDatas[i];
                // A chunk is flushed when the buffer is full or the last input byte is reached,
                // whichever comes first.
                if (++bufIndex == bufferSize || i == dataLen - 1) {
                    subDataLoop++;
                    // The separator goes before every chunk except the first, so it appears only
                    // between ciphertexts.
                    if (subDataLoop != 1) {
                        for (byte b : splitBytes) {
                            allBytes.add(b);
                        }
                    }
                    // The whole buf array is encrypted, which is why its length must equal the
                    // number of bytes actually copied into it.
                    byte[] encryptBytes = encryptByPublicKey(buf, publicKeyBytes);
                    for (byte b : encryptBytes) {
                        allBytes.add(b);
                    }
                    bufIndex = 0;
                    if (i == dataLen - 1) {
                        buf = null;
                    } else {
                        // Sizing the next buffer to what remains keeps the final chunk exact:
                        // after index 489 of 600 bytes, min(245, 110) gives a 110-byte array
                        // rather than one padded with zeros.
                        buf = new byte[Math.min(bufferSize, dataLen - i - 1)];
                    }
                }
            }
            byte[] result = new byte[allBytes.size()];
            {
                int i = 0;
                for (Byte b : allBytes) {
                    result[i++] = b.byteValue();
                }
            }
            return result;
        }

        /**
         * Private-key twin of encryptByPublicKeyForSpilt with the same chunking and separator
         * layout; decrypt the result with decryptByPublicKeyForSpilt.
         */
        public byte[] encryptByPrivateKeyForSpilt(byte[] plainDatas, byte[] privateKeyBytes) throws Exception
        {

            int dataLen = plainDatas.length;

            if (dataLen <= bufferSize) {
                return encryptByPrivateKey(plainDatas, privateKeyBytes);
            }

            List<Byte> allBytes = new ArrayList<Byte>(2048);
            int bufIndex = 0;
            int subDataLoop = 0;
            byte[] buf = new byte[bufferSize];
            for (int i = 0; i < dataLen; i++) {
                buf[bufIndex] = plainDatas[i];
                if (++bufIndex == bufferSize || i == dataLen - 1) {
                    subDataLoop++;
                    if (subDataLoop != 1) {
                        for (byte b : splitBytes) {
                            allBytes.add(b);
                        }
                    }
                    byte[] encryptBytes = encryptByPrivateKey(buf, privateKeyBytes);
                    for (byte b : encryptBytes) {
                        allBytes.add(b);
                    }
                    bufIndex = 0;
                    if (i == dataLen - 1) {
                        buf = null;
                    } else {
                        buf = new byte[Math.min(bufferSize, dataLen - i - 1)];
                    }
                }
            }
            byte[] result = new byte[allBytes.size()];
            {
                int i = 0;
                for (Byte b : allBytes) {
                    result[i++] = b.byteValue();
                }
            }
            return result;
        }

        /**
         * Scans encryptDatas for the separator, decrypts each run between separators and the run
         * after the last one, and concatenates the plaintexts in order. With no separator bytes
         * configured, the whole input is decrypted as one block. For the 778-byte example,
         * separators found at 256 and 517 yield parts 0-255, 261-516 and 522-777.
         */
        public byte[] decryptByPublicKeyForSpilt(byte[] encryptDatas, byte[] publicKeyBytes) throws Exception
        {

            int splitLength = splitBytes.length;
            if (splitLength <= 0) {
                return decryptByPublicKey(encryptDatas, publicKeyBytes);
            }
            int dataLen = encryptDatas.length;
            List<Byte> allBytes = new ArrayList<Byte>(1024);
            int latestStartIndex = 0;
            for (int i = 0; i < dataLen; i++) {
                byte bt = encryptDatas[i];
                boolean isMatchSplitBytes = false;
                // The last byte always closes the current part before any separator check, so the
                // trailing part is decrypted even though no separator follows it.
                if (i == dataLen - 1) {
                    // 到data的最后了
                    byte[] part = new byte[dataLen - latestStartIndex];
                    System.arraycopy(encryptDatas, latestStartIndex, part, 0, part.length);
                    byte[] decryptPart = decryptByPublicKey(part, publicKeyBytes);
                    for (byte b : decryptPart) {
                        allBytes.add(b);
                    }
                    // Pushing i to at least dataLen - 1 ends the loop after this part.
                    latestStartIndex = i + splitLength;
                    i = latestStartIndex - 1;
                } else if (bt == splitBytes[0]) {
                    if (splitLength > 1) {
                        // A multi-byte separator only counts if at least one byte follows it; a
                        // candidate too close to the end is left as ciphertext.
                        if (i + splitLength < dataLen) {
                            // Compares the rest of the separator; a match is set only when every
                            // byte agrees through the last one.
                            for (int j = 1; j < splitLength; j++) {
                                if (splitBytes[j] != encryptDatas[i + j]) {
                                    break;
                                }
                                if (j == splitLength - 1) {
                                    isMatchSplitBytes = true;
                                }
                            }
                        }
                    } else {
                        // 如果splitBytes的长度为1
                        isMatchSplitBytes = true;
                    }
                }
                if (isMatchSplitBytes) {
                    // The part runs from the current start up to, but not including, the
                    // separator's first byte.
                    byte[] part = new byte[i - latestStartIndex];
                    System.arraycopy(encryptDatas, latestStartIndex, part, 0, part.length);
                    byte[] decryptPart = decryptByPublicKey(part, publicKeyBytes);
                    for (byte b : decryptPart) {
                        allBytes.add(b);
                    }
                    // The next part starts right after the separator; i is set to the separator's
                    // last index so the loop's increment lands on that start.
                    latestStartIndex = i + splitLength;
                    i = latestStartIndex - 1;
                }
            }
            byte[] result = new byte[allBytes.size()];
            {
                int i = 0;
                for (Byte b : allBytes) {
                    result[i++] = b.byteValue();
                }
            }
            return result;
        }

        /**
         * Same separator scan as decryptByPublicKeyForSpilt, but each part is decrypted with the
         * PKCS#8 private key; it reverses encryptByPublicKeyForSpilt.
         */
        public byte[] decryptByPrivateKeyForSpilt(byte[] encryptDatas, byte[] privateKeyBytes) throws Exception
        {
            int splitLength = splitBytes.length;
            if (splitLength <= 0) {
                return decryptByPrivateKey(encryptDatas, privateKeyBytes);
            }
            int dataLen = encryptDatas.length;
            List<Byte> allBytes = new ArrayList<Byte>(1024);
            int latestStartIndex = 0;
            for (int i = 0; i < dataLen; i++) {
                byte bt = encryptDatas[i];
                boolean isMatchSplitBytes = false;
                if (i == dataLen - 1) {
                    // 到data的最后了
                    byte[] part = new byte[dataLen - latestStartIndex];
                    System.arraycopy(encryptDatas, latestStartIndex, part, 0, part.length);
                    byte[] decryptPart = decryptByPrivateKey(part, privateKeyBytes);
                    for (byte b : decryptPart) {
                        allBytes.add(b);
                    }
                    latestStartIndex = i + splitLength;
                    i = latestStartIndex - 1;
                } else if (bt == splitBytes[0]) {
                    if (splitLength > 1) {
                        if (i + splitLength < dataLen) {
                            for (int j = 1; j < splitLength; j++) {
                                if (splitBytes[j] != encryptDatas[i + j]) {
                                    break;
                                }
                                if (j == splitLength - 1) {
                                    isMatchSplitBytes = true;
                                }
                            }
                        }
                    } else {
                        // 如果splitBytes的长度为1
                        isMatchSplitBytes = true;
                    }
                }
                if (isMatchSplitBytes) {
                    byte[] part = new byte[i - latestStartIndex];
                    System.arraycopy(encryptDatas, latestStartIndex, part, 0, part.length);
                    byte[] decryptPart = decryptByPrivateKey(part, privateKeyBytes);
                    for (byte b : decryptPart) {
                        allBytes.add(b);
                    }
                    latestStartIndex = i + splitLength;
                    i = latestStartIndex - 1;
                }
            }
            byte[] result = new byte[allBytes.size()];
            {
                int i = 0;
                for (Byte b : allBytes) {
                    result[i++] = b.byteValue();
                }
            }
            return result;
        }
    }
}
