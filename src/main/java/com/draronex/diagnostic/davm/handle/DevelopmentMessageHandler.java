/*
 * Writes development-type messages from the native side to the Android log under one tag. It
 * decodes the body as UTF-8 and maps the message code to a log level. Development messages stop
 * here, while messages of any other type go through the context to the next handler.
 */
package com.draronex.diagnostic.davm.handle;

import android.util.Log;

import com.draronex.diagnostic.davm.IMessageHandler;
import com.draronex.diagnostic.davm.MessageHandleContext;
import com.draronex.diagnostic.davm.NativeMessage;

import java.io.UnsupportedEncodingException;

/**
 * 诊断 - 开发数据消息处理器
 * <p>
 *     接收诊断应用库发送的开发数据消息，并按日志级别在日志控制台输出
 * </p>
 *
 */
public class DevelopmentMessageHandler implements IMessageHandler<NativeMessage> {
    private static final String TAG = "DEVMESSAGE";

    @Override
    public void handleMessage(MessageHandleContext<NativeMessage> ctx, NativeMessage msg) {
        if(msg.getType() == NativeMessage.MESSAGE_TYPE_DEVELOPMENT){
            //如果是开发数据消息，则在日志控制台输出
            String logMsg;
            try {
                logMsg = new String(msg.getBody(),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                logMsg = "[error]:" + e.getMessage();
            }
            //消息码即日志级别
            switch (msg.getCode()){
                case NativeMessage.DEVELOPMENT_MESSAGE_CODE_VERBOSE:
                    Log.v(TAG,logMsg);
                    break;
                case NativeMessage.DEVELOPMENT_MESSAGE_CODE_INFO:
                    Log.i(TAG,logMsg);
                    break;
                case NativeMessage.DEVELOPMENT_MESSAGE_CODE_DEBUG:
                    Log.d(TAG,logMsg);
                    break;
                case NativeMessage.DEVELOPMENT_MESSAGE_CODE_WARN:
                    Log.w(TAG,logMsg);
                    break;
                case NativeMessage.DEVELOPMENT_MESSAGE_CODE_ERROR:
                    Log.e(TAG,logMsg);
                    break;
                default:
                    Log.w(TAG,"[not support level]:" + logMsg);
                    break;
            }
        }else{
            //分发给下一个消息处理器
            ctx.handleMessage(msg);
        }
    }
}
