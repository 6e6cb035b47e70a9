/*
 * Sends HTTP requests with HttpURLConnection and turns the replies into strings or bytes, together
 * with the AES, DES and hex helpers that the encrypted calls rely on. Each post method builds its
 * connection, either inline or through buildHttpConnection or buildHttpConnection4FormData, writes
 * a body, and then reads the reply, mostly through getConnectionResult, which unwraps gzip and
 * grows its buffer as data arrives. postServiceMethod ties these parts together: a 16-character
 * password, such as one from getNewPwd, goes out hex-encoded in a request header, and the Base64
 * reply is AES-decrypted with that same password. postWebServiceEx reads its reply on a TaskHelper
 * thread, so a slow server is cut off after a fixed wait. Calls share no state beyond the
 * constants.
 */
package com.draronex.dcloud;

import android.text.TextUtils;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.draronex.diagnostic.fwcom.log.LogCollectionUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * web服务调用代理类
 */
public class RemoteServiceProxy {

    //region 私有常量
    private static final int CONNECTION_TIMEOUT = 50 * 1000;
    /**
     * Default connect and read limits in milliseconds (50 seconds). buildHttpConnection and
     * buildHttpConnection4FormData fall back to them for zero or negative arguments, and
     * postServiceMethod always uses them.
     */
    private static final int READ_TIMEOUT = 50 * 1000;
    /**
     * Starting size in bytes of the receive buffer in getConnectionResult; the buffer doubles each
     * time it fills and more data arrives.
     */
    private static final int DEFAULT_RECEIVE_BUFFER_SIZE = 8192;
    /**
     * Key and IV for the String overloads of desEncrypt and desDecrypt. Both overloads pass the
     * two constants in the same positions, so text encrypted by one decrypts with the other. DES
     * needs an 8-byte key and an 8-byte IV.
     */
    private static final String DEFAULT_DES_KEY = "deskey00";
    private static final String DEFAULT_DES_IV = "deskey00";
    /**
     * Prefix of every password from getNewPwd: its 12 characters plus four digits make the 16
     * characters that postServiceMethod requires before it encrypts.
     */
    private static final String PWD_BASE = "pwdbase0000_";

    //endregion

    //region postServiceMethod方法

