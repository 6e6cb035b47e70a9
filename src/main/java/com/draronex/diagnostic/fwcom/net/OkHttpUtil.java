/*
 * Wraps one shared OkHttpClient behind a lazily created singleton and turns maps of query
 * parameters, headers and form or JSON fields into OkHttp requests. Each request method builds its
 * Request, gets the client through build(url), and then either runs the call on the caller's
 * thread or enqueues it and forwards the outcome to an IHttpResult. Most blocking methods return
 * the body as a String and turn non-2xx statuses into IOException. The get(url) and two-argument
 * post methods return the Response itself, or null on a network failure. Resumable downloads work
 * in two steps: a separate GET reads the full size, then a Range request appends to the local
 * file, and progress, completion and errors are reported to an OKHttpDownloadCallback.
 */
package com.draronex.diagnostic.fwcom.net;

import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.TempFile;
import com.draronex.diagnostic.fwcom.log.PrintLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**OKHttp的封装类
 * 这个封装无法应对所有的业务，只是一些常用的功能，强大的功能及可变更性，还得自己自定义。
 * */

public class OkHttpUtil {

    private static final byte[] LOCKER = new byte[0];

    private static final String TAG = OkHttpUtil.class.getSimpleName();
    private static OkHttpUtil mInstance;
    /**
     * Sent as the Content-Type of both JSON paths, postJson and RequestBodyJson.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");//mdiatype 这个需要和服务端保持一致
    /**
     * These three values, all in seconds, configure only the shared client built in the
     * constructor; the timed post overload takes its own values.
     */
    public static final int CONNECT_TIMEOUT = 15; // 默认连接超时时间,单位秒
    public static final int READ_TIMEOUT = 20; // 默认读取超时时间,单位秒
    public static final int WRITE_TIMEOUT = 20; // 默认写入超时时间,单位秒

    /**
     * Every method except the timed post uses this client. Each one reassigns it from build(url),
     * which returns this same singleton's field, so the value never changes and the call only adds
     * the optional request log.
     */
    private OkHttpClient mOkHttpClient;


    /**
     * Builds the shared client with the default timeouts, connection-failure retry on and the XDns
     * resolver off.
     */
    private OkHttpUtil() { //应该使用单例模式

        mOkHttpClient = buildOkHttpClient(READ_TIMEOUT, CONNECT_TIMEOUT, WRITE_TIMEOUT, true,false);

    }

