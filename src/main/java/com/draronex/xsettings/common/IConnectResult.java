package com.draronex.xsettings.common;

//连接结果的回调
public interface IConnectResult {
    //结果
    void CallBack(boolean state);
}
