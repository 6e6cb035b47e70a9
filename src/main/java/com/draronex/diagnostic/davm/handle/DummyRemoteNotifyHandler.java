/*
 * Wraps each message it receives in a notification carrying the application id, code, type,
 * current time and raw body. It sends the notification to the remote client through serviceNotify,
 * labelled with the notification's simple class name, then triggers a share update and recycles
 * the notification. The message is never passed to another handler.
 */
package com.draronex.diagnostic.davm.handle;

import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.davm.v1.dummy.DummyMessageHandleContext;
import com.draronex.diagnostic.davm.v1.dummy.IDummyMessageHandler;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.ralmezo.platform.MyExport;

import java.util.Date;

/**
 * 消息远程通知发放器
 * <p>
 *     自动将所有未处理消息通过{@link DummyDAVMNotification}模型，直接通知远程调用者。
 * </p>
 *
 */
public class DummyRemoteNotifyHandler implements IDummyMessageHandler<NativeMessage> {

    public DummyRemoteNotifyHandler() {
        super();
    }

    @Override
    public void handleMessage(DummyMessageHandleContext<NativeMessage> context, NativeMessage msg) {
        //将消息封装进DAVMNotification对象中
        DummyDAVMNotification notification = DummyDAVMNotification.newInstance();
        notification.setAppId(context.getVm().getPackageInfo().getApplicationId());
        notification.setMessageCode(msg.getCode());
        // Size zero, a null body and a zero-length body all become null content, so receivers see
        // a single empty form.
        if(msg.getSize() == 0 || msg.getBody() == null || msg.getBody().length <= 0){
            notification.setMessageContent(null);
        }else{
            // The raw body array is passed as is, not converted to hex as in RemoteNotifyHandler.
            notification.setMessageContent(msg.getBody());
        }
        notification.setMessageTime(new Date());
        notification.setMessageType(msg.getType());

        //通知远程客户端
        context.getVm().getRemoteClient().getClient()
                .serviceNotify(notification, notification.getClass().getSimpleName());
        // Runs after the notify call returns. Recycling comes last so the notification stays
        // intact during both calls.
        MyExport.shareAfterDiagUpdate();
        //回收
        notification.recycle();
    }
}