    /**
     * post数据到web服务
     *
     * @param strUrl      请求地址
     * @param strJsonData 传递参数
     * @param strPwd      AES密钥字符串
     * @return 返回服务内容
     * @throws IOException
     */
    public static byte[] postServiceMethod(String strUrl, String strJsonData, final String strPwd) throws IOException {
        // buffer stays null unless a password was given, the reply was non-empty and AES
        // decryption succeeded. Without a valid password the reply is still read, but null is
        // returned.
        byte[] buffer = null;
        URL postUrl = new URL(strUrl);
        // Configured inline rather than through buildHttpConnection, so the fixed 50-second limits
        // apply, no chunked streaming is set, and the body length goes out in Content-Length.
        HttpURLConnection connection = (HttpURLConnection) postUrl.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(
                READ_TIMEOUT);
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
        connection.setRequestProperty(
                "Charset", "UTF-8");
        connection.setRequestProperty(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        // A gzip-encoded reply is handled in getConnectionResult, which wraps the stream when
        // Content-Encoding mentions gzip.
        connection.setRequestProperty(
                "Accept-Encoding", "gzip,deflate");


        boolean isEncrypt = false;
        // Only a 16-character password turns on encryption; for ASCII text that is a 16-byte
        // AES-128 key. Any other length, or null, sends no seed header, and the reply is then not
        // decrypted.
        if (strPwd != null && strPwd.length() == 16) {
            // The header carries the password's UTF-8 bytes as lowercase hex, two characters per
            // byte; for example, a password starting with "ab" gives a value starting with "6162".
            connection.setRequestProperty("Draronex_Seed", bytesToHex(strPwd.getBytes("UTF-8")));
            isEncrypt = true;
        }
        // A null or whitespace-only body is skipped, so the request goes out without a payload and
        // the reply is still read.
        if (strJsonData != null && !strJsonData.trim().equals("")) {
            byte[] data = strJsonData.getBytes("utf-8");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
        }
        // Read as ASCII because the next step Base64-decodes the text. A non-200 status below 400
        // gives null here, while higher statuses throw from getInputStream.
        String result = getConnectionResult(connection, "ascii");
        if (!TextUtils.isEmpty(result) && isEncrypt) {

            try {
                // The decoded ciphertext must be whole 16-byte blocks with valid padding, or
                // aesDecrypt throws; the exception is printed and buffer stays null.
                buffer = aesDecrypt(Base64.decode(result, Base64.NO_WRAP), strPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (connection != null) {
            connection.disconnect();
        }
        return buffer;
    }

    //endregion


    //region postWebService方法

    /**
     * 提交到web服务
     *
     * @param strUrl   请求地址
     * @param keyValue 参数值
     * @return 请求结果返回
     * @throws IOException
     */
    public static String postWebService(String strUrl, Map<String, String> keyValue, int connetTimeOut,
                                        int readTimeOut) throws IOException {
        // Zero or negative timeouts become the 50-second defaults inside buildHttpConnection,
        // which also enables output because the method is POST.
        HttpURLConnection connection = buildHttpConnection(strUrl, "POST", connetTimeOut, readTimeOut);
        if (keyValue != null && keyValue.size() > 0) {
            String param = "";
            // Pairs are joined in the map's iteration order and inserted exactly as given, so
            // callers pass already-encoded text. For example, {a=1, b=2} builds "&a=1&b=2" before
            // the first character is cut off.
            for (String key : keyValue.keySet()) {
                param += "&" + key + "=" + keyValue.get(key);
            }
            if (!TextUtils.isEmpty(param)) {
                // Drops the leading ampersand. param is never empty at this point, because the map
                // has at least one entry.
                param = param.substring(1);
            }
            byte[] bs = param.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(bs.length));
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();

            outputStream.write(bs);
            outputStream.flush();
            outputStream.close();
        } else {
            // With no parameters nothing is written, and the POST is sent without a body.
            connection.connect();
        }
        // 以字符串形式返回
        return getConnectionResult(connection);
    }

    /**
     * Sends the same request as postWebService, but reads the reply on a TaskHelper thread limited
     * to 50 seconds. On timeout or error the connection is disconnected and null is returned, and
     * any result that is not a String also becomes null.
     */
    public static String postWebServiceEx(String strUrl, Map<String, String> keyValue, int connetTimeOut,
                                          int readTimeOut) throws IOException {
        HttpURLConnection connection = buildHttpConnection(strUrl, "POST", connetTimeOut, readTimeOut);
        if (keyValue != null && keyValue.size() > 0) {
            String param = "";
            for (String key : keyValue.keySet()) {
                param += "&" + key + "=" + keyValue.get(key);
            }
            if (!TextUtils.isEmpty(param)) {
                param = param.substring(1);
            }
            byte[] bs = param.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(bs.length));
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();

            outputStream.write(bs);
            outputStream.flush();
            outputStream.close();
        } else {
            connection.connect();
        }

        // The 50 is in seconds and bounds the whole read, separately from the per-read timeout set
        // on the connection.
        TaskHelper<Object> taskHelper = new TaskHelper<Object>(50) {
            @Override
            protected Object taskCall() {
                // Runs on the helper's thread. The finally block disconnects whether reading
                // succeeded or threw.
                try {
                    // 以字符串形式返回
                    return getConnectionResult(connection);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // An IOException while reading is printed and becomes null, the same result as a
                // timeout.
                return null;
            }

            @Override
            protected Object errorCall(Exception e) {
                // Called on the caller's thread when the wait times out or fails; the connection
                // is disconnected here as well, and null is returned.
                if (connection != null) {
                    connection.disconnect();
                }
                return null;
            }
        };
        // Blocks the calling thread until the reply is read or the 50 seconds pass.
        Object result = taskHelper.get();
        // 以字符串形式返回
        return result != null && (result instanceof String) ? (String) result : null;
    }

    //endregion

    //region postFormData方法

    /**
     * 提交表单数据到指定地址
     *
     * @param strUrl
     * @param keyValue 文本数据
     * @param filesDic 文件数据
     * @return
     */
    public static String postFormData(String strUrl, Map<String, String> keyValue, Map<String, String> filesDic, int connetTimeOut,
                                      int readTimeOut) throws IOException {
        // The timestamp makes the boundary differ between calls. The same string goes into the
        // connection's Content-Type header and delimits each part written below.
        final String BOUNDARY = "------WebKitFormBoundary" + System.currentTimeMillis();
        HttpURLConnection connection = buildHttpConnection4FormData(strUrl, BOUNDARY, connetTimeOut, readTimeOut);
        // With neither map there is nothing to send, and null is returned before any body is
        // written.
        if (keyValue == null && filesDic == null) {
            return null;
        }
        DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
        //文本
        if (keyValue != null) {
            // All text fields are gathered first and written in one call, each as a part without
            // its own Content-Type.
            StringBuffer sb = new StringBuffer();
            for (Map.Entry<String, String> entry : keyValue.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // A field with a null value is left out of the form.
                if (value == null) {
                    continue;
                }
                // Each part opens with CRLF, two dashes and the boundary. For field n with value
                // v, the part reads: the boundary line, Content-Disposition: form-data; name="n",
                // a blank line, then v.
                sb.append("\r\n" + "--" + BOUNDARY + "\r\n");
                sb.append("Content-Disposition: form-data; "
                        + "name=\"" + key + "\"");
                sb.append("\r\n" + "\r\n");
                sb.append(value);
            }
            // getBytes() uses the platform default charset, which on Android is UTF-8; the file
            // part headers below request UTF-8 explicitly.
            outputStream.write(sb.toString().getBytes());
        }

        if (filesDic != null) {
            for (Map.Entry<String, String> entry : filesDic.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Null paths, and paths where no file exists, are skipped with no error and leave
                // no part in the request.
                if (value == null) {
                    continue;
                }
                File file = new File(value);
                if (!file.exists()) {
                    continue;
                }
                // The MIME type comes from the path's extension. A path ending in .pdf that yields
                // no extension is still treated as pdf, and an unknown type falls back to
                // application/octet-stream.
                String fileExt = MimeTypeMap.getFileExtensionFromUrl(value);
                if (TextUtils.isEmpty(fileExt) && value.endsWith(".pdf")) {
                    fileExt = "pdf";
                }
                String fileExtType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt);
                if (TextUtils.isEmpty(fileExtType)) {
                    fileExtType = "application/octet-stream";
                }
                StringBuffer fileSb = new StringBuffer();
                fileSb.append("\r\n" + "--" + BOUNDARY + "\r\n");
                // filename is only the last path segment, e.g. "report.pdf" for
                // /sdcard/docs/report.pdf.
                fileSb.append("Content-Disposition: form-data; "
                        + "name=\"" + key
                        + "\"; filename=\"" + file.getName() + "\"\r\n");
                fileSb.append("Content-Type:" + fileExtType + "\r\n");
                fileSb.append("\r\n");

                outputStream.write(fileSb.toString().getBytes(StandardCharsets.UTF_8));

                // The file is copied in 1 KB chunks directly into the request, so it is never held
                // in memory whole. The finally block closes the file even if writing fails.
                DataInputStream in = new DataInputStream(
                        new FileInputStream(file));
                try {
                    int bytes = 0;
                    byte[] bufferOut = new byte[1024];
                    while ((bytes = in.read(bufferOut)) != -1) {
                        outputStream.write(bufferOut, 0, bytes);
                    }
                } finally {
                    in.close();
                }
            }
        }
        // The closing delimiter puts two dashes after the boundary, which ends the multipart body.
        outputStream.write(("\r\n--" + BOUNDARY + "--" + "\r\n").getBytes());
        outputStream.flush();
        outputStream.close();
        // getResponseCode does not throw for error statuses, so any code other than 200 returns an
        // empty string rather than null.
        int responseCode = connection.getResponseCode();
        StringBuffer sbResult = new StringBuffer();
        if (responseCode == 200) {
            // The reader uses the default charset, and readLine drops line breaks, so a multi-line
            // reply comes back joined into one line.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String line = "";
                while ((line = reader.readLine()) != null) {
                    sbResult.append(line);
                }
            } finally {
                reader.close();
            }
        }
        connection.disconnect();
        return sbResult.toString();
    }

    //endregion

    //region httpPost方法

    /**
     * http post数据到指定服务，并忽略返回结果
     *
     * @param strUrl           请求地址
     * @param strData          传递参数
     * @param requestProperies 请求头参数
     * @param connectTimeout   连接超时时间
     * @param readTimeout      读取超时时间
     * @return 响应码为200或201时返回true
     */
    public static boolean httpPostA30UKLog(String strUrl, String strData, Map<String, String> requestProperies, int connectTimeout, int readTimeout) throws IOException {
        // Unlike httpPost, strData must not be null, because getBytes is called on it. An empty
        // string still posts a zero-length body.
        HttpURLConnection connection = buildHttpConnection(strUrl, "POST", connectTimeout, readTimeout);
        if (requestProperies != null && requestProperies.size() > 0) {
            for (String key : requestProperies.keySet()) {
                // addRequestProperty appends to any value already set for the same header instead
                // of replacing it.
                connection.addRequestProperty(key, requestProperies.get(key));
            }
        }
        byte[] bodyBytes = strData.getBytes("UTF-8");
        connection.setRequestProperty("Content-Length",
                String.valueOf(bodyBytes.length));
        connection.connect();
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(bodyBytes);
        outputStream.flush();
        outputStream.close();
        // Only the status is read and the response body is never consumed; any status other than
        // 200 or 201 yields false.
        int responseCode = connection.getResponseCode();
        connection.disconnect();
        return responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED;
    }


    /**
     * httpPost数据到指定服务，并获取服务端返回的数据内容
     *
     * @param strUrl           请求地址
     * @param strData          传递参数
     * @param requestProperies 请求头参数
     * @param connectTimeout   连接超时时间
     * @param readTimeout      读取超时时间
     * @return 返回响应结果
     */
    public static String httpPost(String strUrl, String strData, Map<String, String> requestProperies, int connectTimeout, int readTimeout) throws IOException {
        String result = null;
        HttpURLConnection connection = buildHttpConnection(strUrl, "POST", connectTimeout, readTimeout);
        if (requestProperies != null && requestProperies.size() > 0) {
            for (String key : requestProperies.keySet()) {
                connection.addRequestProperty(key, requestProperies.get(key));
            }
        }
        // A null or empty body skips the write, and the POST goes out without a payload.
        if (!TextUtils.isEmpty(strData)) {
            byte[] bodyBytes = strData.getBytes("UTF-8");
            connection.setRequestProperty("Content-Length",
                    String.valueOf(bodyBytes.length));
            connection.connect();
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(bodyBytes);
            outputStream.flush();
            outputStream.close();
        } else {
            connection.connect();
        }
        // UTF-8 text of a 200 reply; a non-200 status below 400 gives null, and statuses of 400
        // and above make getInputStream throw, so they reach the caller as IOException.
        result = getConnectionResult(connection);
        if (connection != null) {
            connection.disconnect();
        }
        return result;
    }

    //endregion

    //region buildHttpConnection方法

    /**
     * 创建HttpURLConnection
     *
     * @param strUrl         请求地址
     * @param method         请求方式，GET/POST
     * @param connectTimeout 连接超时时间
     * @param readTimeout    读取超时时间
     * @return HttpURLConnection实例对象
     * @throws IOException
     */
    public static HttpURLConnection buildHttpConnection(String strUrl, String method, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection result = null;
        // Non-positive timeouts fall back to the 50-second defaults. For example, (0, 5000) gives
        // a 50000 ms connect limit and a 5000 ms read limit.
        if (connectTimeout <= 0) {
            connectTimeout = CONNECTION_TIMEOUT;
        }
        if (readTimeout <= 0) {
            readTimeout = READ_TIMEOUT;
        }
        URL url = new URL(strUrl);
        result = (HttpURLConnection) url.openConnection();
        // The method name is upper-cased, so "post" also works. getRequestMethod then reports
        // "POST", and output is enabled, which getOutputStream needs.
        result.setRequestMethod(method.toUpperCase());
        result.setConnectTimeout(connectTimeout);
        result.setReadTimeout(readTimeout);
        result.setDoInput(true);
        if (result.getRequestMethod().equals("POST")) {
            result.setDoOutput(true);
        }
        result.setRequestProperty("Charset", "UTF-8");
        result.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        result.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // A chunk length of 0 selects the default chunk size, so bodies are streamed without being
        // buffered first to learn their length.
        result.setChunkedStreamingMode(0);
        result.setInstanceFollowRedirects(true);
        return result;
    }

    //endregion

    /**
     * 创建用于提交multipart表单数据的HttpURLConnection
     */
    public static HttpURLConnection buildHttpConnection4FormData(String strUrl, String boundary, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection result = null;
        // Uses the same fallback for non-positive timeouts as buildHttpConnection, but is always
        // POST with output enabled.
        if (connectTimeout <= 0) {
            connectTimeout = CONNECTION_TIMEOUT;
        }
        if (readTimeout <= 0) {
            readTimeout = READ_TIMEOUT;
        }
        URL url = new URL(strUrl);
        result = (HttpURLConnection) url.openConnection();
        result.setRequestMethod("POST");
        result.setConnectTimeout(connectTimeout);
        result.setReadTimeout(readTimeout);
        result.setDoInput(true);
        result.setDoOutput(true);
        result.setRequestProperty("Connection", "Keep-Alive");
        result.setRequestProperty("Charset", "UTF-8");
        result.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        result.setRequestProperty("Accept-Encoding", "gzip,deflate");
        // The boundary given here must be the one written into the body; postFormData passes the
        // same string to both.
        result.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);
        result.setChunkedStreamingMode(0);
        result.setInstanceFollowRedirects(true);
        return result;
    }


