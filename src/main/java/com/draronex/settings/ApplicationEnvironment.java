/*
 * Carries the launcher's runtime state: the debug flag, app version, network and wired-port
 * status, the availability of several services, the logged-in user and the persisted settings.
 * ApplicationEnvironmentBuilder fills most fields, and the UI getters read through to the UI
 * package held by the settings.
 */
package com.draronex.settings;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 *应用环境
 */
public class ApplicationEnvironment {

    /**
     * 是否调试模式
     */
    private boolean debug;

    /**
     * 版本号
     */
    private String appVersion;

    /**
     * Numeric version code, which the builder fills alongside the version name.
     */
    private int appVersionCode;

    /**
     * Flipped by the builder's network watcher callbacks, so it reflects the last reported network
     * state.
     */
    private boolean networkAvailable;

    private int netportType = 0;   //有线网络类型

    /**
     * 是否可使用RPC服务
     */
    private boolean rpcServiceAvailable;

    /**
     * 是否可使用Download Service
     */
    private boolean downloadServiceAvailable;

    /**
     * 是否可使用Davm Service
     */
    private boolean davmServiceAvailable;

    /**
     * 是否可使用Dpack Service
     */
    private boolean dpackServiceAvailable;


    /**
     * Only package code can assign this, since setSettings is package-private; the builder sets it
     * to the ApplicationSettings instance.
     */
    private ApplicationSettings settings;

    private LoginServiceResult user;

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    //有线网络类型
    public int getNetportType() {
        return netportType;
    }

    public void setNetportType(int netportType) {
        this.netportType = netportType;
    }

    public LoginServiceResult getUser() {
        return user;
    }

    public void setUser(LoginServiceResult user) {
        this.user = user;
    }

    /**
     * Being logged on means only that a user object is present; none of its fields are checked, so
     * setting the user to null logs out.
     */
    public boolean isLogon() {
        return getUser() != null;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
    }

    public boolean isRpcServiceAvailable() {
        return rpcServiceAvailable;
    }

    public void setRpcServiceAvailable(boolean rpcServiceAvailable) {
        this.rpcServiceAvailable = rpcServiceAvailable;
    }

    public boolean isDownloadServiceAvailable() {
        return downloadServiceAvailable;
    }

    public void setDownloadServiceAvailable(boolean downloadServiceAvailable) {
        this.downloadServiceAvailable = downloadServiceAvailable;
    }

    public boolean isDavmServiceAvailable() {
        return davmServiceAvailable;
    }

    public void setDavmServiceAvailable(boolean davmServiceAvailable) {
        this.davmServiceAvailable = davmServiceAvailable;
    }

    public boolean isDpackServiceAvailable() {
        return dpackServiceAvailable;
    }

    public void setDpackServiceAvailable(boolean dpackServiceAvailable) {
        this.dpackServiceAvailable = dpackServiceAvailable;
    }

    /**
     * Returns null when either the settings or their UI package is missing, rather than throwing.
     */
    public String getUiPath() {
        return settings != null && settings.getUIPackage() != null ? settings.getUIPackage().getPath() : null;
    }

    /**
     * 0 stands for no known UI package, whether the settings or the package itself is absent.
     */
    public int getUiVersionCode() {
        return settings != null && settings.getUIPackage() != null ? settings.getUIPackage().getVersionCode() : 0;
    }

    public String getUiVersionName() {
        return settings != null && settings.getUIPackage() != null ? settings.getUIPackage().getVersionName() : null;
    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    void setSettings(ApplicationSettings settings) {
        this.settings = settings;
    }
}
