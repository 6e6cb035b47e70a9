/*
 * Carries one installer event: an action, its category and status, the package concerned, an error
 * code and text, and progress counts. It converts itself to and from JSON with fastjson. The
 * string constants name values for the action, actionCategory and actionStatus fields. The
 * embedded DiagnosticPackageInfo is serialized through its own getters, so its version name and
 * entry assembly appear in the JSON as culture-resolved values, and after parseJSON its dependency
 * summaries stay null.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * 安装服务事件参数
 */
public class DiagnosticPackageInstallerEventArguments
        implements Serializable {

    /**
     * Lowercase, unlike the uppercase INSTALL_* categories below, so it has to be matched exactly
     * as written.
     */
    public static final String ACTION_CATEGORY_UNINSTALL = "uninstall";

    public static final String ACTION_CATEGORY_INSTALL_NORMAL = "INSTALL_NORMAL";
    public static final String ACTION_CATEGORY_INSTALL_UDISK = "INSTALL_UDISK"; //安装U盘
    public static final String ACTION_CATEGORY_INSTALL_LOCAL = "INSTALL_LOCAL"; //安装本地包
    public static final String ACTION_CATEGORY_INSTALL_COMPATIBLE = "INSTALL_COMPATIBLE"; //安装兼容版

    //actionStatus
    public static final String ACTION_STATUS_COMPLETED = "COMPLETED";
    public static final String ACTION_STATUS_PROGRESS = "PROGRESS";
    public static final String ACTION_STATUS_PREPARING = "PREPARING";

    //Action
    public static final String ACTION_INSTALL = "Install";
    public static final String ACTION_UNINSTALL = "Uninstall";
    public static final String ACTION_UNINSTALL_BATCH = "UninstallBatch";

    private String action;
    private String actionCategory;
    private String uri;
    private String appId;
    private String appName; //程序名字
    private Integer total; //程序总数 安装进度时用

    private DiagnosticPackageInfo packageInfo;
    /**
     * errorCode, together with total, successNum and failedNum, is boxed and stays null when not
     * supplied, so readers must check it before unboxing.
     */
    private Integer errorCode;
    private String errorText;
    private String actionStatus; //程序安装时处理状态
    private Integer successNum;
    private Integer failedNum;

    private String userState;

    /**
     * Primitive, so it defaults to false, and it is not a constructor parameter; it can only be
     * set through setPartialUpdate or parsed JSON.
     */
    private boolean partialUpdate; //是否部分升级成功

    public boolean isPartialUpdate() {
        return partialUpdate;
    }

    public void setPartialUpdate(boolean partialUpdate) {
        this.partialUpdate = partialUpdate;
    }


    /**
     * Lets fastjson's parseObject create an empty instance before filling its fields through the
     * setters.
     */
    public DiagnosticPackageInstallerEventArguments() {
    }

    /**
     * Parameters follow their own order rather than field order: userState comes before total,
     * appName, actionStatus, successNum and failedNum, so positional arguments must match this
     * list.
     */
    public DiagnosticPackageInstallerEventArguments(
            String action,
            String actionCategory,
            String uri,
            String appId,
            DiagnosticPackageInfo packageInfo,
            Integer errorCode,
            String errorText,
            String userState,
            Integer total,
            String appName,
            String actionStatus,
            Integer successNum,
            Integer failedNum

    ) {
        this.action = action;
        this.actionCategory = actionCategory;
        this.uri = uri;
        this.appId = appId;
        this.packageInfo = packageInfo;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.userState = userState;
        this.total = total;
        this.appName = appName;
        this.actionStatus = actionStatus;
        this.successNum = successNum;
        this.failedNum = failedNum;
    }

    public String getAction() {
        return action;
    }

    public String getActionCategory() {
        return actionCategory;
    }

    public String getUri() {
        return uri;
    }

    public String getAppId() {
        return appId;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPackageInfo(DiagnosticPackageInfo packageInfo) {
        this.packageInfo = packageInfo;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setActionCategory(String actionCategory) {
        this.actionCategory = actionCategory;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public void setActionStatus(String actionStatus) {
        this.actionStatus = actionStatus;
    }

    public Integer getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(Integer successNum) {
        this.successNum = successNum;
    }

    public Integer getFailedNum() {
        return failedNum;
    }

    public void setFailedNum(Integer failedNum) {
        this.failedNum = failedNum;
    }

    /**
     * Writes every property exposed by a getter, including the nested package info and its
     * resolved values.
     */
    public String toJSON() {
        return JSON.toJSONString(this);
    }

    public static DiagnosticPackageInstallerEventArguments
    parseJSON(String json) {
        // Action, category and status strings are taken as given, and none of them is checked
        // against the constants above.
        return JSON.parseObject(json, DiagnosticPackageInstallerEventArguments.class);
    }

}