    //region AES加密方法

    /**
     * AES加密字节数组
     *
     * @param data        加密数据
     * @param keyPassword AES 密码
     * @return 加密后的数据
     * @throws Exception 抛出加密异常信息
     */
    public static byte[] aesEncrypt(byte[] data, String keyPassword) throws Exception {
        // ECB with PKCS5 padding rounds the output up to whole 16-byte blocks: 20 bytes in gives
        // 32 out, and exactly 16 in also gives 32, because a full padding block is added.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key is the password's UTF-8 bytes used directly, so it must be 16, 24 or 32 bytes
        // long, or init throws InvalidKeyException.
        SecretKeySpec key = new SecretKeySpec(keyPassword.getBytes("utf-8"), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] result = cipher.doFinal(data);
        return result;
    }

    //endregion

    //region AES解密方法

    /**
     * AES解密
     *
     * @param data        加密数据
     * @param keyPassword AES 密码
     * @return 解密后的数据
     * @throws Exception 解密异常信息
     */
    public static byte[] aesDecrypt(byte[] data, String keyPassword) throws Exception {
        // Reverses aesEncrypt with the same password. Input that is not a whole number of 16-byte
        // blocks, or whose padding does not check out after decryption, makes doFinal throw.
        Cipher aesCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(keyPassword.getBytes("utf-8"), "AES");
        aesCipher.init(Cipher.DECRYPT_MODE, key);
        byte[] result = aesCipher.doFinal(data);
        return result;
    }

