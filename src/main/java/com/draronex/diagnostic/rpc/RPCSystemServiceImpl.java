/*
 * Dispatches invocations from registered clients to RPC connectors and sends connector responses
 * back as notifications. doInvoke maps the four API names to read, write, control and
 * closeChannel, and each follows the same path: the RPCServer picks the service by URI scheme, the
 * service picks a connector, and the connector processes the URI under a lock on itself. Each
 * client carries its own RPCConnectorCallback as user state from registration to unregistration.
 * That callback is installed on the connector before each request, so responses reach the
 * requesting client Base64-encoded in a notification on its queue.
 */
package com.draronex.diagnostic.rpc;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ClientContainer;
import com.draronex.diagnostic.fwcom.ClientInfo;
import com.draronex.diagnostic.fwcom.ServiceImplBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationQueueManager;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotificationSchedulerManager;
import com.draronex.diagnostic.fwcom.servicedriver.rpc.RPCSystemServiceNotification;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

/// RPC服务实现
public class RPCSystemServiceImpl extends ServiceImplBase {

    public static final String SERVICE_API_CONTROL = "draronex.rpc.control";
    public static final String SERVICE_API_READ = "draronex.rpc.read";
    public static final String SERVICE_API_WRITE= "draronex.rpc.write";
    public static final String SERVICE_API_CLOSE_CHANNEL = "draronex.rpc.channel.close";

    private static final String TAG = "RPCSystemServiceImpl";

    private RPCServer rpcServer;
    private Context context;
    private String culture;

    public RPCSystemServiceImpl(
            Context context,
            String culture,
            RPCServer rpcServer,
            ClientContainer clientContainer,
            ServiceInvokeNotificationQueueManager notificationQueueManager,
            ServiceInvokeNotificationSchedulerManager notificationSchedulerManager){
        super(clientContainer,
                notificationQueueManager,
                notificationSchedulerManager);

        this.context = context;
        this.culture = culture;
        this.rpcServer = rpcServer;
    }

    /// 客户端注册事件
    @Override
    protected void onRegistered(ClientInfo client){
        // One callback per client; read and doRPC install it on the connector, so a response goes
        // to the client that set it last.
        client.setUserState(new RPCConnectorCallback(client));
    }

    /// 客户端反注册事件
    @Override
    protected void onUnregister(ClientInfo client){
        // After this, requests from the client leave the connector's current callbacks in place.
        client.setUserState(null);
    }

    /// 远程调用
    @Override
    protected boolean doInvoke(ClientInfo client, String service, String request, String callId){

        Log.i(TAG, "client " + client.getId() + " doInvoke " + service + " with " + request);

        // Without a server every call fails.
        if(this.rpcServer == null){
            return false;
        }

        boolean isSuccess = false;
        // Only the exact constant strings reach a handler; any other name falls to default and
        // returns false.
        switch (service){
            case SERVICE_API_READ:{

                isSuccess = read(client, request);
                break;
            }
            case SERVICE_API_WRITE:{
                isSuccess = write(client, request);
                break;
            }
            case SERVICE_API_CONTROL:{
                isSuccess = control(client, request);
                break;
            }
            case SERVICE_API_CLOSE_CHANNEL:{
                isSuccess = closeChannel(client, request);
                break;
            }
            default:{
                break;
            }
        }

        return isSuccess;
    }

    private boolean read(ClientInfo client, String requestUri){

        boolean isSuccess = false;
        RPCService service = this.rpcServer.getService(requestUri);
        if(service != null){
            RPCConnector connector = service.getConnector(requestUri);
            if(connector != null){
                // Locking the connector keeps setCallbacks and processRequest paired, so a second
                // client cannot swap the callbacks between the two calls.
                synchronized (connector) {
                    RPCConnectorCallback callback = (RPCConnectorCallback)client.getUserState();
                    // With no callback state, the connector keeps the callbacks it already had.
                    if(callback != null){
                        connector.setCallbacks(callback);
                    }

                    isSuccess = connector.processRequest(requestUri);
                }
            }
        }

        return isSuccess;
    }

    private boolean write(ClientInfo client, String requestUri){
        return doRPC(client, requestUri);
    }

    private boolean control(ClientInfo client, String requestUri){
        return doRPC(client, requestUri);
    }

    private boolean closeChannel(ClientInfo client, String requestUri){
        return doRPC(client, requestUri);
    }

    /**
     * write, control and closeChannel differ only in the API name; the URI alone selects the
     * service and the connector, by the same steps as read.
     */
    private  boolean doRPC(ClientInfo client, String requestUri){
        boolean isSuccess = false;
        RPCService service = this.rpcServer.getService(requestUri);
        if(service != null){
            RPCConnector connector = service.getConnector(requestUri);
            if(connector != null){
                synchronized (connector) {
                    RPCConnectorCallback callback = (RPCConnectorCallback)client.getUserState();
                    if(callback != null){
                        connector.setCallbacks(callback);
                    }

                    isSuccess = connector.processRequest(requestUri);
                }
            }
        }

        return isSuccess;
    }

    class RPCConnectorCallback implements RPCConnector.IRPCConnectorCallbacks{

        private ClientInfo client;

        public RPCConnectorCallback(ClientInfo client){
            this.client = client;
        }

        @Override
        public void onResponse(RPCConnector connector, Object response) {
            // A callback whose client is null drops responses.
            if(this.client == null){
                return;
            }

            String responseBase64 = null;
            ByteBuf byteBuf = (ByteBuf) response;
            // A null response still produces a notification, with null data; so does an encoding
            // failure.
            if(byteBuf != null) {
                // Base64.DEFAULT output contains line breaks, so the receiver must decode wrapped
                // text.
                try {
                    // Only the readable bytes are encoded, from heap or direct buffers alike. The
                    // reader index is not advanced.
                    responseBase64 = Base64.encodeToString(ByteBufUtil.getBytes(byteBuf), Base64.DEFAULT);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            // Every notification reports success, with error code 0 and an empty service name;
            // failures while enqueueing are only printed.
            try {
                RPCSystemServiceNotification notification = RPCSystemServiceNotification.newInstance();
                notification.setBase64Data(responseBase64);
                notification.setCanceled(false);
                notification.setClientId(this.client.getId());
                notification.setErrorCode(0);
                notification.setErrorText(null);
                notification.setHasError(false);
                notification.setServiceName("");

                this.client.getNotificationQueue().enqueue(notification);
            }catch (Exception ex){
                ex.printStackTrace();
            }
        }
    }
}
