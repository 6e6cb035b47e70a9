/*
 * Assembles an ApplicationEnvironment in stages and keeps its network flag current. The
 * constructor registers the builder as the NetworkStateWatcher's callback, so each network change
 * first updates the environment and is then passed on to every registered listener.
 * buildEnvironment runs the stages in a fixed order and starts the watcher, and
 * stopWatchNetworkState ends the updates.
 */
package com.draronex.settings;

import android.content.Context;

import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.net.INetworkStateWatcherCallback;
import com.draronex.diagnostic.fwcom.net.NetworkStateWatcher;

import java.util.ArrayList;

/**
 * 启动器启动环境更新
 */
public final class ApplicationEnvironmentBuilder implements INetworkStateWatcherCallback {

    private ApplicationEnvironment environment;

    private Context context;

    private NetworkStateWatcher networkStateWatcher;

    /**
     * Guarded by synchronizing on the list itself in every add, remove and copy.
     */
    private ArrayList<INetworkStateWatcherCallback> networkStateWatcherListeners;

    public ApplicationEnvironmentBuilder(Context context) {
        this.context = context;
        this.networkStateWatcher = new NetworkStateWatcher(context);
        // The builder hears every change first, so the environment is updated before any listener
        // is told.
        this.networkStateWatcher.setCallback(this);
        this.environment = new ApplicationEnvironment();
        this.networkStateWatcherListeners = new ArrayList<>();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addNetworkStateListener(INetworkStateWatcherCallback listener) {
        synchronized (networkStateWatcherListeners) {
            // Null and already registered listeners are ignored, so each listener is notified at
            // most once per change.
            if (listener != null && !networkStateWatcherListeners.contains(listener)) {
                networkStateWatcherListeners.add(listener);
            }
        }
    }

    public void removeNetworkStateListener(INetworkStateWatcherCallback listener) {
        synchronized (networkStateWatcherListeners) {
            if (listener != null && networkStateWatcherListeners.contains(listener)) {
                networkStateWatcherListeners.remove(listener);
            }
        }
    }

    public ApplicationEnvironmentBuilder buildCommon() {
        this.environment.setDebug(false);
        this.environment.setAppVersion(AppUtils.getVerName(getContext()));
        this.environment.setAppVersionCode(AppUtils.getVersionCode(getContext()));
        return this;
    }

    public ApplicationEnvironmentBuilder buildDynamic() {
        // Availability always starts false; only the watcher's callbacks set it to true.
        this.environment.setNetworkAvailable(false);
        return this;
    }

    public ApplicationEnvironmentBuilder buildStatic() {
        this.environment.setSettings(ApplicationSettings.getInstance(getContext()));
        return this;
    }

    public ApplicationEnvironmentBuilder startWatchNetworkState() {
        this.networkStateWatcher.start();
        return this;
    }

    public ApplicationEnvironmentBuilder stopWatchNetworkState() {
        this.networkStateWatcher.stop();
        return this;
    }

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    //获取有线网络类型
    public ApplicationEnvironmentBuilder buildNetport() {
        environment.setNetportType(DeviceCompat.getNetportType(getContext()));
        return this;
    }

    /**
     * buildDynamic runs before startWatchNetworkState, so its reset to false cannot overwrite a
     * state the watcher reports once it has started; buildStatic loads the settings that the
     * environment's UI getters read.
     */
    public ApplicationEnvironment buildEnvironment() {
      environment = buildCommon()
        .buildStatic()
        .buildDynamic()
        .startWatchNetworkState()
        .buildNetport()
        .getEnvironment();
      return environment;
    }

    @Override
    public void onNetworkAvailable() {
        // The flag is set before listeners run, so a listener that reads the environment sees the
        // new state.
        environment.setNetworkAvailable(true);
        for (INetworkStateWatcherCallback listener : copyListeners()) {
            // A listener that throws is skipped silently, so the rest still receive the notice.
            try {
                listener.onNetworkAvailable();
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onNetworkUnavailable() {
        environment.setNetworkAvailable(false);
        for (INetworkStateWatcherCallback listener : copyListeners()) {
            try {
                listener.onNetworkUnavailable();
            } catch (Exception ex) {
            }
        }
    }

    /** A copy taken under the lock, so listeners may register or leave while it is walked. */
    private ArrayList<INetworkStateWatcherCallback> copyListeners() {
        synchronized (networkStateWatcherListeners) {
            return new ArrayList<>(networkStateWatcherListeners);
        }
    }

}
