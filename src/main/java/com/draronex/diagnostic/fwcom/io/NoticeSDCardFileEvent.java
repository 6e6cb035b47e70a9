package com.draronex.diagnostic.fwcom.io;

/**
 * 通知对应的 SDCard 文件 删除或创建 事件的接口
 */
public interface NoticeSDCardFileEvent {

    /**
     * 当硬件检测到SDCard上有文件被删除时通知
     * @param fileNames 被删除的文件名
     */
    void onFileDeleteEvent(String... fileNames);

    /**
     * 当硬件检测到SDCard上有新文件被创建时通知
     * @param fileNames 被创建的文件名
     */
    void onFileCreateEvent(String... fileNames);
}