    /**
     * DES加密，返回字节数组
     *
     * @param data 加密数据
     * @param iv   初始向量
     * @param key  密钥
     * @return
     * @throws Exception
     */
    public static byte[] desEncrypt(byte[] data, String iv, String key) throws Exception {
        // CBC with PKCS5 padding over 8-byte blocks: the IV must be exactly 8 bytes, and 10 bytes
        // of data encrypt to 16. Note the parameter order is data, iv, key.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec myKey = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        IvParameterSpec myIv = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, myKey, myIv);
        byte[] result = cipher.doFinal(data);
        return result;
    }

    /**
     * DES解密，返回字节数组
     *
     * @param data 解密数据
     * @param iv   初始向量
     * @param key  密钥
     */
    public static byte[] desDecrypt(byte[] data, String iv, String key) throws Exception {
        // Must receive the same iv and key as desEncrypt. Padding that does not check out after
        // decryption makes doFinal throw.
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec myKey = new SecretKeySpec(key.getBytes("utf-8"), "DES");
        IvParameterSpec myIv = new IvParameterSpec(iv.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, myKey, myIv);
        byte[] result = cipher.doFinal(data);
        return result;
    }

    /**
     * DES加密
     *
     * @param data 待加密的数据
     * @return 返回加密后的字符串
     */
    public static String desEncrypt(String data) {
        // Returns null for null or empty input and for any failure; failures are printed, not
        // thrown.
        String result = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                byte[] dataByte = data.getBytes("UTF-8");
                // Both default constants sit in the same positions as in desDecrypt(String), so
                // output from here decrypts there.
                byte[] resultByte = desEncrypt(dataByte, DEFAULT_DES_KEY, DEFAULT_DES_IV);
                result = android.util.Base64.encodeToString(resultByte,
                        android.util.Base64.DEFAULT);// 以Base64的形式返回
                // Base64.DEFAULT breaks lines every 76 characters and ends with a newline.
                // Removing the newlines gives single-line text, which desDecrypt's DEFAULT
                // decoding still reads.
                result= result.replace("\n","");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * DES解密
     *
     * @param data 待解密的数据
     * @return 返回解密后的字符串
     */
    public static String desDecrypt(String data) {
        // Mirrors desEncrypt(String): Base64-decodes, DES-decrypts with the same defaults and
        // reads the result as UTF-8. Empty input or any failure returns null, which
        // StateCloudService then parses to a null result.
        String result = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                byte[] dataByte = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
                byte[] resultByte = desDecrypt(dataByte, DEFAULT_DES_KEY, DEFAULT_DES_IV);
                result = new String(resultByte, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    //endregion

    //region 字节数组与16进制字符串转换

    /**
     * 将字节数组转换成16进制字符串
     *
     * @param bytes 字节数组
     * @return 返回16进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes exactly two characters, so the capacity is twice the array length. A
        // null array throws.
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xFF maps the signed byte into 0..255 before formatting, so (byte) -1
            // prints as "ff" rather than a negative value. Locale.ENGLISH keeps the digits ASCII.
            result.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
        }
        return result.toString();
    }

    /**
     * 将16进制字符串转换为字节数组
     *
     * @param hexString 16进制字符串
     * @return 返回字节数组
     */
    public static byte[] bytesFromHex(String hexString) {
        byte[] bs = new byte[0];
        // Null, blank or odd-length input yields an empty array instead of an exception.
        // Characters that are not hex digits still make parseInt throw NumberFormatException.
        if (hexString == null || hexString.trim().equals("") || hexString.length() % 2 > 0) {
            return bs;
        }
        int count = hexString.length() / 2;
        bs = new byte[count];
        for (int i = 0; i < count; i++) {
            int p = i * 2;
            // Each pair is parsed in base 16 and narrowed to a byte: "0aff" gives 0x0a, then 0xff,
            // which is stored as -1.
            bs[i] = (byte) Integer.parseInt(hexString.substring(p, p + 2), 16);
        }
        return bs;
    }

    //endregion

    //region getNewPwd方法

    /**
     * 创建一个随机密码
     *
     * @return 返回新密码
     */
    public static String getNewPwd() {
        // Creates a fresh SecureRandom on each call. nextInt(9999) yields 0 to 9998, zero-padded
        // to four digits, so 42 becomes the suffix "0042".
        SecureRandom local = new SecureRandom();

        int two = local.nextInt(9999);
        return PWD_BASE + String.format(Locale.CHINA, "%04d", two);
    }

    //endregion

    //region getConnectionResult方法


    private static String getConnectionResultEx(HttpURLConnection connection) throws IOException {
        // Line-based variant: passes the status to LogCollectionUtils and, on 200, joins every
        // line without its break, decoded with the default charset. Other statuses give an empty
        // string, not null.
        if (connection == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        // getInputStream runs before the status check, so error statuses of 400 and above throw
        // here as IOException.
        InputStream inputStream = connection.getInputStream();
        int responseCode = connection.getResponseCode();
        LogCollectionUtils.getInstance().addLog("getConnectionResult:" + responseCode);
        if (responseCode == 200) {
            String contentEncoding = connection.getContentEncoding();
            if (contentEncoding != null && !contentEncoding.trim().equals("") && contentEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = "";
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            inputStream.close();
            reader.close();
        }
        return sb.toString();
    }

    /**
     * 从RESTFul请求的结果中解析结果
     *
     * @param connection 连接
     * @return 返回UTF-8解码的响应内容
     */
    private static String getConnectionResult(HttpURLConnection connection) throws IOException {
        // Decodes as UTF-8 by default; postServiceMethod calls the two-argument form with ASCII
        // instead.
        return getConnectionResult(connection, "UTF-8");
    }

    /**
     * 从RESTFul请求的结果中解析结果
     *
     * @param connection  链接
     * @param charsetName 响应内容的字符集
     * @return 返回响应内容字符串，读取失败或响应码非200时返回null
     * @throws IOException
     */
    private static String getConnectionResult(HttpURLConnection connection, String charsetName) throws IOException {
        if (connection == null) {
            return null;
        }
        byte[] datas = null;
        int length = 0;
        // Statuses of 400 and above make getInputStream throw before the check below. A null
        // return therefore means a non-200 status below 400 or a failed read.
        InputStream inputStream = connection.getInputStream();
        if (connection.getResponseCode() == 200) {
            String contentEncoding = connection.getContentEncoding();
            // Only a Content-Encoding containing gzip is unwrapped; any other encoding is read as
            // raw bytes.
            if (contentEncoding != null && !contentEncoding.trim().equals("") && contentEncoding.indexOf("gzip") >= 0) {
                inputStream = new GZIPInputStream(inputStream);
            }
            // readPos counts the bytes stored so far and readSize the free space left in datas;
            // their sum always equals datas.length.
            int readSize = DEFAULT_RECEIVE_BUFFER_SIZE;

            int readPos = 0;
            datas = new byte[readSize];

            try {
                byte[] array;
                int size;
                do {
                    if (readSize > 0) {
                        // While space remains, reads land directly in datas at readPos.
                        size = inputStream.read(datas, readPos, readSize);
                    } else {
                        // 缓冲区已满，扩容为原来的两倍
                        array = new byte[2048];
                        // With datas full, up to 2048 bytes are first read into a side array, so
                        // the buffer grows only when more data actually arrives.
                        size = inputStream.read(array, 0, array.length);
                        if (size > 0) {
                            readPos = datas.length;
                            // Worked example: with 8192 bytes stored and none free, readPos stays
                            // 8192 and readSize becomes 0 + 16384 - 8192 = 8192. datas then grows
                            // to 16384 and takes the side bytes at offset 8192. A 2048-byte read
                            // then leaves readPos at 10240 and readSize at 6144.
                            readSize = readSize + readPos * 2 - readPos;
                            datas = Arrays.copyOf(datas, readPos * 2);
                            System.arraycopy(array, 0, datas, readPos, size);
                        }
                    }
                    // read returns -1 at end of stream, which ends the loop. A positive count
                    // advances the fill position and shrinks the free space by the same amount.
                    if (size > 0) {
                        readPos += size;
                        readSize -= size;
                    }
                } while (size > 0);

            } catch (Exception e) {
                e.printStackTrace();
                // Any read failure, including a broken gzip stream, discards the data so that the
                // method returns null.
                datas = null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }
            if (datas != null && datas.length > 0) {
                // Only the first readPos bytes are decoded. An empty body gives an empty string,
                // because datas always starts with 8192 bytes.
                return new String(datas, 0, readPos, charsetName);
            }
        }
        return null;
    }

    //endregion

}
