package com.draronex.appcore;

/**
 * 通知监听器
 */
public interface INotificationListener<TQueueItem> {
    /**
     * 通知操作处理
     * @param message 需要通知的对象
     */
    void onNotification(TQueueItem message);
}
