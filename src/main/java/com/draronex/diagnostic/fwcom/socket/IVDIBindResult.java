/*
 * Reports true when the serial binds and false on a frame error.
 */
package com.draronex.diagnostic.fwcom.socket;

/**
 * vdi绑定结果返回接口
 */
public interface IVDIBindResult
{
    void onBindResult(boolean result);
}