    /**
     *  设置读取，连接，写入超时时间等
     *
     * @param readTimeOutSec 读取超时时间，单位s
     * @param connectTimeoutSec 连接超时时间，单位s
     * @param writeTimeOutSec 写入超时时间，单位s
     * @param retryOnConnectionFailure 是否重试
     * @param enableDns 是否开启自定义的dns解析
     * @return
     */
    private OkHttpClient buildOkHttpClient(long readTimeOutSec, long connectTimeoutSec, long writeTimeOutSec, boolean retryOnConnectionFailure,boolean enableDns) {
        // Returns a new client on every call, independent of the shared one. When enableDns is
        // true, an XDns built with the connect timeout replaces the default Dns.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (enableDns){
            builder.dns(new XDns(connectTimeoutSec) );
        }
        builder.readTimeout(readTimeOutSec, TimeUnit.SECONDS); //取读
        builder.connectTimeout(connectTimeoutSec, TimeUnit.SECONDS); //连接
        builder.retryOnConnectionFailure(retryOnConnectionFailure);//连接失败重试，在网络恢复的时候，如果失败回尝试连接。
        builder.writeTimeout(writeTimeOutSec, TimeUnit.SECONDS);
        return builder.build();
    }

    //使用安全的单例模式。
    public static OkHttpUtil getInstance() {
        return OkHttpUtilHolder.INSTANCE;
    }

    /**
     * The JVM runs this holder's static initializer once, when getInstance first touches it, so
     * the instance is created lazily and only once even with concurrent callers.
     */
    private static class OkHttpUtilHolder {
        private static final OkHttpUtil INSTANCE = new OkHttpUtil();

    }

    /**
     * 全局构建自定义但客户端 OkHttpClient
     * @param url 请求或者下载的url
     * @return
     */
    public static  OkHttpClient build(String url){
        // Logs the url as passed in, before any query parameters are appended, and only when
        // PrintLogUtils printing is on. The url does not affect which client is returned.
        if (PrintLogUtils.getInstance().isPrint()){
            Log.d(TAG,"request:"+url);
        }

       return getInstance().mOkHttpClient;
    }


    /**
     * 使用回调的方式
     */
    public interface IHttpResult {

        /**
         * 请求成功的回调
         *
         * @param call
         * @param response 响应结果
         * @throws IOException
         */
        void success(Call call, Response response) throws IOException;

        /**
         * 请求失败的回调
         */
        void failed(Call call, IOException e);

    }

    //================================= OKHTTP GET 请求 类型 开始 ===============================================

    /**
     * 下载文件
     * 更推荐使用小的方法封装
     * @param url
     * @param savePath 完整的作用路径，包含文件名
     * @param params
     * @return
     */
    public String downloadFile(String url, String savePath, Map<String, String> params) {
        // Query parameters are merged into the url here, so the log in build shows the url without
        // them.
        Request request = new Request.Builder()
                .url(appendParams(url, params))
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            // Blocks the calling thread; on Android this must not be the main thread.
            Response response = call.execute();
            if (response.isSuccessful()) {
                // writeFile streams the body to savePath, replacing an existing file, and reports
                // a write failure as false instead of throwing.
                boolean saveSuc = writeFile(savePath, response);
                if (saveSuc) {
                    return savePath;
                }
            }
            // Reached for non-2xx statuses and failed writes. Network IOExceptions are caught
            // below, so every failure ends with "" and not an exception.
            Log.e("okhttp", response.message());
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * 同步get请求.
     *
     * @param url
     * @return
     */
    public Response get(String url) {

        // The caller owns the returned Response and must close it. A network failure is swallowed
        // and returns null, while HTTP error statuses come back as ordinary responses.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        Response response = null;
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }


    /**
     * 同步的get请求, get请求可以加参数
     *
     * @param url
     * @param params 参数的key 和value
     */
    public String get(String url, Map<String ,String> params) throws IOException{

        String strResutrn = "";

        Request request = new Request.Builder()
                .url(appendParams(url,params))
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            // string() reads the whole body into memory and closes it.
            Response response = call.execute();
            if (response.isSuccessful()) {
                strResutrn = response.body().string();
            }else {
                // A non-2xx status is closed and turned into an IOException, e.g. a 404 becomes
                // "Unexpected code 404". The catch below logs and rethrows it, so callers see HTTP
                // and network failures the same way.
                response.close();
                throw new IOException("Unexpected code " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return strResutrn;
    }
    /**
     * 同步的get请求, get请求可以加参数
     *
     * @param url
     * @param params 参数的key 和value
     */
    public String get(String url, Map<String ,String> Headers,Map<String ,String> params) throws IOException{

        String strResutrn = "";

        // Request.Builder.headers replaces every header on the request with this set; a null or
        // empty map gives none.
        Headers headers = appendHeaders(Headers);
        Request request = new Request.Builder()
                .headers(headers)
                .url(appendParams(url,params))
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                strResutrn = response.body().string();
            }else {
                response.close();
                throw new IOException("Unexpected code " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return strResutrn;

    }


    /**
     * 同步的post请求, 使用form表单提交参数
     *
     * @param url
     * @param params 参数的key 和value
     */
    public Response post(String url, Map<String ,String> params) {

        // setRequestBody turns a null map into an empty form. As in get(url), a network failure
        // returns null and the caller closes any response.
        Response response = null;

        RequestBody body = setRequestBody(params);
        Request request = new Request.Builder()
                .post(body)//提交参数
                .url(url)
                .build();//建造一个网络请求对象
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            response = call.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * 同步的post请求, 可以加请求头和参数
     *
     * @param url
     * @param params 参数的key 和value
     */
    public String post(String url,Map<String, String> Headers,Map<String ,String> params) throws IOException{

        String strResutrn = "";

        Headers headers = appendHeaders(Headers);
        // appendBody calls toString() on each value, so no value in params may be null.
        RequestBody body = appendBody(params);
        Request request = new Request.Builder()
                .headers(headers)
                .post(body).//提交参数
                url(url)//地址
                .build();//建造一个网络请求对象
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                strResutrn = response.body().string();
            }else {
                response.close();
                throw new IOException("Unexpected code " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return strResutrn;
    }



    /**
     * 同步的post请求, 可以加请求头和参数，并指定超时时间
     *
     * @param url
     * @param Headers
     * @param params 参数的key 和value
     */
    public String post(String url,
                       Map<String, String> Headers,
                       Map<String ,String> params,
                       long readTimeOutSec, long connectTimeoutSec, long writeTimeOutSec) throws IOException{

        String strResutrn = "";

        Headers viewHeaders = appendHeaders(Headers);
        RequestBody body = appendBody(params);
        Request request = new Request.Builder()
                .headers(viewHeaders)
                .post(body).//提交参数
                url(url)//地址
                .build();//建造一个网络请求对象
       // Builds a new client for this call only, with the caller's timeouts, connection-failure
       // retry off and XDns on. The shared client is not used or changed.
       OkHttpClient client = buildOkHttpClient(readTimeOutSec,connectTimeoutSec,writeTimeOutSec,false,true);//setting OKHTTP Client ，use the dns cache;
        Call call = client.newCall(request);
        try {
            Response response = call.execute();
            if (response.isSuccessful()) {
                strResutrn = response.body().string();
            }else {
                response.close();
                throw new IOException("Unexpected code " + response.code());
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return strResutrn;
    }


    /**
     * 异步的get请求
     *
     * @param url
     * @param netCall 请求回调参数
     */
    public void getAsyn(String url, final IHttpResult netCall) {
        // enqueue runs the call on OkHttp's dispatcher, so both callbacks arrive on a background
        // thread. The IHttpResult implementation must close the Response passed to success.
        Request request = new Request.Builder()
                .get()
                .url(url)
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                netCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                netCall.success(call, response);
            }
        });

    }

    //========================================= OKHTTP GET类型 结束 =================================================


    //================================== OKHTTP POST 请求 类型 开始 ==================================================

    /**
     * 异步的psot 请求，可以提交参数
     *
     * @param url
     * @param BodyParams 请求参数
     * @param netCall    请求回调
     */
    public void postAsyn(String url, Map<String, String> BodyParams, final IHttpResult netCall) {
        // Same flow as getAsyn; the form body comes from setRequestBody, so a null map posts an
        // empty form.
        RequestBody body = setRequestBody(BodyParams);
        Request request = new Request.Builder()
                .post(body)
                .url(url)
                .build();
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                netCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                netCall.success(call, response);
            }
        });

    }

    /**
     * 构建requestBoby， post 请求设置请求参数
     *
     * @param BodyParams 请求 提交参数内容
     * @return
     */
    private RequestBody setRequestBody(Map<String, String> BodyParams) {
        // A null map gives an empty form; pairs are added in the map's key iteration order.
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        if (BodyParams != null) {
            Iterator<String> it = BodyParams.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString();
                String value = BodyParams.get(key);
                formEncodingBuilder.add(key, value);
            }
        }
        return formEncodingBuilder.build();
    }

    /**
     * 上传多文本与多文件
     * @param url
     * @param FormDateParams form表单的文本key与filevalue
     * @param fileDateParams form表单的文件类key 与file value
     * @return
     * @throws IOException
     */
    public String postMultiForData(String url, Map<String, String> FormDateParams,Map<String, String> fileDateParams) throws IOException {

        String strResutrn = "";

        // FORM makes the body multipart/form-data.
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        if (FormDateParams != null && FormDateParams.size() > 0) {//文本
            for (Map.Entry<String, String> stringStringEntry : FormDateParams.entrySet()) {
                // Each text entry becomes one part named by its key.
                multipartBuilder.addFormDataPart(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        // 文件
        if (fileDateParams != null && fileDateParams.size() > 0) {
            for (Map.Entry<String, String> stringStringEntry : fileDateParams.entrySet()) {
                // The map key of a file entry is not used. Each path that exists becomes a part
                // named "attachments", with the file's own name and the media type
                // application/pdf. Missing paths are skipped without an error.
                String filesPath = stringStringEntry.getValue();
                File file = new File(filesPath);
                if (!file.exists()) {
                    continue;
                }
                RequestBody fileBody = RequestBody.create(MediaType.parse("application/pdf"), file);
                multipartBuilder.addFormDataPart(
                        "attachments",
                        file.getName(),
                        fileBody
                );

            }
        }
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBuilder.build())
                .build();
        mOkHttpClient = build(url);
        // No try/catch here, so network IOExceptions reach the caller directly, as does the
        // "Unexpected code" exception for non-2xx statuses.
        Response  response = mOkHttpClient.newCall(request).execute();
            if (response.isSuccessful()) {
                strResutrn = response.body().string();
            }else {
                response.close();
                throw new IOException("Unexpected code " + response.code());
            }

        return strResutrn;

    }


    /**
     * 使用form 表达提交参数
     * @param url
     * @param BodyParams
     * @return
     * @throws IOException
     */
    public String postFormBody(String url, Map<String, String> BodyParams) throws IOException {

        String strResutrn = "";

        // Same form encoding as setRequestBody, but each pair is also printed to standard output.
        FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        if (BodyParams != null && BodyParams.size() > 0) {
            Set  bodyEntries = BodyParams.entrySet();
            Iterator bodyIterator = bodyEntries.iterator();
            while (bodyIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)bodyIterator.next();
                formEncodingBuilder.add((String) entry.getKey(), (String) entry.getValue());
                System.out.println("Key = " + (String) entry.getKey() + ", Value = " + (String) entry.getValue());
            }
        }

        Request request = new Request.Builder()
                .url(url)
                .post(formEncodingBuilder.build())
                .build();
        mOkHttpClient = build(url);
        Response  response = mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            strResutrn = response.body().string();
        }else {
            response.close();
            throw new IOException("Unexpected code " + response.code());
        }
        return strResutrn;

    }

    /**
     * 使用post的方式进行提交数据
     * json 提交提交
     * @param BodyParams
     * @param Headers
     * @return 返回
     * @throws IOException
     */
    public String postJson(String url, Map<String,String> Headers,Map<String, String> BodyParams) throws IOException {

        String strResutrn = "";

        // fastjson serializes the map, e.g. {id=7} becomes {"id":"7"}; values stay JSON strings.
        RequestBody body = RequestBody.create(JSON, JSONObject.toJSONString(BodyParams));
        Request request = new Request
                .Builder()
                .headers(appendHeaders(Headers))
                .post(body)
                .url(url)
                .build();
        mOkHttpClient = build(url);
        Response  response = mOkHttpClient.newCall(request).execute();
        if (response.isSuccessful()) {
            strResutrn = response.body().string();
        }else {
            response.close();
            throw new IOException("Unexpected code " + response.code());
        }

        return strResutrn;

    }

    /**
     * 使用post的方式进行异步提交数据
     * json 提交提交
     * @param url
     * @param BodyParams json内容
     * @param netCall 请求回调
     * @throws IOException
     */
    public void postJsonAsyn(String url, String BodyParams, final IHttpResult netCall) throws IOException {

        // The string is sent unchanged as the body, so it must already be JSON text.
        Request request = RequestBodyJson(url, BodyParams);
        mOkHttpClient = build(url);
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                netCall.failed(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                netCall.success(call, response);
            }
        });
    }


    /**
     * 用RequestBody构造json请求体
     */
    private Request RequestBodyJson(String url, String requestParamContent){
        RequestBody body = RequestBody.create(JSON,requestParamContent);
        return new Request
                .Builder()
                .post(body)
                .url(url)
                .build();
    }

    //================================== OKHTTP POST 请求 类型 结束 ==================================================

    /**
     * 根据文件名获取MIME类型，未知时返回application/octet-stream
     *
     * @param pathName 文件路径或文件名
     * @return
     */
    private static String getMimeType(String pathName) {
        // Looks up the type by file-name extension through the platform FileNameMap. A name
        // containing the separator is passed as it is, and a bare name is URL-encoded first, e.g.
        // "a b.png" becomes "a+b.png" and keeps its extension. A null lookup maps to
        // application/octet-stream, while an encoding failure leaves "" and that is returned.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        String contentTypeFor;
        if (pathName.contains(File.separator)) {
            contentTypeFor = fileNameMap.getContentTypeFor(pathName);
        } else {
            try {
                contentTypeFor = fileNameMap.getContentTypeFor(URLEncoder.encode(pathName, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                contentTypeFor = "";
            }
        }
        return contentTypeFor == null ? "application/octet-stream" : contentTypeFor;
    }

    /**
     * 添加url参数
     * <p>
     * 这里使用了Uri的建造者模式
     *
     * @param url
     * @param params
     * @return
     */
    protected String appendParams(String url, Map<String, String> params) {
        if (url == null || params == null || params.isEmpty()) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();//建造构造器
        Set<String> keys = params.keySet();//key
        for (String key : keys) {
            builder.appendQueryParameter(key, params.get(key));//参数
        }
        return builder.build().toString();//获取建造好的url。
    }

    /**
     * 添加www的表达请求头
     *
     * @param headers
     */
    private Headers appendHeaders(Map<String, String> headers) {
        // Always returns a Headers object, empty for null or empty input, so callers can pass it
        // straight to Request.Builder.headers.
        Headers.Builder builder = new Headers.Builder();//建造构造器
        if (headers == null || headers.isEmpty()) {
            return builder.build();
        }
        Set<String> keys = headers.keySet();//key
        for (String key : keys) {
            builder.add(key, headers.get(key));
        }
        return builder.build();
    }


    /**
     * 这是post  form 表达的请求参数封装
     *
     * @param params 提交的参数
     * @return
     */
    private RequestBody appendBody(Map<String, String> params) {
        // Same form encoding as setRequestBody, except that toString() is called on each value, so
        // a null value throws NullPointerException.
        FormBody.Builder builder = new FormBody.Builder();
        if (params == null || params.isEmpty()) {
            return builder.build();
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.add(entry.getKey(), entry.getValue().toString());
        }
        return builder.build();
    }

    /**
     * 获取下载文件的size值
     *
     * @param downloadUrl 下载的文件url
     * @return
     */
    public long getResponseContentLength(String downloadUrl) {
        // Sends a full GET only to read the length, and closes the response in finally without
        // reading the body. Returns 0 on a network failure or a non-2xx status, and -1 when the
        // server gives no length. Errors while closing are ignored.
        Request request = new Request.Builder().url(downloadUrl)
                .build();
        mOkHttpClient = build(downloadUrl);
        Call call = mOkHttpClient.newCall(request);
        Response response = null;

        long contentLength = 0;
        try {
            response = call.execute();
            if (response != null && response.isSuccessful()) {
                contentLength = response.body().contentLength();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (Exception e) {

                }
            }
        }
        return contentLength;
    }


    /**
     * 用于下载文件，支持断点续传
     *
     * @param downloadUrl
     * @param destinationUri 下载文件的路径，要带上文件名
     * @param downloadListener
     */
    public void callDownloadFile(String downloadUrl,  String destinationUri, OKHttpDownloadCallback downloadListener){
        // Delegates with no extra query parameters.
        callDownloadFile(downloadUrl,destinationUri,null,downloadListener);
    }

    /**
     * 用于下载文件，支持断点续传
     *
     * @param downloadUrl
     * @param fileSavePath 下载文件的地址
     * @param params
     * @param downloadListener
     */
    public void callDownloadFile(String downloadUrl, String fileSavePath, Map<String, String> params, OKHttpDownloadCallback downloadListener) {
        File file = null;
        // The resume offset: the existing file's size, or 0 for a file created here.
        long downloadLength = 0; //记录已经下载的文件长度

        try {
            file = new File(fileSavePath);
            if ( file.exists() ) { //创建文件并且将进度调至固定大小。
                downloadLength = file.length();
                if ( file.isFile() ) {
                    downloadLength = file.length();
                } else {
                    // When the path is a directory, the name that TempFile.getUrlFileNameEx
                    // returns for the url is appended, with "/" added only if missing. If that
                    // file does not exist yet, length() gives 0.
                    fileSavePath = fileSavePath + (fileSavePath.endsWith("/") ? "" : "/") + TempFile.getUrlFileNameEx(downloadUrl);
                    file = new File(fileSavePath);
                    downloadLength = file.length();
                }
            }else {
                // Creates the parent directory and an empty file, so the offset stays 0.
                FileUtils.createDir(file.getParent());
                file.createNewFile();
            }
            String appendParamsUrl = appendParams(downloadUrl, params);
            // The size probe uses the same parameterized url as the range request below.
            long contentLength = getResponseContentLength(appendParamsUrl);
            // Zero means the size probe failed or the body is empty, and -1 means the length is
            // unknown. Both are reported as errors, and returning here also keeps the percentage
            // division from dividing by zero.
            if ( contentLength <= 0 ) {
                if ( null != downloadListener ) {
                    downloadListener.onDownloadError("content length is zero.");
                }
                return;
            } else if ( contentLength == downloadLength ) {//// 本地已下载文件大小等于远程文件大小，下载完成。
                if ( null != downloadListener ) {
                    downloadListener.onDownloadCompleted(fileSavePath);
                }
                return;
            }

            // Requests from the offset to the end, e.g. an offset of 4096 sends "bytes=4096-".
            // contentLength stays the full size from the probe, so progress is measured against
            // the whole file.
            Request request = new Request.Builder()
                    .url(appendParamsUrl)
                    .addHeader("RANGE", "bytes=" + downloadLength + "-") //断点续传要用到的，指示下载的区间。
                    .build();
            Log.d("Download", "download  range " + downloadLength);
            mOkHttpClient = build(appendParamsUrl);
            // Runs synchronously on the calling thread. Every result goes to the listener, and any
            // exception here, such as a failed file creation, becomes onDownloadError with its
            // message.
            downloadFile(mOkHttpClient.newCall(request), file, downloadLength, contentLength, downloadListener);
        } catch ( Exception e ) {
            e.printStackTrace();
            if ( null != downloadListener ) {
                downloadListener.onDownloadError(e.getMessage());
            }
        }

    }


    /**
     * 下载文件到指定的路径
     * @param call
     * @param tempFile
     * @param startPos
     * @param contentLength
     * @param downloadListener
     */
    private void downloadFile(Call call, File tempFile, long startPos, long contentLength, OKHttpDownloadCallback downloadListener) {

        InputStream is = null;
        byte[] buf = new byte[8192];
        int len = 0;
        RandomAccessFile randomAccessFile = null;
        try {
            Response response = call.execute();
            // This check guards against a null Response before it is used.
            if (response == null) {
                return ;//如果返回的空的话，无需向下进行了。
            }
            if (!response.isSuccessful()) {
                response.close();
                if (downloadListener != null) {
                    downloadListener.onDownloadError("Unexpected code " + response.code());
                }
                return;
            }
            if (response.code() != 206) {
                startPos = 0; // 200 carries the whole body, so writing starts from the beginning
            }

            is = response.body().byteStream();//返回二进制的文件流。
            // Mode "rw" opens the file without truncating it, so bytes before startPos stay in
            // place and a 206 body extends the partial file.
            randomAccessFile = new RandomAccessFile(tempFile, "rw");//建立指定的数据流，并且按特定模式操作
            randomAccessFile.seek(startPos); // 设置新加的数据起始位置，覆盖原来的文件（用了断点续传之后的）
            long total = 0;
            while ((len = is.read(buf)) != -1) {
                // Cancellation is checked after a chunk is read and before it is written, so that
                // chunk is dropped and the method returns without a completion or error callback.
                if (downloadListener != null && downloadListener.isDownloadCanceled()) {//取消下载
                    break;
                }
                total += len;
                randomAccessFile.write(buf, 0, len);

                // Counts the bytes already on disk plus those written in this call. E.g. startPos
                // 4096 with 1024 bytes written and contentLength 10000 gives 5120, which is 51%.
                long progress = startPos + total; //执行进度传递
                if (downloadListener != null) {
                    int progressPcg = calculateDownloadProgress(progress, contentLength);//计算百分比
                    downloadListener.onDownloadProgress(progressPcg);
                }
                // Completion needs the count to reach contentLength exactly. If the stream ends
                // sooner, the loop exits without a completion callback.
                if (progress == contentLength) {//如果进度是成功的，那么我们可以进行回掉更新了
                    response.body().close();

                    if (downloadListener != null) {
                        downloadListener.onDownloadProgress(100);//来个成功的刷新进度

                        String path = tempFile.getAbsolutePath();
                        // A ".tmp" suffix is removed by renaming, e.g. "/d/a.zip.tmp" becomes
                        // "/d/a.zip", and the new path is the one reported.
                        if (path.endsWith(".tmp")) {
                            String savePath = path.substring(0, path.length() - 4);
                            FileUtils.renameFileFast(path,savePath);
                            downloadListener.onDownloadCompleted(savePath);//下载成功了。
                        } else {
                            downloadListener.onDownloadCompleted(path);//否则直接返回文件路径
                        }

                    }
                    break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (downloadListener != null) {
                downloadListener.onDownloadError(e.getMessage());
            }
        } finally {

            // Close failures are also sent to onDownloadError, which can come after a completion
            // callback has already been sent.
            try {
                if (is != null) {
                    is.close();
                }
                if (randomAccessFile != null) {
                    randomAccessFile.close();
                }

            } catch (Exception ex) {
                if (downloadListener != null) {
                    downloadListener.onDownloadError(ex.getMessage());
                }
            }
        }
    }

    /**
     * Integer division truncates, e.g. 5120 * 100 / 10000 = 51. contentLength must be positive,
     * which callDownloadFile checks before any download starts.
     */
    private static int calculateDownloadProgress(long currentDownloadLength, long contentLength) {
        return (int) ((currentDownloadLength * 100) / contentLength);
    }


    /**
     * 将输入流写入到文件
     *
     * @param filePath 文件路径
     * @param response 流
     * @return true 写入成功 false 失败
     */
    private boolean writeFile(String filePath, Response response) {

        boolean flag = false;
        // Takes the body stream, then opens the file with FileOutputStream, which truncates an
        // existing file. Returns true only after the whole stream is copied in 1 KB chunks; any
        // exception is logged and returns false.
        InputStream is = response.body().byteStream();
        File file = new File(filePath);
        FileOutputStream fileOutputStream = null;
        try {

            fileOutputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, len);
            }
            flag = true;
            Log.i("OKHttp", ">>>>Download successful");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }
}
