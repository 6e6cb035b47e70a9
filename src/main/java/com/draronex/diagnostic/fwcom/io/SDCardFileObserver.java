/*
 * Watches a path with Android's FileObserver and forwards file create and delete events to a
 * NoticeSDCardFileEvent callback. Only the constructor that takes a callback sets one, and it
 * watches just CREATE and DELETE; with the other two constructors, onEvent returns at once. Each
 * event's relative path is joined to the watched root and expanded through
 * FileUtils.getCurrentPathAllFile into a list. Every listed path is then sent to the callback that
 * matches the event.
 */
package com.draronex.diagnostic.fwcom.io;

import android.os.FileObserver;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** 监听 SDCard 中的文件变动 */
public class SDCardFileObserver extends FileObserver {

    private NoticeSDCardFileEvent noticeFileEvent;

    /** 日志 Tag */
    private String tag = SDCardFileObserver.class.getSimpleName();

    /** 根目录 */
    private String rootPath;

    /**
     * 监听SDCard中的文件变动。 文件创建+删除，文件夹创建不会收到通知
     *
     * @param path 要监听的文件或目录
     */
    public SDCardFileObserver(String path) {
        super(path);
        this.rootPath = path;
    }

    /**
     * 监听SDCard中的文件变动。 文件创建+删除，文件夹创建不会收到通知
     *
     * @param path 要监听的文件或目录
     * @param mask 监听的类型
     */
    public SDCardFileObserver(String path, int mask) {
        super(path, mask);
        this.rootPath = path;
    }

    /**
     * 监听SDCard中的文件变动。 文件创建+删除，文件夹创建不会收到通知
     *
     * @param path 要监听的文件或目录
     * @param sdcardFileEvent 响应SD卡文件变动事件的回调
     */
    public SDCardFileObserver(String path, NoticeSDCardFileEvent sdcardFileEvent) {
        super(path, FileObserver.DELETE | FileObserver.CREATE);
        this.rootPath = path;
        this.noticeFileEvent = sdcardFileEvent;
    }

    @Override
    public void onEvent(int event, String path) {
        if (this.noticeFileEvent == null) {
            return;
        }
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // FileObserver reports paths relative to the watched root, so the root is prefixed to
        // reach the actual file.
        String filePath = rootPath + File.separator + path;
        Log.i(tag, "onEvent : >>" + event + "," + path + "," + filePath);
        int value = event & FileObserver.ALL_EVENTS;
        Log.i(tag, "onEvent : >> value: " + value);

        // 用于获取当前路径下所有文件
        List<String> pathAllFiles = new ArrayList<>();
        FileUtils.getCurrentPathAllFile(filePath, pathAllFiles);
        for (String f : pathAllFiles) {
            // The switch tests the raw event rather than value, so only an event equal to exactly
            // CREATE or DELETE is forwarded, and one carrying extra bits is ignored.
            switch (event) {
                case FileObserver.CREATE:
                    this.noticeFileEvent.onFileCreateEvent(f);
                    break;
                case FileObserver.DELETE:
                    this.noticeFileEvent.onFileDeleteEvent(f);
                    break;
                default:
                    break;

            }
        }
    }
}
