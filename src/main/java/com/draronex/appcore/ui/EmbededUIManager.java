/*
 * Finds the embedded UI package among the app's root assets by its "embededui" name prefix and
 * copies it into the UI installer's base directory. It then tells registered listeners the
 * resulting path. The copy runs either in the caller (releaseEmbededUISync) or once on a
 * short-lived HandlerThread (releaseEmbededUI), where isBusy stops an overlapping async request
 * from starting a second thread. The version helpers split the same asset file name on
 * underscores. Listeners sit in a list guarded by its own monitor and are notified from a
 * snapshot.
 */
package com.draronex.appcore.ui;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class EmbededUIManager {
    private ApplicationContext context;

    private static final String prefix = "embededui";

    private List<IEmbededUIEventListener> listeners;

    /**
     * True from the moment releaseEmbededUI starts a worker until that worker has notified
     * listeners; while it is set, further async requests return without doing anything.
     */
    private AtomicBoolean isBusy;

    @Deprecated
    public static final String EMBEDED_UI_VERSION_NAME = "5.67";

    @Deprecated
    public static final int EMBEDED_UI_VERSION_CODE = 10;

    public EmbededUIManager(ApplicationContext context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        this.isBusy = new AtomicBoolean(false);
    }

    class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread and does not look at the message's what value, so any
            // message triggers one copy and one notification.
            String resourceDir = EmbededUIManager.this.releaseEmbededUISync();
            triggerEmbledUIReleased(resourceDir);
            EmbededUIManager.this.isBusy.set(false);
            // Quitting the looper ends this one-shot HandlerThread; isBusy was cleared just
            // before, so a new request may start another thread.
            this.getLooper().quit();
        }
    }

    public synchronized void releaseEmbededUI() {
        // The check and the set both happen inside this synchronized method, so two concurrent
        // callers cannot both pass the guard.
        if (this.isBusy.get())
            return;

        this.isBusy.set(true);
        HandlerThread thread = new HandlerThread("embededuimanager");
        thread.start();
        WorkHandler handler = new WorkHandler(thread.getLooper());
        handler.sendEmptyMessage(1987);
    }

    public synchronized String releaseEmbededUISync() {
        String fullPath = "";
        try {
            String fileName = getUiFileName();
            // If getUiFileName or the copy throws, the exception is printed and the returned path
            // stays empty.
            fullPath = com.draronex.diagnostic.fwcom.io.FileUtils.copyAssetsToDir(this.context.getContext(), fileName, this.context.getUiPackageInstaller().getUiBaseDir());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fullPath;
    }

    public String getUiFileName() // 返回UI文件名，为空表示没有UI包。
    {
        String uiFile = "";
        String[] uiNameList;
        try {
            uiNameList = this.context.getContext().getAssets().list("");
            if (uiNameList == null || uiNameList.length == 0) {
                return "";
            }
            for (String uiFileName : uiNameList) {
                // Each matching name overwrites uiFile, so when several assets match, the last one
                // in listing order is used.
                if (uiFileName.startsWith(EmbededUIManager.prefix)) {
                    uiFile = uiFileName;
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
            return "";
        }

        return uiFile;

    }

    public int getUICODE() // 返回UI包文件名最后一段中的版本号（去掉c前缀和扩展名）
    {
        String uiFile = "";

        uiFile = getUiFileName();
        if (TextUtils.isEmpty(uiFile)) return 0;

        String[] nbs = uiFile.split("_");
        if (nbs == null || nbs.length == 0) {
            return 0;
        }

        int uiVer = 0;
        String v = nbs[nbs.length - 1];
        // Example: for "embededui_v1.2_c15.zip" the last segment is "c15.zip"; the leading c is
        // skipped and the text up to the last dot, "15", parses to 15. A non-numeric result leaves
        // 0.
        v = v.substring(v.toLowerCase().startsWith("c") ? 1 : 0, v.lastIndexOf("."));
        try {
            uiVer = Integer.parseInt(v);
        } catch (Exception ex) {
            // 无法解析时返回0
        }

        return uiVer;
    }

    public String getUIVserion() // 返回UI包文件名第二段中的版本（去掉v前缀）
    {
        String uiFile = "";
        uiFile = getUiFileName();
        if (TextUtils.isEmpty(uiFile)) return "";

        String[] nbs = uiFile.split("_");
        if (nbs == null || nbs.length == 0) {
            return "";
        }

        String uiVer = "";
        // For the same example name, the second segment "v1.2" becomes "1.2".
        uiVer = nbs[1];
        if (uiVer.toLowerCase().startsWith("v")) {
            uiVer = uiVer.substring(1);
        }

        return uiVer;
    }

    public void addSessionListener(IEmbededUIEventListener listener) {
        synchronized (this.listeners) {
            // Null and already-registered listeners are ignored, so each listener is held at most
            // once.
            if (listener != null && !this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    public void removeSessionListener(IEmbededUIEventListener listener) {
        synchronized (this.listeners) {
            if (listener != null && this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }
    private void triggerEmbledUIReleased(String resourceDir) {
        List<IEmbededUIEventListener> snapshot;
        synchronized (this.listeners) {
            // Callbacks run on the snapshot outside the lock, so a listener can add or remove
            // listeners while being notified. An exception from one listener does not stop the
            // rest.
            snapshot = new ArrayList<>(this.listeners);
        }
        for (IEmbededUIEventListener listener : snapshot) {
            try {
                listener.onEmbledUIReleased(resourceDir);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
