/*
 * Wraps one shared OkHttpClient to download and upload files over HTTP. The client is built once,
 * on first getInstance(), with the system's default trust managers, 90-second timeouts and a retry
 * interceptor; each public method fetches it through build(url), which may log the URL, and stores
 * it back in the same field. downloadFile(url, path, params) copies a whole response body to a
 * path. callDownloadFile resumes a transfer: it uses the local file's length as the offset, asks
 * getResponseContentLength for the remote size, sends a Range request from that offset, and
 * streams the rest into the file while reporting progress to the callback. Finally a ".tmp" suffix
 * is stripped from the finished file's name.
 */
package com.draronex.diagnostic.fwcom.net;

import android.net.Uri;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 基于原始 OkHttp 封装的单例（线程安全）下载/上传工具。
 */
public class OKHttpDownload {

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String TAG = "OkHttpUtil";
    private static final byte[] LOCKER = new byte[0];
    /**
     * Each timeout is passed to the builder in seconds, so a read, connect or write phase may
     * stall for up to 90 seconds before that attempt fails.
     */
    public static final int READ_TIMEOUT = 90;
    public static final int CONNECT_TIMEOUT = 90;
    public static final int WRITE_TIMEOUT = 90;
    private static OkHttpUtil mInstance;
    //声明OkHttpClient
    private OkHttpClient mOkHttpClient;

    /**
     * The nested holder is initialised only when INSTANCE is first read, so the constructor runs
     * once, lazily, and the JVM's class-initialisation locking keeps it single even under
     * concurrent getInstance() calls.
     */
    private static class OKHttpDownloadHolder {
        private static final OKHttpDownload INSTANCE = new OKHttpDownload();
    }

    /**
     * TLS setup comes first; if any of the three caught exceptions is thrown, the builder keeps
     * OkHttp's default socket factory and the timeouts, interceptor and client are still applied.
     */
    private OKHttpDownload() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        try {
            final TrustManager[] trustManagers = buildTrustManagers();
            // 创建一个SSL套接字工厂，使用上面的信任管理器,创建上下文环境
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            // OkHttp needs the trust manager together with the socket factory, so the first entry
            // from the default factory is passed as the X509TrustManager.
            builder.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustManagers[0]);
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        builder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        builder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        // 添加重试拦截器
        builder.addInterceptor(new RetryInterceptor(
                10,  // 最多重试10次
                1000L  // 每次重试间隔1秒
        ));

        // 启用连接池的重试机制
        builder.retryOnConnectionFailure(true);

