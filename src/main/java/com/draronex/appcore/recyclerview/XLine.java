/*
 * Keeps one chart curve as a time-ordered list of timestamped points, plus the axis bounds drawn
 * for it. addPoint appends samples and checkXPoint trims expired ones from the front. getMaxValue
 * and getMinValue scan the list to widen the stored bounds, which persist between calls until
 * iniValue or clear resets them. The reference-line settings and maxScale are only stored and
 * returned here.
 */
package com.draronex.appcore.recyclerview;

import android.graphics.Color;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * 曲线类
 *
 */
public class XLine {

    public int id;

    public int lineColor = Color.parseColor("#4FC3F7");

    public Long hexId;

    private boolean isCalculateMaxValue;
    /**
     * 是否是参考线
     */
    private boolean isReferenceLine;
    /**
     * 参考线最大值
     */
    private float referenceLineMaxValue;
    /**
     * 参考线最小值
     */
    private float referenceLineMinValue;

    private float maxValue;
    private float minValue;
    private int maxScale = 10;// 纵坐标估计将值分为10等分

    public boolean isReferenceLine() {
        return isReferenceLine;
    }

    public void setReferenceLine(boolean referenceLine) {
        isReferenceLine = referenceLine;
    }

    public float getReferenceLineMaxValue() {
        return referenceLineMaxValue;
    }

    public void setReferenceLineMaxValue(float referenceLineMaxValue) {
        this.referenceLineMaxValue = referenceLineMaxValue;
    }

    public float getReferenceLineMinValue() {
        return referenceLineMinValue;
    }

    public void setReferenceLineMinValue(float referenceLineMinValue) {
        this.referenceLineMinValue = referenceLineMinValue;
    }

    private ArrayList<XPoint> mLines = new ArrayList<>();

    /**
     * Returns the backing list itself, so a caller that adds or removes points changes this curve
     * directly.
     */
    public ArrayList<XPoint> getmLines() {
        return mLines;
    }

    public int getMaxScale() {
        return maxScale;
    }

    public void setMaxScale(int maxScale) {
        this.maxScale = maxScale;
    }

    /**
     * 添加点
     *
     * @param data y值
     */
    public void addPoint(float data) {
        // NaN and infinite samples are dropped so they never reach the max and min scans.
        if(Float.isInfinite(data) || Float.isNaN(data)){
            return;
        }
        // Each point is stamped with wall-clock milliseconds when it is added, which keeps the
        // list in ascending time order as checkXPoint expects.
        XPoint xPoint = XPoint.creatXPoint(System.currentTimeMillis(), data);
        mLines.add(xPoint);
    }


    /**
     * Removes points older than second seconds plus a 100 ms margin, scanning from the oldest and
     * stopping at the first point still in range. With second = 10, a point 10,200 ms old is
     * removed (10,200 > 10,100), while one 10,050 ms old ends the scan.
     */
    public void checkXPoint(long second) {
        Iterator<XPoint> is = mLines.iterator();
        XPoint tmp = null;
        long currentTime = System.currentTimeMillis();
        while (is.hasNext()) {
            tmp = is.next();
            long curTime = currentTime - tmp.time;
            if (curTime > second * 1000 + 100) {
                is.remove();
            } else {
                break;
            }
        }
    }

    public int getSize() {
        return mLines.size();
    }

    /**
     * 获取最大值
     */
    public float getMaxValue() {
        float min = 0;
        // Only the first call seeds maxValue from the first point. Later calls keep the stored
        // maximum, so it only grows until clear or iniValue lowers it.
        if (!isCalculateMaxValue && mLines.size() > 0) {
            maxValue = mLines.get(0).data;
        }
        if (mLines.size() > 0) {
            min = mLines.get(0).data;
        }
        for (XPoint point : mLines) {
            if (point.data > maxValue) {
                maxValue = point.data;
            }
            if (min > point.data) {
                min = point.data;
            }
        }
        // Small maxima are rounded up to a round axis top: 0.3 becomes 1, 3.2 becomes 5 and 7
        // becomes 10. Values above 10 or below 0 are kept as found.
        if (maxValue >= 0 && maxValue <= 1) {
            this.maxValue = 1;
        } else if (maxValue > 1 && maxValue <= 5) {
            this.maxValue = 5;
        } else if (maxValue > 5 && maxValue <= 10) {
            this.maxValue = 10;
        }
        isCalculateMaxValue = true;
        BigDecimal decimalMax = new BigDecimal(this.maxValue);
        BigDecimal decimalMin = new BigDecimal(min);
        BigDecimal decimal = new BigDecimal(0);
        // When the maximum is negative and equals the smallest point, for example when every point
        // is -2, the top is raised by 5, to 3.
        if (decimalMax.compareTo(decimal) < 0) {
            if (decimalMax.compareTo(decimal) < 0) {
                if (decimalMin.equals(decimalMax)) {
                    this.maxValue = this.maxValue + 5;
                }
            }
        }
        return maxValue;
    }


    public void iniValue(float maxValue, float minValue) {
        this.maxValue = maxValue;
        this.minValue = minValue;
    }

    /**
     * 获取最小值
     */
    public float getMinValue() {
        // Starts from the stored minValue rather than the first point, so the result only moves
        // down: from 0 with points 3 and 8 it returns 0.
        for (XPoint point : mLines) {
            if (point.data < minValue) {
                minValue = point.data;
            }
        }
        return minValue;
    }


    /**
     * 清空数据
     */
    public void clear() {
        maxValue = 0;
        minValue = 0;
        mLines.clear();
    }

}
