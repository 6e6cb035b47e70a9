/*
 * Turns any message that reaches it into a notification holding the application id, code, type,
 * current time and hex-encoded body. It queues the notification on the remote client's
 * notification queue for the client to collect. It is the last handler in the VMv2 pipeline and
 * passes nothing on.
 */
package com.draronex.diagnostic.davm.handle;

import com.draronex.diagnostic.davm.IMessageHandler;
import com.draronex.diagnostic.davm.MessageHandleContext;
import com.draronex.diagnostic.davm.NativeMessage;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;

import java.util.Date;

/**
 * 消息远程通知发放器
 * <p>
 *     自动将所有未处理消息通过{@link DAVMNotification}模型，进行队列输入，并由远程调用者获取。
 * </p>
 *
 */
public class RemoteNotifyHandler implements IMessageHandler<NativeMessage> {

    public RemoteNotifyHandler() {
        super();
    }

    @Override
    public void handleMessage(MessageHandleContext<NativeMessage> ctx, NativeMessage msg) {
        //将消息封装进DAVMNotification对象中
        DAVMNotification notification = DAVMNotification.newInstance();
        notification.setAppId(ctx.getVm().getPackageInfo().getApplicationId());
        notification.setMessageCode(msg.getCode());
        // Size zero, a null body and a zero-length body all become null content.
        if(msg.getSize() == 0 || msg.getBody() == null || msg.getBody().length <= 0){
            notification.setMessageContent(null);
        }else {
            // The whole body, from offset 0 to its length, is converted to a hex string.
            notification.setMessageContent(MiscUtils.byteArrayToHexString(msg.getBody(), 0, msg.getBody().length));
        }
        notification.setMessageTime(new Date());
        notification.setMessageType(msg.getType());

        //发送至队列
        ctx.getVm().getRemoteClient().getNotificationQueue().enqueue(notification);
    }
}
