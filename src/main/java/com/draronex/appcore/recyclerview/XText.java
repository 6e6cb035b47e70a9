/*
 * Pairs a timestamp with an integer showTime, both filled in by the static factory.
 */
package com.draronex.appcore.recyclerview;

public class XText {

    public long time;
    public int showTime;

    public static XText creatXText(long time, int showTime) {
        XText xText = new XText();
        xText.showTime = showTime;
        xText.time = time;
        return xText;
    }
}
