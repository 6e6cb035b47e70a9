package com.draronex.diagnostic.rpc;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;

import io.netty.util.Recycler;

import java.util.HashMap;
import java.util.Locale;

public class RPCRequest {
    public static final String ACTION_READ = "read";
    public static final String ACTION_WRITE = "write";
    public static final String ACTION_CONTROL = "control";
    public static final String PARAMETER_CONTROL_NAME = "act";
    public static String PROTOCOL_SPLIT_STRING = "://";
    public static String CHANNEL_SPLIT_STRING_READ = "/read";
    public static String CHANNEL_SPLIT_STRING_WRITE = "/write";
    public static String CHANNEL_SPLIT_STRING_CONTROL = "/control";

    private String serviceName;
    private String channel;
    private String action;

    /**
     * Kept out of fastjson serialization in both directions.
     */
    @JSONField(deserialize = false,serialize = false)
    private Recycler.Handle<RPCRequest> recyclerHandle;

    private HashMap<String, String> parameters;

    private static final Recycler<RPCRequest> RECYCLER = new Recycler<RPCRequest>() {
        @Override
        protected RPCRequest newObject(Handle<RPCRequest> handle) {
            RPCRequest request = new RPCRequest();
            request.recyclerHandle = handle;
            return request;
        }
    };

    public RPCRequest() {
        parameters = new HashMap<>();
    }

    public static RPCRequest newInstance() {
        return RECYCLER.get();
    }

    public static RPCRequest newInstance(String uri) {
        return parseUri(RECYCLER.get(), uri);
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getChannel() {
        return channel;
    }

    public String getAction() {
        return action;
    }

    public String getParameter(String name) {
        if (parameters.containsKey(name)) {
            return parameters.get(name);
        }
        return null;
    }

    /**
     * An existing name keeps its first value; this method never overwrites one.
     */
    public RPCRequest addParameter(String name,String value) {
        if(!parameters.containsKey(name)) {
            parameters.put(name,value);
        }
        return this;
    }

    public RPCRequest removeParameter(String name) {
        if(parameters.containsKey(name)) {
            parameters.remove(name);
        }
        return this;
    }

    public boolean isParameterExist(String name) {
        return parameters.containsKey(name);
    }

    @Override
    public String toString() {
        // Parameter order follows HashMap iteration, so the output may list parameters in a
        // different order from the parsed URI.
        return String.format(Locale.ENGLISH, "%s" + PROTOCOL_SPLIT_STRING + "%s/%s%s", serviceName, channel, action, parametersToString());
    }

    private String parametersToString() {
        if (parameters.size() == 0) {
            return "";
        }
        String s = "?";
        for (String name : parameters.keySet()) {
            s = s + name + "=" + parameters.get(name) + "&";
        }
        // Removes the trailing "&" left by the loop.
        if (s.length() > 1) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public void recycle(){
        serviceName = null;
        channel = null;
        action = null;
        parameters.clear();
    }

    public static RPCRequest parseUri(String uri) {
        return parseUri(new RPCRequest(), uri);
    }

    public static RPCRequest parseUri(RPCRequest request, String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        int i = uri.indexOf(PROTOCOL_SPLIT_STRING);
        // A URI with no service name before "://" is rejected.
        if (i <= 0) {
            return null;
        }
        // Only the text up to a second "://", if there is one, is used for the channel and the
        // action.
        String[] arr = uri.split(PROTOCOL_SPLIT_STRING);
        if (arr.length < 2) {
            return null;
        }
        request.serviceName = arr[0];
        request.parameters.clear();
        int iChannel = arr[1].indexOf("/");
        if (iChannel < 0) {
            return null;
        }
        request.channel = arr[1].substring(0, iChannel);
        String actionParameters = arr[1].substring(iChannel + 1);
        int iParameters = actionParameters.indexOf("?");
        // A "?" at the very start of the action part is not treated as a separator, so the whole
        // remainder becomes the action.
        if (iParameters <= 0) {
            request.action = actionParameters;
        } else {
            request.action = actionParameters.substring(0, iParameters);
            String s = actionParameters.substring(iParameters + 1);
            String[] parms = s.split("&");
            for (String p : parms) {
                iParameters = p.indexOf("=");
                // The split happens at the first "=", so a value may itself contain "=". A
                // repeated name keeps its last value.
                if (iParameters > 0) {
                    request.parameters.put(p.substring(0, iParameters), p.substring(iParameters + 1));
                } else {
                    // A name without "=" maps to itself.
                    request.parameters.put(p, p);
                }
            }
        }
        return request;
    }
}