        // The client is built once here; every later request shares its connection pool and
        // interceptor.
        mOkHttpClient = builder.build();

    }

    /**
     * 创建使用系统默认证书校验的信任管理器
     */
    private static TrustManager[] buildTrustManagers() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory fall back to the platform's default CA certificates.
        factory.init((KeyStore) null);
        return factory.getTrustManagers();
    }

    /**
     * 单例模式
     *
     * @return
     */
    public static OKHttpDownload getInstance() {
        return OKHttpDownloadHolder.INSTANCE;
    }

    /**
     * 建造OkHttpClient 对象
     *
     * @param url
     * @return
     */
    public static OkHttpClient build(String url) {
        // The URL is only logged; it does not affect the result, which is always the singleton's
        // client.
        if (PrintLogUtils.getInstance().isPrint()) {
            Log.d(TAG, "request:" + url);
        }
        return getInstance().mOkHttpClient;
    }

    /**
     * Guess the content-type of the file.
     */
    private static String getMimeType(String pathName) {
        String contentTypeFor = "";
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        // A path containing a separator is looked up as is; a bare name is URL-encoded first, and
        // if encoding fails the result stays the empty string rather than falling back.
        if (pathName.contains(File.separator)) {
            contentTypeFor = fileNameMap.getContentTypeFor(pathName);
        } else {
            try {
                contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(pathName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // An unknown extension yields null from FileNameMap, which is replaced by the generic
        // binary type.
        if (contentTypeFor == null) {
            contentTypeFor = "application/octet-stream";
        }
        return contentTypeFor;
    }


    /**
     * 计算下载/上传进度 已进行根除0 逻辑
     *
     * @param nowProgress  已下载字节数
     * @param filesProgess 文件总大小
     * @return
     */
    private static int calculateDownloadProgress(long nowProgress, long filesProgess) {
        // 使用BigDecimal计算精确百分比
        BigDecimal progressValue = new BigDecimal(nowProgress);
        BigDecimal totalValue = new BigDecimal(filesProgess);
        BigDecimal percentage;
        // The ratio is rounded half-up to four decimals, then scaled; intValue() truncates.
        // Example: 1,234 of 5,000 gives 0.2468, then 24.68, then 24. A total of zero or less
        // reports 0.
        if (totalValue.compareTo(BigDecimal.ZERO) > 0) {  // 防止除以0
            percentage = progressValue.divide(totalValue, 4,
                    RoundingMode.HALF_UP).multiply(new BigDecimal(100));

        } else {
            percentage = BigDecimal.ZERO;
        }
        return percentage.intValue();
    }

    /**
     * 下载文件到指定路径
     *
     * @param url      The full URL of the file.
     * @param filePath The destination file path to write the response body to.
     * @param params   附加到url上的请求参数
     * @return
     */
    public String downloadFile(String url, String filePath, Map<String, String> params) {
        Request request = new Request.Builder().url(appendParams(url, params)).build();// 创建Request请求

        // The empty string is the failure result, so callers test for "" rather than null.
        String result = "";
        // 创建Call请求
        mOkHttpClient = build(url);
        final Call call = mOkHttpClient.newCall(request);

        try {
            final Response response = call.execute();
            if (!response.isSuccessful()) {
                Log.e("okhttp", response.message());
                response.close();
                return result;
            } else {
                // writeFile closes the body stream itself and returns false on any read or write
                // error.
                boolean writeFile = writeFile(filePath, response);
                if (!writeFile) {
                    Log.e("okhttp", response.message());
                    return result;
                }
            }
            // Success returns the destination path; an IOException from execute() leaves the
            // result empty.
            result = filePath;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String uploadFile(String url, File file, UploadState state, ProgressListener progressListener) {
        // Only the content type differs between the two states; both send the same file through
        // ProgressRequestBody, which receives the listener.
        String mediaType = state == UploadState.FORM_DATA ?
                "multipart/form-data" :
                "application/octet-stream";
        ProgressRequestBody requestBody = new ProgressRequestBody(file, mediaType, progressListener);
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        String responseData = "";
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                // The body is read as a string only for 2xx replies; any other status returns "".
                responseData = response.body().string();
            }
            response.close();

        } catch (IOException e) {
            // Unlike downloadFile, an I/O failure here is rethrown unchecked, so callers must
            // catch RuntimeException instead of testing for "".
            throw new RuntimeException(e);
        }
        return responseData;
    }

    /**
     * Callback pair for asynchronous calls: success may itself throw IOException while reading the
     * response, and failed receives the transport error.
     */
    public interface IHttpResult {
        void success(Call call, Response response) throws IOException;

        void failed(Call call, IOException e);
    }

    // 枚举上传状态
    public enum UploadState {
        FORM_DATA,      // 表单提交
        OCTET_STREAM    // 二进制流
    }

    /**
     * GET方式需要将参数放入url后面，必须为字符串参数
     *
     * @param url
     * @param params
     * @return
     */

    protected String appendParams(String url, Map<String, String> params) {
        // With a null URL or no parameters the URL is returned unchanged, without any encoding.
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }

        // 接口url中有可能包含参数过长或者参数字符中含有特殊符号，此处做encode处理
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (String key : params.keySet()) {
            String value = params.get(key);
            builder.appendQueryParameter(key, value);
        }

        return builder.build().toString();
    }

    /**
     * 获取响应头中的Content-Length（即 curl -I cURL）
     * 阿里云服务器不支持HEAD请求，需要通过GET请求获取响应头中的Content-Length
     */
    public long getResponseContentLength(String downloadUrl) {
        Request request = new Request.Builder().url(downloadUrl).head().build();
        Response response = null;
        try {
            mOkHttpClient = build(downloadUrl);
            // Hosts matched by isALiYunOssRequest skip HEAD entirely; any exception from HEAD is
            // swallowed so control falls through to the GET.
            if (isSupportHeadRequest(downloadUrl)) {
                try {
                    response = mOkHttpClient.newCall(request).execute();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The GET fallback runs when HEAD was skipped, threw, or returned a non-2xx status;
            // the failed HEAD response is closed before the variable is reused.
            if (response == null || !response.isSuccessful()) {
                // 如果HEAD请求失败，尝试调用GET请求获取内容长度
                request = new Request.Builder().url(downloadUrl).build();
                if (response != null) response.close();
                response = mOkHttpClient.newCall(request).execute();
            }

            // Only the Content-Length header is read (a HEAD reply's body reports no length); the
            // GET body is never consumed, and the finally block closes the response. Any
            // IOException from the GET makes this method return 0.
            String contentLength = response.header("Content-Length");
            // The header must be all digits after trimming, so " 5120 " gives 5120. Otherwise the
            // body's own length is used, which is -1 when unknown. The GET's status is not
            // checked, so its headers are read whatever the code.
            return contentLength != null && contentLength.trim().matches("\\d+")
                    ? Long.parseLong(contentLength.trim()) : response.body().contentLength();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 构建一个支持断点续传的 单线程同步下载方法
     */
    public void callDownloadFile(String downloadUrl, String fileSavePath, OKHttpDownloadCallback callback) {
        // Null params make appendParams return the URL unchanged.
        callDownloadFile(downloadUrl, fileSavePath, null, callback);
    }

    public void callDownloadFile(String downloadUrl, String fileSavePath, Map<String, String> params, OKHttpDownloadCallback callback) {
        try {
            // 创建文件对象并检查存在性
            File downloadFile = new File(fileSavePath);
            // Creating an empty file makes length() read 0 on a first run; an existing partial
            // file's length becomes the resume offset.
            if (!downloadFile.exists()) downloadFile.createNewFile();

            // 获取已下载文件大小（用于断点续传）
            long downloadFileContentLength = downloadFile.length();

            // 构建完整的下载URL（包含请求参数）
            String url = appendParams(downloadUrl, params);

            // 获取远程文件总大小
            long httpFileContentLength = getResponseContentLength(url);

            // 验证下载URL有效性
            if (httpFileContentLength == 0) {
                // Zero covers both an I/O failure in getResponseContentLength and an empty remote
                // file; both are reported as errors.
                if (callback != null) {
                    callback.onDownloadError("content length is zero.");
                }
                return;
            }

            // 文件已下载完成
            if (httpFileContentLength == downloadFileContentLength) {
                // Only sizes are compared, so a local file of matching length counts as complete
                // without any request or content check.
                if (callback != null) {
                    callback.onDownloadCompleted(fileSavePath);
                }
                return;
            }

            // 构建带Range头的请求
            Request request = new Request.Builder()
                    .url(url)
                    .addHeader("RANGE", "bytes=" + downloadFileContentLength + "-")
                    .build();
            // The header asks for everything from the offset: with 1,000 of 5,000 bytes on disk it
            // sends "bytes=1000-", and a server that honours it replies 206 with the last 4,000
            // bytes.
            mOkHttpClient = build(url);
            Call call = mOkHttpClient.newCall(request);

            Log.d("Download", "download  range " + downloadFileContentLength);

            // 执行文件下载
            downloadFile(call, downloadFile, downloadFileContentLength, httpFileContentLength, callback);
        } catch (Exception e) {
            // Any exception, including a failed createNewFile, is reported once through
            // onDownloadError; the message may be null.
            e.printStackTrace();
            // 统一异常处理
            if (callback != null) callback.onDownloadError(e.getMessage());
        }
    }

    private void downloadFile(Call call, File downloadFile, long downloadedLength,
                              long totalLength, OKHttpDownloadCallback callback) {
        // Try-with-resources closes the response on every exit path, including the early returns
        // below.
        try (Response response = call.execute()) {
            // 验证响应有效性
            if (response == null || !response.isSuccessful()) {
                if (callback != null) callback.onDownloadError("Response is not successful");
                return;
            }
            // A server that ignores Range answers 200 with the whole file, so the offset is reset
            // and writing restarts at byte 0.
            if (response.code() != 206) {
                downloadedLength = 0;
            }

            // 获取响应流
            try (InputStream in = response.body().byteStream();
                 // 以读写模式打开随机访问文件
                 RandomAccessFile randomAccessFile = new RandomAccessFile(downloadFile, "rw")) {
                // setLength trims bytes past the offset, so a 200 restart or leftover data beyond
                // the resume point cannot survive after the new bytes.
                randomAccessFile.setLength(downloadedLength);
                // 定位到文件末尾（断点续传的关键）
                randomAccessFile.seek(downloadedLength);

                byte[] buffer = new byte[2048];
                int len;
                long readBytes = 0;

                // 循环读取数据并写入文件
                while ((len = in.read(buffer)) != -1) {
                    // 检查是否取消下载，取消时报告完成（由回调方标记为已取消）
                    if (callback != null && callback.isDownloadCanceled()) {
                        // A cancel keeps the bytes written so far and reports completion without
                        // the ".tmp" rename, so a later callDownloadFile resumes from that length.
                        randomAccessFile.close();
                        callback.onDownloadCompleted(downloadFile.getAbsolutePath());
                        return;
                    }
                    readBytes += len;
                    randomAccessFile.write(buffer, 0, len);

                    // 计算并报告进度
                    long currentBytes = downloadedLength + readBytes;
                    if (callback != null) {
                        int progress = calculateDownloadProgress(currentBytes, totalLength);
                        callback.onDownloadProgress(progress);
                    }
                }

                // 完成随机访问文件
                randomAccessFile.close();

                // 报告100%完成
                if (callback != null) {
                    // 100 is sent after the loop whatever the last computed percentage was.
                    callback.onDownloadProgress(100);
                }


                // 处理完成下载（重命名临时文件）
                completeDownload(downloadFile, callback);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onDownloadError(e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                // Non-I/O failures, such as an exception thrown by a callback method, are reported
                // with this prefix.
                callback.onDownloadError("An unexpected error occurred: " + e.getMessage());
            }
        }
    }

    private void completeDownload(File downloadFile, OKHttpDownloadCallback callback)
            throws IOException {
        String filePath = downloadFile.getAbsolutePath();
        // A ".tmp" suffix is dropped by cutting its four characters, so "/d/fw.bin.tmp" is renamed
        // to "/d/fw.bin" and that new path is reported.
        if (filePath.endsWith(".tmp")) {
            String newPath = filePath.substring(0, filePath.length() - 4);
            FileUtils.renameFileFast(filePath, newPath);
            if (callback != null) callback.onDownloadCompleted(newPath);
        } else {
            if (callback != null) callback.onDownloadCompleted(filePath);
        }
    }

    /**
     * 写入文件
     *
     * @param filePath
     * @param response
     * @return
     */
    private boolean writeFile(String filePath, Response response) {
        // The file is opened without append, so an existing file is overwritten from the start;
        // true is returned only after the whole body has been copied.
        InputStream is = response.body().byteStream();
        byte[] buf = new byte[1024]; // 每次读取1KB
        int len = 0;
        FileOutputStream fos = null;
        // 储存下载文件的目录
        File file = new File(filePath);
        try {
            fos = new FileOutputStream(file);
            // 持续读取数据
            while ((len = is.read(buf)) != -1) {
                // 将读取的数据写入本地文件
                fos.write(buf, 0, len);
            }
            Log.i("OKHttp", ">>>>Download successful");
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 阿里云OSS存储的url不发送HEAD请求，直接进行get请求
     *
     * @param url
     * @return
     */
    private boolean isSupportHeadRequest(String url) {
        // HEAD is attempted for every URL except those matched by isALiYunOssRequest.
        return !isALiYunOssRequest(url);
    }

    private boolean isALiYunOssRequest(String url) {
        // The pattern is anchored at the start: an optional scheme, then optional host labels
        // ending in a dot, then the fixed domain. Because [^/] cannot cross a slash, the domain
        // appearing only in a path or query does not match.
        Pattern pattern = Pattern.compile("^(https?://)?([^/]+\\.)?aliyuncs\\.com");
        Matcher matcher = pattern.matcher(url);
        return matcher.find();
    }

}
