/*
 * Ends the VM when the native side sends a system exit message. The first body byte chooses a
 * normal stop when it is zero or the body is absent, and a forced stop otherwise. Other system
 * codes are dropped without action, and non-system messages go on to the next handler.
 */
package com.draronex.diagnostic.davm.handle;

import com.draronex.diagnostic.davm.IMessageHandler;
import com.draronex.diagnostic.davm.MessageHandleContext;
import com.draronex.diagnostic.davm.NativeMessage;

/**
 * 诊断应用库执行退出的消息处理对象
 * <p>
 *     当诊断应用库执行完毕退出时，需要将虚拟机执行结束，该对象为控制型的处理对象
 * </p>
 *
 */
public class SystemMessageHandler implements IMessageHandler<NativeMessage> {
    @Override
    public void handleMessage(MessageHandleContext<NativeMessage> ctx, NativeMessage msg) {
        if(msg.getType() == NativeMessage.MESSAGE_TYPE_SYSTEM){
            //如果是系统退出消息
            if(msg.getCode() == NativeMessage.SYSTEM_MESSAGE_CODE_EXIT){
                byte isForced = 0;
                byte[] body = msg.getBody();
                // For example, body {1} leads to forceStop, while an empty or null body leads to
                // stop.
                if(null != body && body.length != 0){
                    isForced = body[0];
                }

                if(isForced == 0){
                    ctx.getVm().stop();
                }else{
                    ctx.getVm().forceStop();
                }
            }
        }else{
            //分发给下一个消息处理器
            ctx.handleMessage(msg);
        }
    }
}
