/*
 * Base for cloud services that post form fields to a method path under the service address and
 * receive a JSON envelope, which fastjson deserializes into StateResult<T>. Every doInvoke
 * overload sends through OkHttpUtil, returns null when the reply is empty, and prints and swallows
 * any exception, also returning null, so callers must check for null. The overloads differ in how
 * timeouts reach OkHttpUtil, whether the reply is DES-decrypted first, and whether files go out as
 * a multipart form. All of them share parseResponseResult.
 */
package com.draronex.dcloud;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.StateResult;
import com.draronex.diagnostic.fwcom.net.OkHttpUtil;

import java.io.IOException;
import java.util.Map;

/**
 * 状态化的云服务基类
 */
public abstract class StateCloudService extends CloudService {
    //region 构造函数

    /**
     * 构造函数
     *
     * @param serviceUri 服务地址
     */
    protected StateCloudService(String serviceUri) {
        super(serviceUri);
    }

    //endregion

    //region doInvoke 无参调用逻辑

    /**
     * 同步调用指定的服务
     *
     * @param serviceMethod     服务的方法名
     * @param typeReference     解析结果的类型引用
     * @param connectionTimeout 连接超时时间
     * @param readTimout        返回超时时间
     * @param <TResult>         将结果反序列化的类型
     * @return 返回调用结果StateResult<TResult>
     */
    protected <TResult> StateResult<TResult> doInvoke(String serviceMethod, TypeReference<StateResult<TResult>> typeReference, int connectionTimeout, int readTimout) {
        // Convenience form with no form fields: the five-argument overload receives null for
        // postParams.
        return doInvoke(serviceMethod, null, typeReference, connectionTimeout, readTimout);
    }


    //endregion

    //region doInvoke 有参调用逻辑

    /**
     * 同步调用指定的服务
     *
     * @param serviceMethod     服务的方法名
     * @param postParams        post数据键值对
     * @param typeReference     解析结果的类型引用
     * @param connectionTimeout 连接超时时间
     * @param readTimout        返回超时时间
     * @param encryption        调用服务时加密的方式
     * @param <TResult>         将结果反序列化的类型
     * @return 返回调用结果StateResult<TResult>
     */
    protected <TResult> StateResult<TResult> doInvoke(String serviceMethod, Map<String, String> postParams, TypeReference<StateResult<TResult>> typeReference, int connectionTimeout, int readTimout, CloudServiceEncryption encryption) {
        // Identical to the five-argument overload, except that the DES setting decrypts the reply
        // before parsing.
        StateResult<TResult> result = null;
        try {
            // Timeouts go to OkHttpUtil in the order read, connect, write. Each is converted from
            // milliseconds to seconds by toSeconds, and the write limit is always OkHttpUtil's
            // default.
            String responseData = OkHttpUtil.getInstance().post(fetchServiceUri(serviceMethod),null,postParams,toSeconds(readTimout,OkHttpUtil.READ_TIMEOUT),toSeconds(connectionTimeout,OkHttpUtil.CONNECT_TIMEOUT),OkHttpUtil.WRITE_TIMEOUT);
            if (TextUtils.isEmpty(responseData)) {
                return null;
            }
            if (encryption == CloudServiceEncryption.DES) {
                // desDecrypt returns null on failure, which parseResponseResult turns into a null
                // result. NONE and AES leave the text as received.
                responseData = RemoteServiceProxy.desDecrypt(responseData);
            }
            result = parseResponseResult(responseData, typeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    //endregion
    protected <TResult> StateResult<TResult> doInvoke(String serviceMethod, Map<String, String> postParams, TypeReference<StateResult<TResult>> typeReference, int connectionTimeout, int readTimout) {
        StateResult<TResult> result = null;
        try {
            // Same request as above without a decryption step, so the reply must already be JSON.
            String responseData = OkHttpUtil.getInstance().post(fetchServiceUri(serviceMethod),null,postParams,toSeconds(readTimout,OkHttpUtil.READ_TIMEOUT),toSeconds(connectionTimeout,OkHttpUtil.CONNECT_TIMEOUT),OkHttpUtil.WRITE_TIMEOUT);
            if (TextUtils.isEmpty(responseData)) {
                return null;
            }
            result = parseResponseResult(responseData, typeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected <TResult> StateResult<TResult> doInvoke(String serviceMethod, Map<String, String> postParams, TypeReference<StateResult<TResult>> typeReference, int connectionTimeout, int readTimout, int putTimeout) {
        StateResult<TResult> result = null;
        try {
            // The three limits are forwarded as given, without the millisecond-to-second
            // conversion used by the other overloads, so callers pass them in the units
            // OkHttpUtil.post takes.
            String responseData = OkHttpUtil.getInstance().post(fetchServiceUri(serviceMethod),null,postParams,readTimout,connectionTimeout,putTimeout);
            if (TextUtils.isEmpty(responseData)) {
                return null;
            }
            result = parseResponseResult(responseData, typeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    protected <TResult> StateResult<TResult> doInvoke(String serviceMethod,  Map<String,String> params,Map<String, String> files, TypeReference<StateResult<TResult>> typeReference, int connectionTimeout, int readTimout) {
        StateResult<TResult> result = null;
        try {
            // Text fields and file entries are sent together as one multipart form through
            // postMultiForData, and the reply is parsed like the other overloads.
            String responseData = OkHttpUtil.getInstance().postMultiForData(fetchServiceUri(serviceMethod), params,files);
            if (TextUtils.isEmpty(responseData)) {
                return null;
            }
            result = parseResponseResult(responseData, typeReference);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 毫秒超时转为秒，0或负数时用默认值
     */
    private static long toSeconds(int timeoutMillis, int defaultSec) {
        // For example, 2500 ms becomes 2 s, 500 ms is raised to the 1-second minimum instead of 0,
        // and 0 or a negative value takes defaultSec.
        return timeoutMillis > 0 ? Math.max(1, timeoutMillis / 1000) : defaultSec;
    }

    /**
     * 将服务的结果反序列化为需要的类型
     *
     * @param responseData  服务端返回的数据结果
     * @param typeReference Json反序列化的类型引用
     * @param <T>           反序列化的类型
     * @return 返回反序列化后的对象
     */
    protected <T> StateResult<T> parseResponseResult(String responseData, TypeReference<StateResult<T>> typeReference) {
        if (TextUtils.isEmpty(responseData)) {
            return null;
        }
        // The TypeReference carries the full generic type, so nested values are built as T.
        // Malformed JSON throws, and the calling doInvoke catches it.
        return JSON.parseObject(responseData, typeReference);
    }

    //region CloudServiceEncryption云服务加密类型枚举

    public enum CloudServiceEncryption {
        /**
         * 服务传递数据未加密
         */
        NONE,
        /**
         * 服务传递数据采用DES加密
         */
        DES,
        /**
         * 服务传递数据采用AES加密
         */
        AES
    }

    //endregion
}
