/*
 * Hosts an HTTP channel. setChannelParameter updates the method and URL from the request, and
 * buildChannel creates an HttpClientChannel from the current method, URL, offset and length. The
 * method starts as GET. Values carry over between requests, so a request without url or method
 * reuses the last ones.
 */
package com.draronex.diagnostic.rpc.hosts;

import android.text.TextUtils;

import com.draronex.diagnostic.rpc.RPCContext;
import com.draronex.diagnostic.rpc.RPCEngine;
import com.draronex.diagnostic.rpc.RPCHost;
import com.draronex.diagnostic.rpc.RPCRequest;
import com.draronex.diagnostic.rpc.channels.HttpClientChannel;
import com.draronex.diagnostic.rpc.channels.IClientChannel;

import io.netty.buffer.ByteBufAllocator;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class HttpHost extends RPCHost {
    public static final String PARAMETER_URL_NAME = "url";
    public static final String PARAMETER_METHOD_NAME = "method";

    private String method = "GET";
    private int offset = 0;
    private int length = 0;
    private String url = "http://www.vendor.example";


    public HttpHost(String name, ByteBufAllocator allocator, RPCEngine engine) {
        super(true, name, allocator, engine);
    }

    @Override
    protected IClientChannel buildChannel() {
        HttpClientChannel channel = new HttpClientChannel(url);
        channel.setRequestOffset(offset);
        channel.setRequestTotalSize(length);
        channel.setMethod(method);
        return channel;
    }
    @Override
    public void setChannelParameter(RPCContext context) {
        RPCRequest request = context.getRequest();
        String urlv = request.getParameter(PARAMETER_URL_NAME);
        String methodValue = request.getParameter(PARAMETER_METHOD_NAME);
        // An empty method is ignored, which keeps the previous setting.
        if (!TextUtils.isEmpty(methodValue)) {
            method = methodValue;
        }
        if (!TextUtils.isEmpty(urlv)) {
            try {
                url = URLDecoder.decode(urlv, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                url = urlv;
            }
        }
    }



    @Override
    protected boolean onProcessControl(RPCContext context) {
        return false;
    }

    @Override
    protected boolean onProcessRead(RPCContext context) {
        return false;
    }
}
