package com.draronex.diagnostic.fwcom.servicedriver.rpc;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientNotify;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceInvokeNotificationConverter;

import java.util.HashMap;

public class RPCSystemServiceClient extends
        ClientBaseImpl<RPCSystemServiceParameter, RPCSystemServiceNotification> {
    
    private static final String TAG = RPCSystemServiceClient.class.getSimpleName();
    
    /**
     * Given to the base class at construction, together with the shared converter.
     */
    public static final String SERVICE_ACTION = "draronex.service.action.RPC";
    
    /**
     * These API names are passed as the first argument of call; the method name in the URL path is
     * chosen separately.
     */
    public static final String SERVICE_API_READ = "draronex.rpc.read";
    public static final String SERVICE_API_WRITE = "draronex.rpc.write";
    public static final String SERVICE_API_CONTROL = "draronex.rpc.control";
    public static final String SERVICE_API_CLOSE_CHANNEL = "draronex.rpc.channel.close";
    public static final String DEFAULT_NAME = "RPCServiceClient";
    
    /**
     * Parses each notification's JSON string with fastjson; one instance serves every client.
     */
    private static final IServiceInvokeNotificationConverter<RPCSystemServiceNotification> converter =
            new IServiceInvokeNotificationConverter<RPCSystemServiceNotification>() {
                @Override
                public RPCSystemServiceNotification convertFromJSON(String json) {
                    return JSON.parseObject(json, RPCSystemServiceNotification.class);
                }
            };
    
    public RPCSystemServiceClient(Context context, IServiceClientNotify notify) {
        super(context, SERVICE_ACTION, notify, converter);
        setName(DEFAULT_NAME);
    }
    
    public boolean read(String scheme, String channel, HashMap<String, String> param) {
        return rpc(scheme, channel, "read", SERVICE_API_READ, param, null);
    }
    
    public boolean write(String scheme, String channel, HashMap<String, String> param,
            String base64Data) {
        // The Base64 payload becomes the data query value and takes the place of any data entry in
        // param.
        return rpc(scheme, channel, "write", SERVICE_API_WRITE, param, base64Data);
    }

    public boolean control(String scheme, String channel, HashMap<String, String> param) {
        return rpc(scheme, channel, "control", SERVICE_API_CONTROL, param, null);
    }

    public boolean closeChannel(final String scheme, String channel) {
        final HashMap<String, String> param = new HashMap<String, String>();
        param.put("act", "close");
        final boolean result = control(scheme, channel, param);
        param.clear();
        return result;
    }
    
    private boolean rpc(String scheme, String channel, String method, String api,
            HashMap<String, String> param, String base64Data) {
        // An empty uuid is passed on to call.
        return rpc(scheme, channel, method, api, param, base64Data, "");
    }
    
    private boolean rpc(String scheme, String channel, String method, String api,
            HashMap<String, String>param, String base64Data, String uuid) {
        // A null or empty scheme, channel, method or api returns false before call is reached;
        // param must not be null, because its keys are iterated below.
        if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(channel) || TextUtils.isEmpty(method)
                || TextUtils.isEmpty(api))
            return false;
        
        String url = scheme + "://" + channel + "/" + method.toLowerCase();
        
        String conditions = "";
        
        // explicit data wins over a "data" entry in the parameters
        boolean appendedData = false;
        if (!TextUtils.isEmpty(base64Data)) {
            conditions += "&data=" + base64Data;
            appendedData = true;
        }
        
        for (String key : param.keySet()) {
            
            String name = key.toLowerCase();
            
            // A data key in any letter case counts as data; when no explicit data was appended,
            // only the first such key met is kept.
            if (name.equals("data")) {
                if (!appendedData) {
                    appendedData = true;
                    conditions += "&" + name + "=" + param.get(key);
                }
                continue;
            }
            conditions += "&" + name + "=" + param.get(key);
            
        }
        
        // Drops the leading ampersand; when there are no pairs, the URL gets no question mark.
        if (!TextUtils.isEmpty(conditions)) {
            url += "?" + conditions.substring(1);
        }
        
        // invoke it
        return call(api, url, uuid);
        
    }
    
}
