/*
 * Client side of a bound service. It owns a ServiceWrapper and passes itself both as the IClient
 * that identifies it and as the IServiceWrapperNotify that hears bind and unbind. connect asks the
 * wrapper to bind; when the wrapper reports onServiceBund, isBound turns true and call starts
 * forwarding raw JSON to invokeOrig. Results and connection changes go to the optional
 * IServiceClientNotify, and its exceptions are printed and swallowed. The metadata helpers read
 * values from the application's manifest meta-data bundle.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 客户端抽象实现类
 *
 * @param <TParam>      调用参数类型
 * @param <TReturnData> 返回结果数据类型
 */
public abstract class ClientBaseImpl<TParam extends Serializable, TReturnData extends ServiceInvokeNotification> extends ClientBase<TReturnData>
        implements IServiceWrapperNotify {

    private static final String TAG = "ClientBaseImpl";

    private ServiceWrapper<TParam, TReturnData> serviceWrapper;
    private Context context;
    private String serviceAction;

    /**
     * Mirrors the wrapper's registered state. Only onServiceBund and onServiceUnbund change it,
     * and both are driven by the wrapper.
     */
    private AtomicBoolean isBound;

    private IServiceClientNotify serviceClientNotify;

    private IServiceInvokeNotificationConverter<TReturnData> converter;

    /**
     * Binding starts in connect(), not here: the owner sets the id that the service registers
     * first, and the connect callback may run on the main thread while a worker thread is still
     * constructing.
     */
    protected ClientBaseImpl(Context ctx, String svcAction, IServiceClientNotify clientNotify, IServiceInvokeNotificationConverter<TReturnData> converter) {
        context = ctx;
        serviceAction = svcAction;
        serviceClientNotify = clientNotify;
        this.converter = converter;

        // The wrapper builds its ClientProxy from this object, so decoded notifications come back
        // through serviceNotify.
        serviceWrapper = new ServiceWrapper<TParam, TReturnData>(this, ctx, this, svcAction, converter);

        isBound = new AtomicBoolean(false);

    }

    /**
     * 连接服务（异步）
     */
    public boolean connect() {
        // Returns true at once when already bound. Otherwise the result only says the bind request
        // was accepted, and isBound turns true later in onServiceBund.
        if (isBound.get()) {
            return true;
        }
        return serviceWrapper.bind();
    }

    /**
     * 断开连接服务
     */
    public void disconnect() {
        // isBound turns false through onServiceUnbund, not here. A bind still pending is released
        // too.
        serviceWrapper.unbund();
    }

    /**
     * 调用方法
     *
     * @param serviceName   服务方法名
     * @param invokeId      调用ID，如果设置，则返回的通知结果会使用同样的ID
     * @param jsonParameter json格式的参数
     * @return 是否调用成功
     */

    protected boolean call(String serviceName, String jsonParameter, String invokeId) {
        // Calls made before the bind callback, or after unbind, return false without reaching the
        // wrapper.
        if (!isBound.get()) {
            return false;
        }
        return serviceWrapper.invokeOrig(serviceName, jsonParameter, invokeId);
    }

    @Override
    public void serviceNotify(TReturnData notification) {
        // Receives notifications decoded by ClientProxy. A failing handler is printed, and
        // delivery of later notifications goes on.
        if(serviceClientNotify != null) {
            try {
                serviceClientNotify.onServiceResult(this, notification);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onServiceBund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper) {
        // The flag is set before the callback, so a client that calls call() from
        // onServiceConnected is not refused.
        isBound.set(true);
        if(serviceClientNotify != null) {
            try {
                serviceClientNotify.onServiceConnected(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onServiceUnbund(ServiceWrapper<? extends Serializable, ? extends ServiceInvokeNotification> serviceWrapper) {
        // Cleared before notifying, so calls made from onServiceDisconnected already return false.
        isBound.set(false);
        if(serviceClientNotify != null) {
            try {
                serviceClientNotify.onServiceDisconnected(this);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns null when the application has no meta-data bundle, when the key is absent or not a
     * string, or when the package lookup fails.
     */
    public String getApplicationStringMetadata(String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData == null ? null : applicationInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing bundle, a missing key or a failed lookup all yield 0, so a stored 0 cannot be told
     * apart from an absent value.
     */
    public int getApplicationIntegerMetadata(String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData == null ? 0 : applicationInfo.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Takes the same defaults as the integer variant: 0 for a missing bundle, key or package.
     */
    public long getApplicationLongMetadata(String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData == null ? 0 : applicationInfo.metaData.getInt(key, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
