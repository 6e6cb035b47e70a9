/*
 * Posts QC report data as JSON to the report/callBack endpoint and identifies the caller with a
 * "user" header. That header holds the fixed credential template, RSA-encrypted under the embedded
 * public key and Base64-encoded. upload drives the flow: it builds the URL with the inherited
 * fetchServiceUri and encrypts through encryptByPublicKey. encryptByPublicKey splits its input
 * into PKCS#1-sized chunks in doLongerCipherFinal. upload then hands the request to
 * RemoteServiceProxy.httpPost.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class QCReportLogService extends StateCloudService {

    public static final String QC_SERVICE_URI = "https://admin-api.qc-report.example:8888/api/";
    private static final String QC_SERVICE_URI_TEST = "https://dev-api.qc-report.example:8888/api/";
    public static final String QC_PACKAGE_NAME = "com.ralmezo.QC01";

    /**
     * Base64 of a DER-encoded X.509 public key, in the form encryptByPublicKey decodes.
     */
    private static final String PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCtH3SmFAfHp5pkRApsGIycLHu/UcpGEIIqDGEcVgDP8MiYDIedcRTIkcYvT1Q1wTj+Ef/QLVWupeOvSs1/L8NfwdXtVw/VcAipteeWMg0iOoPdVq1o67MnjnwZ5du8+7QBwi+k0r45Z5pkQA4Z1DwAXadscuRf+ZOqqMD9qXFp2QIDAQAB";

    private static final String SRC = "{'userName':'<USER_NAME>','passWord':'<PASSWORD>'}";
    public QCReportLogService(String cloudServiceUri) {
        super(cloudServiceUri);
    }

    @Override
    protected String getTestServiceUri() {
        return QC_SERVICE_URI_TEST;
    }

    public String upload(String data) {
        try {
            String actionUrl = fetchServiceUri("report/callBack");

            Map<String, String> requestHeaders = new HashMap<>();
            requestHeaders.put("Content-Type", "application/json;charset=UTF-8");
            String user = encryptByPublicKey(PUBLIC_KEY, SRC);
            // Base64.DEFAULT wraps its output with line breaks, which cannot appear in an HTTP
            // header value, so they are stripped.
            if (!TextUtils.isEmpty(user) && user.contains("\n")) {
                user = user.replaceAll("\n", "");
            }
            requestHeaders.put("user", user);
            return RemoteServiceProxy.httpPost(actionUrl, data, requestHeaders, 10000, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptByPublicKey(String key, String src) throws Exception {
        // The key must be standard Base64 of a DER X.509 public key; otherwise decode or
        // generatePublic throws to the caller.
        X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // getBytes uses the platform default charset, which on Android is UTF-8.
        byte[] resultBytes = doLongerCipherFinal(Cipher.ENCRYPT_MODE, cipher, src.getBytes());
        return Base64.encodeToString(resultBytes, Base64.DEFAULT);
    }

    /**
     * 分段加密；解密时一次处理全部数据
     */
    private static byte[] doLongerCipherFinal(int opMode,Cipher cipher, byte[] srcBytes) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (opMode != Cipher.DECRYPT_MODE) {//加密
            int len = srcBytes.length;
            int offset = 0;
            // Empty input skips the loop entirely and yields an empty array.
            while (len - offset > 0) {
                int remaining = len - offset;
                // PKCS1 填充占用 11 字节
                int blockLen = cipher.getOutputSize(0) - 11;
                if(remaining <blockLen ){
                    blockLen = remaining;
                }

                // Each doFinal encrypts one chunk on its own and resets the cipher to its
                // initialized state, so the same cipher can take the next chunk.
                byte[] buff = cipher.doFinal(srcBytes, offset, blockLen);
                baos.write(buff);
                offset += blockLen;
            }
        } else {
            byte[] dec = cipher.doFinal(srcBytes);
            baos.write(dec);
        }
        baos.close();
        return baos.toByteArray();
    }

}
