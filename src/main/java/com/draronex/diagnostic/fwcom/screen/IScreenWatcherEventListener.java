package com.draronex.diagnostic.fwcom.screen;

/**
 * 屏幕监听器
 */
public interface IScreenWatcherEventListener {

    /**
     * 屏幕已点亮
     */
    void onScreenOn();

    /**
     * 屏幕已熄灭
     */
    void onScreenOff();
}
