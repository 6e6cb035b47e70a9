/*
 * Turns integer-coded messages into UI actions: printing a PDF, opening a URL, resetting or
 * pausing the background, finishing the app, opening a guide, reporting battery status, and
 * switching keep-screen-on. Its collaborators are injected through setters and may be unset. Most
 * cases skip the action when mainActivity is null. The keepLive flag records the last screen-on
 * request.
 */
package com.peldatix;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.draronex.diagnostic.fwcom.AppUtils;

public class MainThreadHandler extends Handler {
    /**
     * These codes are matched against Message.what in handleMessage; any other value goes to the
     * default Handler behaviour.
     */
    public static final int PRINT_PDF = 0;
    public static final int OPEN_URL = 1;
    public static final int RESET_BACKGROUND = 2;
    public static final int FINISH_APP = 3;
    public static final int OPEN_ACTIVITY_GUIDE = 4;
    public static final int SCREEN_ON = 5;
    public static final int SCREEN_OFF = 6;
    public static final int PAUSE_BACKGROUND_ANIMATION = 7;
    public static final int GET_BATTERY_STATUS = 8;
    private PrintAdapter printAdapter;
    private DiagnosticApplicationPlugin applicationPlugin;
    private MainActivity mainActivity;
    /**
     * Set true by SCREEN_ON and false by SCREEN_OFF even when no activity is attached. It
     * therefore reflects the last request, not the window's actual state.
     */
    private boolean keepLive;
    public boolean isKeepLive() {
        return keepLive;
    }

    public void setKeepLive(boolean keepLive) {
        this.keepLive = keepLive;
    }


    public PrintAdapter getPrintAdapter() {
        return printAdapter;
    }

    public void setPrintAdapter(PrintAdapter printAdapter) {
        this.printAdapter = printAdapter;
    }

    public DiagnosticApplicationPlugin getApplicationPlugin() {
        return applicationPlugin;
    }

    public void setApplicationPlugin(DiagnosticApplicationPlugin applicationPlugin) {
        this.applicationPlugin = applicationPlugin;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case PRINT_PDF:
                // Without a print adapter the message is dropped silently. The bundle should carry
                // path, pages and printImg; any missing key reads as null, 0 or false.
                if (printAdapter != null) {
                    Bundle data = msg.getData();
                    final String path = data.getString("path");
                    final int pages = data.getInt("pages");
                    final boolean printImg = data.getBoolean("printImg");
                    printAdapter.print(path, pages, printImg);
                }
                break;
            case OPEN_URL:
                // Reads url and mimeType from the message bundle and opens them through the
                // plugin's Cordova activity.
                Bundle data = msg.getData();
                final String url = data.getString("url");
                final String mimeType = data.getString("mimeType");
                AppUtils.openUri(url, mimeType, applicationPlugin.cordova.getActivity());
                break;
            case RESET_BACKGROUND:
                if(mainActivity!=null){
                    mainActivity.resetBackground();
                }
                break;
            case FINISH_APP:
                if(mainActivity!=null){
                    mainActivity.forceFinish();
                }
                break;
            case OPEN_ACTIVITY_GUIDE:
                AppUtils.openGuide(mainActivity);
                break;
            case GET_BATTERY_STATUS:
                if(mainActivity!=null){
                    mainActivity.notifyBatteryStatusChanged();
                }
                break;
            // Sets the decor view's keep-screen-on flag, which keeps the display awake only while
            // this window is visible.
            case SCREEN_ON:
                if(mainActivity!=null){
                    mainActivity.getWindow().getDecorView().setKeepScreenOn(true);
                }
                setKeepLive(true);
                break;
            case  PAUSE_BACKGROUND_ANIMATION:
                if(mainActivity!=null){
                    mainActivity.pauseBackgroundAnimation();
                }
                break;
            case SCREEN_OFF:
                if(mainActivity!=null){
                    mainActivity.getWindow().getDecorView().setKeepScreenOn(false);
                }
                setKeepLive(false);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
