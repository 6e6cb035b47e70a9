package com.draronex.appcore;

import com.draronex.legacycore.SharedMessage;

/**
 * 宿主发送消息通知接口
 */
public interface IRunnerMessageNotifier {
    /**
     * 发送消息给诊断运行器
     * @param messgge
     */
    void sendMessageToDAVM(SharedMessage messgge);

    /**
     * 发送消息给前台界面
     * @param jsonMessage
     * @param type
     */
    void sendMessageToFrontEnd(String jsonMessage,int type);
}
