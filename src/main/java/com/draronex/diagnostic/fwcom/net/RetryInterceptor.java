/*
 * Interceptor that sends the same request through chain.proceed until a 2xx response arrives or
 * maxRetries attempts are used, sleeping retryIntervalMs between later attempts.
 */
package com.draronex.diagnostic.fwcom.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** 处理因网络波动断网 或者一些网络异常，导致的网络连接失败。
 */

public final class RetryInterceptor implements Interceptor {

    /**
     * Counts total attempts, not extra ones: 3 sends the request at most three times, and 0 or
     * less sends nothing and returns null.
     */
    private int maxRetries;
    private long retryIntervalMs;

    /**
     * 构造重试拦截器
     * @param maxRetries 重试最大的次数
     * @param retryIntervalMs 时间间隔
     */
    public RetryInterceptor(int maxRetries,long retryIntervalMs){
        this.maxRetries = maxRetries;
        this.retryIntervalMs = retryIntervalMs;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();//获取连接请求
        IOException exception = null;//记录
        Response response = null;
        int retryNum = 0;
        while (retryNum < maxRetries){
            try{
                // The previous non-2xx response is closed before the next attempt.
                if(response != null){
                    response.close();
                    response = null;
                }
                response = chain.proceed(request);//执行请求
                if(response.isSuccessful()){
                    return response;
                }
            }catch (IOException e){//如果是网络异常，记录异常信息
                exception = e;
            }
            retryNum++;
            // No sleep after the first attempt. With maxRetries 3, attempts 1 and 2 run back to
            // back, and a sleep follows attempts 2 and 3.
            if(retryNum > 1){
                try{
                    Thread.sleep(retryIntervalMs);//休眠一段时间
                }catch (InterruptedException e){
                    Thread.currentThread().interrupt();//恢复中断状态
                    throw new IOException("Retry interrupted", e);
                }
            }
        }
        // A recorded IOException is thrown even if a later attempt returned a response, which is
        // closed first; otherwise the last non-2xx response is returned open.
        if(exception != null){
            if(response != null){
                response.close();
            }
            throw exception;
        }
        return response;
    }
}
