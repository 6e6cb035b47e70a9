/*
 * One log entry: raw bytes or text, plus its tag and time.
 */
package com.draronex.diagnostic.fwcom.log;

public class LogModel {
    public byte[] log;
    public String strLog;
    public String TAG;
    public String time;
}
