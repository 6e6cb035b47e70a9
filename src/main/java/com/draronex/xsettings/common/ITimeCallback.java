/*
 * Callback interface delivering a time as separate hour and minute integers.
 */
package com.draronex.xsettings.common;

public interface ITimeCallback {
    void callback(int hour, int minute);
}
