package com.draronex.appcore;

import java.io.Serializable;

/**
 * 应用程序消息
 */
public class ApplicationMessage implements Serializable {

    /**
     * 消息标题
     */
    public String title;
    /**
     * 消息文本
     */
    public String text;
    /**
     * 消息图标
     */
    public String icon;
    /**
     * 是否自动隐藏
     */
    public boolean autoHide;
    /**
     * 持续时间单位毫秒
     */
    public int durationMilliSec;
    /**
     * 是否使用Toast提示
     */
    public boolean displayToast;
}
