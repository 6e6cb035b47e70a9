/*
 * Callback interface that delivers one Date value to its implementer.
 */
package com.draronex.xsettings.common;

import java.util.Date;

public interface IDateCallback {
    /**
     * 返回日期
     * @param date
     */
    void callback(Date date);
}
