/*
 * Result codes: ERROR_NONE means no error, plus two named error cases.
 */
package com.ralmezo.platform;

public enum ConnectState {
    /**
     * 无错误
     */
    ERROR_NONE,
    ERROR_NO_BIN,
    ERROR_NO_CONFIG;
}
