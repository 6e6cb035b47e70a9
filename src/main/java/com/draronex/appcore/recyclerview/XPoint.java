/*
 * One curve sample, pairing a timestamp with a float value; the static factory fills both fields
 * and toString prints them.
 */
package com.draronex.appcore.recyclerview;

/**
 * 曲线上的点
 *
 */
public class XPoint {

    public long time;
    public float data;

    public static XPoint creatXPoint(long time, float data) {
        XPoint xPoint = new XPoint();
        xPoint.data = data;
        xPoint.time = time;
        return xPoint;
    }

    @Override
    public String toString() {
        return "XPoint{" +
                "time=" + time +
                ", data=" + data +
                '}';
    }
}
