/*
 * Manages one bind to a service, matched by action within this app's package, and the registration
 * of a client with it. bind calls bindService with a ServiceConnector. When the connector delivers
 * a binder, onServiceConnected registers the client id, notify action and a ClientProxy, and only
 * a successful register sets isConnected and raises onServiceBund. invokeOrig sends calls through
 * the binder while connected. unbund unregisters the id and then tears down through
 * onServiceDisconnected, the same path that runs when the service goes away; onServiceUnbund fires
 * only if the wrapper was connected.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.IServiceInterface;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 服务连接器
 *
 * @param <TParam>      调用参数类型
 * @param <TReturnData> 返回结果类型
 *
 */
public class ServiceWrapper<TParam extends Serializable, TReturnData extends ServiceInvokeNotification> implements IServiceConnectorNotify {

    private IClient<TReturnData> client;

    public IClient<TReturnData> getClient() {
        return client;
    }

    private ClientProxy<TReturnData> proxy;

    private IServiceWrapperNotify serviceWrapperNotify;
    private ServiceConnector connector;

    private String serviceAction;
    /**
     * True only between a successful register and the next disconnect; bind, unbund and invokeOrig
     * all branch on it.
     */
    private AtomicBoolean isConnected;
    private IServiceInterface service;

    private Context context;

    private IServiceInvokeNotificationConverter<TReturnData> converter;

    /**
     * 服务连接器包装类
     *
     * @param cli         客户端对象
     * @param cxt         上下文
     * @param notify      服务通知
     * @param serviceAction 服务名称
     */
    public ServiceWrapper(IClient<TReturnData> cli, Context cxt, IServiceWrapperNotify notify, String serviceAction, IServiceInvokeNotificationConverter<TReturnData> converter) {
        client = cli;
        context = cxt;
        this.converter = converter;
        serviceWrapperNotify = notify;
        this.serviceAction = serviceAction;

        isConnected = new AtomicBoolean(false);
        proxy = new ClientProxy<TReturnData>(cli, this.converter);
        connector = new ServiceConnector(this);
    }

    /**
     * 绑定服务
     *
     * @return
     */
    public boolean bind() {
        // Once registered, no second bindService is issued.
        if (isConnected.get()) {
            return true;
        }
        return doBind();
    }

    /**
     * 已绑定的服务解绑
     */
    public void unbund() {
        // A registered connection is unregistered from the service first, then torn down as if
        // disconnected, which unbinds and raises onServiceUnbund. A RemoteException from
        // unregister does not stop the teardown.
        if (isConnected.get()) {

            try {
                if (service != null) {
                    service.unregister(client.getId());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            onServiceDisconnected(null);
        } else {
            // Not registered yet, and a bind may still be pending, so only the binding is
            // released. No unbind callback fires because isConnected is false.
            doUnbind();
        }
    }

    /**
     * 已绑定的服务调用
     */
    public boolean invoke(String serviceName, TParam params, String invokeId) {
        // params is sent as its toString() text, or as an empty string when null.
        String jsonData = params != null ? params.toString() : "";
        return invokeOrig(serviceName, jsonData, invokeId);
    }

    /**
     * 已绑定的服务调用
     */
    public boolean invokeOrig(String serviceName, String jsonData, String invokeId) {
        if (!isConnected.get()) {
            return false;
        }

        // A null payload is sent as an empty string.
        String param = "";
        if(jsonData != null) {
            param = jsonData;
        }
        try {
            // A disconnect clears service before it clears the flag, so service can be null here
            // even after the flag check passed.
            if (service == null) {
                return false;
            }
            return service.invoke(client.getId(), serviceName, param, invokeId);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean doBind() {
        Intent serviceIntent = new Intent();
        if (!TextUtils.isEmpty(serviceAction)) {
            serviceIntent.setAction(serviceAction);
        }
        // The intent is limited to this app's own package; with no action set it names the package
        // alone.
        serviceIntent.setPackage(getPackageName(this.context));


        boolean bindAccepted = false;
        try {
            bindAccepted = context.bindService(serviceIntent, connector, Context.BIND_AUTO_CREATE);
            // A refused request releases the connector at once. An exception leaves bindAccepted
            // false, so the caller gets false.
            if (!bindAccepted) {
                doUnbind();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bindAccepted;
    }

    private void doUnbind() {
        try {
            // Unbinding a connector that is not bound throws; the exception is printed and
            // ignored, so doUnbind may run more than once during a teardown.
            context.unbindService(connector);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(IServiceInterface binder) {
        service = binder;
        boolean registered = false;

        try {
            // Registers the client's id and notify action together with the proxy the service
            // calls back. A RemoteException leaves registered false.
            registered = service.register(client.getId(), client.getNotifyAction(), proxy);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        isConnected.set(registered);

        // A failed register unbinds without raising onServiceBund, so the owner stays unbound.
        if(!registered) {
            doUnbind();
        }
        else {
            if (serviceWrapperNotify != null) {
                serviceWrapperNotify.onServiceBund(this);
            }
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Cleared first so invokeOrig stops using the old binder. Unbinding here also covers the
        // service dying, because the connector calls this method then.
        service = null;

        doUnbind();

        // Notifies the owner only on the change from connected to disconnected, so repeated calls
        // raise onServiceUnbund once.
        if(isConnected.get()) {
            isConnected.set(false);

            if (serviceWrapperNotify != null) {
                serviceWrapperNotify.onServiceUnbund(this);
            }
        }
    }

    /**
     * @param context
     * @return long 返回客户端的ID
     */
    public static long getClientId(Context context) {
        try {
            // Reads the "appId" meta-data as text and parses it as a long. A missing bundle, a
            // missing key, which String.valueOf turns into "null", or unparsable text all end in
            // 0.
            String appId = String.valueOf(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .get("appId"));

            if (appId != null && !TextUtils.isEmpty(appId)) {
                return Long.valueOf(appId);
            }

            return 0L;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * 返回用于接收service通知结果的广播action
     * @param context
     * @return 返回用于接收service通知结果的广播action
     */
    public static String getClientNotifyAction(Context context) {
        try {
            // Returns the "notifyAction" meta-data as text, or null when the package lookup fails
            // or the application has no meta-data bundle.
            return String.valueOf(context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).metaData
                    .get("notifyAction"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }
}
