/*
 * Binder stub handed to the service at registration. Each incoming notification string is
 * unwrapped if compressed, turned into TData by the converter, and passed to the client.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.diagnostic.fwcom.IClientInterface;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.io.ZipUtils;

/**
 * 客户端服务代理
 *
 */

public class ClientProxy<TData extends ServiceInvokeNotification> extends IClientInterface.Stub {
    private IClient<TData> instance;
    private IServiceInvokeNotificationConverter<TData> converter;

    public ClientProxy(IClient<TData> client, IServiceInvokeNotificationConverter<TData> converter) {
        instance = client;
        this.converter = converter;
    }

    /**
     * 接收服务通知
     *
     * @param jsonData
     */
    @Override
    public void serviceNotify(String jsonData) throws RemoteException {
        if (instance != null
                && converter != null) {
            try {

                String unc = jsonData;
                // A payload with the 8-character prefix "B64-ZIP:" carries Base64 of gzip data,
                // and substring(8) strips the prefix, so "B64-ZIP:abc" leaves "abc" to decode.
                // Other strings, including null or empty ones, reach the converter unchanged.
                if (!TextUtils.isEmpty(jsonData)
                        && jsonData.startsWith("B64-ZIP:")) {
                    String ori = jsonData.substring(8);
                    unc = ZipUtils.decompressForGzip(Base64.decode(ori, Base64.NO_PADDING));
                }


                instance.serviceNotify(converter.convertFromJSON(unc));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
