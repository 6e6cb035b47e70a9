/*
 * Draws a live multi-line chart. Each data line gets its own left value axis, and a shared time
 * axis runs along the bottom. onDraw must call drawScale before drawGradLine, because drawScale
 * sets the laststart/laststop fields that drawGradLine uses as the plot origin. startRefreshUI
 * builds the time labels in Ytext and starts the Runnable loop on the Handler. Each pass of run
 * retires expired labels, lets every line prune its points, invalidates the view and re-posts
 * itself. stopRefreshUI removes the loop and rebuilds the labels through clear.
 */
package com.draronex.appcore.recyclerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.draronex.diagnostic.fwcom.BigDecimalUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

public class CombineLineView extends View implements Runnable {
    public static final int Default_ZoomX = 10;
    private static final int MSG_TIME = 10000;
    /**
     * Eight preset line colors, one for each slot of lastLineY.
     */
    public static final int[] Colors = {Color.parseColor("#FF0000"),
            Color.parseColor("#D84591"),
            Color.parseColor("#FFA527"),
            Color.parseColor("#CDCD00"),
            Color.parseColor("#00C832"),
            Color.parseColor("#128AC6"),
            Color.parseColor("#9D00FF"),
            Color.parseColor("#FF24F0")};

    /**
     * Horizontal gap between axis groups; the first axis is also drawn at this x.
     */
    private float OffsetX = 75f;
    /**
     * Top margin: the value axes run from OffsetY down to mHeight + OffsetY.
     */
    private float OffsetY = 15;
    /**
     * Horizontal gap between the two axes of one pair (line indexes 2k and 2k+1).
     */
    private float sideByLineOffsetY = 8;
    private float textSize = 12f;

    private int mStartWidth;
    /**
     * Plot height, set in onLayout to four fifths of the view height.
     */
    private int mHeight;
    private int mWidth;
    private float maxValue = 100f;
    private float minValue = 0f;
    private ShowModel showModel = ShowModel.LEFT;
    /**
     * Number of time intervals along the bottom axis; Ytext must hold at least this many labels
     * before drawing.
     */
    private int xcount = 10;
    private ArrayList<XLine> mListXLine = new ArrayList<>();
    /**
     * Time labels for the bottom axis, oldest first; each has a wall-clock time and a showTime
     * step index.
     */
    private ArrayList<XText> Ytext = new ArrayList<>();

    /**
     * Indexed by line position, so the view can show at most eight lines; zero means no earlier y
     * is stored.
     */
    private float[] lastLineY = new float[8];//XY坐标原点最后画点Y的位置
    private int distBottom = 0;//底部距离

    Paint mPaint;

    private float scaleLine = 5f;

    private int viewWidth;
    private int viewHeight;

    private int zoomX = 10;
    private int zoomY = 1;
    private int retainSecond = 10;//保留的曲线时长，大于该值就被剔除

    private Handler handler = null;
    private boolean pauseRefresh = false;

    private long startTime = 0;//X轴的开始时间

    Path lp = new Path();
    Rect bigBound, smallBound;

    private long lastRefreshTime = 0;

    public CombineLineView(Context context) {
        this(context, null);
    }

    public CombineLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CombineLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The no-argument Handler binds to the constructing thread's looper, so run and invalidate
        // execute there.
        initPaint();
    }

    public void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        bigBound = new Rect();
        smallBound = new Rect();
        handler = new Handler();
        isPauseRefresh = false;
    }

    @Override
    public void run() {
        // While paused, the loop keeps polling every 50 ms but changes nothing and does not
        // redraw.
        if (pauseRefresh) {
            handler.postDelayed(this, 50);
            return;
        }
        // Ytext must be non-empty here. With retainSecond 10 and ZoomXNumber 1, the oldest label
        // is retired once it is more than 9000 ms old.
        if (System.currentTimeMillis() - Ytext.get(0).time > (retainSecond - 1) * ZoomXNumber * 1000) {
            Ytext.remove(0);
            long time = System.currentTimeMillis();
            int index = 1;
            // The new label continues one step after the last remaining one; if none remain, it
            // starts at the current time with index 1.
            if (Ytext.size() > 0) {
                index = Ytext.get(Ytext.size() - 1).showTime + 1;
                time = Ytext.get(Ytext.size() - 1).time + ZoomXNumber * 1000;
            }

            XText text = XText.creatXText(time, index);
            Ytext.add(text);
        }

        // Passes retainSecond * ZoomXNumber (10 with the defaults) to each line.
        for (int i = 0; i < mListXLine.size(); i++) {
            mListXLine.get(i).checkXPoint(retainSecond * ZoomXNumber);
        }
        // Redraws, then re-posts itself 10 ms later, so the loop runs until its callbacks are
        // removed.
        invalidate();
        //每10ms刷新一次
        handler.postDelayed(this, 10);
    }

    public void clearLine() {
        // Clears the started flag so the next startRefreshUI call rebuilds the labels and restarts
        // the loop.
        isPauseRefresh = false;
        mListXLine.clear();
    }

    //清空曲线和Y时间记录
    public void clear() {
        // Sets both zooms to 1 without touching ZoomXNumber, which still sets the label spacing
        // below.
        zoomY = 1;
        zoomX = 1;
        mListXLine.clear();
        Ytext.clear();
        isPauseRefresh = false;
        int index = 0;
        long time = System.currentTimeMillis();
        this.startTime = time;
        // Builds xcount labels with showTime 0..xcount-1, spaced ZoomXNumber seconds apart
        // starting now.
        while (index < xcount) {
            XText text = XText.creatXText(time, index);
            Ytext.add(text);
            time = time + ((getZoomXNumber()) * 1000);
            index++;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // Uses the spec sizes whatever the measure mode, so wrap_content gets the full size
        // offered.
        viewWidth = sizeWidth;
        viewHeight = sizeHeight;
        setMeasuredDimension(sizeWidth, sizeHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = getWidth();
        // For a height of 500: distBottom 100 is kept for the time labels and mHeight is 400.
        distBottom = getHeight() / 5;
        mHeight = getHeight() - getHeight() / 5;
        mStartWidth = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Must run first: it sets the axis coordinates that drawGradLine reads.
        drawScale(canvas);
        drawGradLine(canvas);
    }

    /**
     * True once startRefreshUI has started the loop; it blocks repeated starts. It is separate
     * from pauseRefresh, which run checks.
     */
    boolean isPauseRefresh = false;//是否暂停刷新
    private float tempMaxValue = 0;//临时存放最大值
    private float tempMinValue = 0;//临时存放最小值

    private void drawScale(Canvas canvas) {
        float startX = OffsetX, startY = OffsetY;
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < mListXLine.size(); i++) {
            XLine xLine = mListXLine.get(i);
            mPaint.setColor(xLine.lineColor);
            // Axis x positions: index 0 at 75, 1 at 83, 2 at 158, 3 at 166, so lines pair up 8 px
            // apart with groups 75 px apart.
            startX = i % 2 == 0 ? (i == 0 ? 0 : OffsetX) + startX : sideByLineOffsetY + startX;//每组之间相距OffsetX，同组两条线相距sideByLineOffsetY
            canvas.drawLine(startX, startY, startX, mHeight + startY, mPaint);
            // These are overwritten for each line, so after the loop they describe the last axis,
            // which becomes the curve origin.
            laststartX = startX;//刻度峰顶初始值
            laststartY = startY;//刻度峰顶初始值
            laststopX = startX;//刻度峰底初始值
            laststopY = mHeight + startY;//刻度峰底初始值

            float temp_max_value = xLine.getMaxValue();
            float temp_min_value = xLine.getMinValue();
            float AverageValue = getAverageLine(temp_max_value, temp_min_value);//每小格的平均值
            //TODO 尽量保证左右显示的值相等
            float maxValue = LineUtils.getMaxValue(temp_max_value) - (LineUtils.getMaxValue(temp_max_value) < 0 ? -1 : 1) * AverageValue * (zoomY - 1);
            float minValue = LineUtils.getMinValue(temp_min_value);
            tempMaxValue = maxValue;
            tempMinValue = minValue;
            int xScaleCount = 5;
            // A positive minimum is treated as 0, so the scale always reaches down to zero or
            // below.
            float averageYValue = (maxValue - (minValue > 0 ? 0 : minValue));//Y轴总范围
            float averageYValueRetentionTwo = Math.round(averageYValue * 100) / 100f;//保留两位小数以后的数
            // One fifth of the range, rounded to hundredths: a range of 36 gives a step of 7.2.
            float averageY = Math.round(averageYValueRetentionTwo * 100 / 5) / 100f;
            float averageYData = mHeight * 1.0f / (xScaleCount * 1.0f);//每个刻度之间的高度
            mStartWidth = 0;
            int size = 2;//如果大于等于一万保留小数为0
            // Labels show two decimals unless the top value is 10000 or more, in which case they
            // show none.
            if (BigDecimalUtils.creatBigDecimal(maxValue).intValue() >= 10000) size = 0;
            BigDecimal temp_maxValue_private = BigDecimalUtils.creatBigDecimal(averageY);


            // Ticks and labels are drawn only in LEFT mode; RIGHT draws just the bare axis line.
            if (showModel == ShowModel.LEFT) {
                for (int j = 0; j <= xScaleCount; j++) {
                    mPaint.setColor(xLine.lineColor);
                    canvas.drawLine(startX + mStartWidth, startY + j * averageYData, startX - scaleLine, startY + j * averageYData, mPaint);
                    mPaint.setColor(xLine.lineColor);
                    mPaint.setStrokeWidth(0.5f);
                    BigDecimal temp_maxValue = BigDecimalUtils.creatBigDecimal(maxValue);
                    String showValue = temp_maxValue.setScale(size, RoundingMode.HALF_UP).toString();
                    float TextBoundWidth = mPaint.measureText(showValue);
                    // Each tick label steps down by averageY: 36.00, 28.80, 21.60, 14.40, 7.20,
                    // 0.00 for six ticks from top to bottom.
                    maxValue = temp_maxValue.subtract(temp_maxValue_private).floatValue();
                    // A single line puts its labels beside the ticks. With pairs, the first axis's
                    // labels sit half a text size below the tick and the second's 1.5 sizes below
                    // and further left; the bottom tick (j == 5) is shifted up instead, so paired
                    // labels don't overlap.
                    if (mListXLine.size() == 1) {
                        canvas.drawText(showValue, startX - scaleLine - TextBoundWidth, startY + j * averageYData + textSize / 3, mPaint);
                    } else {
                        if (i % 2 == 0) {
                            canvas.drawText(showValue, startX - scaleLine - TextBoundWidth, startY + j * averageYData + (j == 5 ? -textSize : textSize) / 2, mPaint);
                        } else {
                            canvas.drawText(showValue, startX - scaleLine - TextBoundWidth - sideByLineOffsetY, startY + j * averageYData + (j == 5 ? textSize / 2 : textSize * 3 / 2), mPaint);
                        }
                    }
                }
            }
        }
    }

    private void drawGradLine(Canvas canvas) {//绘制X轴的时间轴
        mPaint.setColor(Color.parseColor("#8E8E8E"));
        // The baseline runs from the last axis to the right edge, at the bottom of the plot area.
        canvas.drawLine(laststopX, viewHeight + OffsetY - distBottom, viewWidth, viewHeight + OffsetY - distBottom, mPaint);//下面的横线
        // Without labels or lines, only the baseline is drawn.
        if (Ytext.size() == 0 || mListXLine.size() == 0) return;
        mPaint.setColor(Color.parseColor("#8E8E8E"));
        float startX = laststopX, startY = laststopY, startY_string;
        // Splits the width right of the last axis into xcount equal cells.
        float X_scale = (viewWidth * 1.0f - laststopX) / xcount * 1.0f;
        mPaint.setColor(Color.parseColor("#A9A9A9"));
        mPaint.setStrokeWidth(0.5f);
        for (int j = 0; j < xcount; j++) {
            startX = startX + X_scale;
            startY_string = startY;
            // Label j is right-aligned at laststopX + j * X_scale and shows showTime * ZoomXNumber
            // seconds: showTime 3 at ZoomXNumber 2 reads 00:06.
            String text = getDrawText(Ytext.get(j).showTime * ZoomXNumber);
            canvas.drawText(text, startX - X_scale - mPaint.measureText(text) / 1, OffsetY + startY_string, mPaint);
        }

        {//最后一条
            // An extra label at the right edge shows the step after the newest label, so there are
            // xcount + 1 labels.
            float startX_last = startX + X_scale;
            float startY_string_last = startY;

            String text = getDrawText((Ytext.get(Ytext.size() - 1).showTime + 1) * ZoomXNumber);
            canvas.drawText(text, startX_last - X_scale - mPaint.measureText(text) / 1, OffsetY + startY_string_last, mPaint);
        }
        // Maps the whole retention window onto the width. Width 1000, laststartX 83, retainSecond
        // 10 and ZoomXNumber 1 give 917 / 10000 = 0.0917 px per ms.
        float pixelsPerMillisecond = (mWidth * 1.0f - laststartX) / (retainSecond * 1000 * ZoomXNumber * 1.0f);
        float tx = laststartX;
        for (int i = 0; i < mListXLine.size(); i++) {
            XLine line = mListXLine.get(i);
            if (line.getmLines() == null || line.getmLines().size() == 0) continue;
            mPaint.setColor(line.lineColor);

            float temp_max_value = line.getMaxValue();
            float temp_min_value = line.getMinValue();
            float AverageValue = getAverageLine(temp_max_value, temp_min_value);//每小格的平均值
            //TODO 尽量保证左右显示的值相等
            float maxValue = LineUtils.getMaxValue(temp_max_value) - (LineUtils.getMaxValue(temp_max_value) < 0 ? -1 : 1) * AverageValue * (zoomY - 1);
            float minValue = LineUtils.getMinValue(temp_min_value);
            // Recomputes the same top and bottom as drawScale, so the curve lines up with its own
            // axis.
            float averageYValue = (maxValue - (minValue > 0 ? 0 : minValue)) / 5;
            float averageYData = mHeight * 1.0f / (5 * 1.0f);//每个刻度之间的高度
            // Pixels per value unit: mHeight 400 over a range of 36 is about 11.11.
            float averageY = averageYData / averageYValue;
            tx = laststartX;
            int zoomX = this.zoomX;
            mPaint.setColor(line.lineColor);
            mPaint.setStrokeWidth(1.5f);
            float tempStartX = laststopX;
            float tempStartY = laststopY;
            // The path starts at the axis bottom x, at the y stored from the previous frame if
            // there is one.
            if (lastLineY[i] != 0) {
                tempStartY = lastLineY[i];
            }
            if (line.getmLines() == null || line.getmLines().size() == 0) {
                continue;
            }
            // Overwrites the startTime field so that the first point has zero x offset; each later
            // point advances by its elapsed time times pixelsPerMillisecond.
            startTime = line.getmLines().get(0).time;

            //画参考线
            if (line.isReferenceLine()){
                Paint mMPaint = new Paint();
                mMPaint.setColor(Color.RED);
                mMPaint.setStyle(Paint.Style.STROKE);
                mMPaint.setStrokeWidth(2);
                mMPaint.setPathEffect(new DashPathEffect(new float[]{5, 3}, 0));
                Path refPath = new Path();
                float referenceLineMaxValue = line.getReferenceLineMaxValue();
                float referenceLineMaxTempValue = minValue > 0 ? 0 : Math.abs(minValue);
                // A value v is drawn at laststopY - (v - effective minimum) * averageY, the same
                // mapping as the curve points.
                float lastReferenceLineMaxValue = -(referenceLineMaxValue + referenceLineMaxTempValue) * averageY + laststopY;
                // Compared with the scale maximum and minimum computed for this line.
                if (referenceLineMaxValue <= maxValue){
                    refPath.moveTo(OffsetX, lastReferenceLineMaxValue);
                    refPath.lineTo(viewWidth, lastReferenceLineMaxValue);
                    canvas.drawPath(refPath,mMPaint);
                    refPath.reset();
                }



                float referenceLineMinValue = line.getReferenceLineMinValue();
                if (referenceLineMinValue >= minValue){//最低参考线不小于最小值
                    float referenceLineMinTempValue = minValue > 0 ? 0 : Math.abs(minValue);
                    float lastReferenceLineMinValue = -(referenceLineMinValue + referenceLineMinTempValue) * averageY + laststopY;
                    refPath.moveTo(OffsetX, lastReferenceLineMinValue);
                    refPath.lineTo(viewWidth, lastReferenceLineMinValue);
                    canvas.drawPath(refPath,mMPaint);
                }
            }

            lp.reset();
            lp.moveTo(tempStartX, tempStartY);
            for (int j = 0; j < line.getmLines().size(); j++) {//画曲线
                float value = line.getmLines().get(j).data;
                long time = line.getmLines().get(j).time;
                // Example: value 18, minimum 0, averageY 11.11 and laststopY 415 give y = 415 -
                // 200 = 215.
                float currentMinAbsValue = value - (minValue > 0 ? 0 : minValue);
                float ValTime = (pixelsPerMillisecond) * (time - startTime);
                tempStartY = laststopY - currentMinAbsValue * averageY;
                // x accumulates the gap from the previous point's time; the first point gets a
                // zero gap because startTime was set to its time.
                tx = tx + ValTime;
                startTime = time;
                // Values above the top of the scale are pinned to the axis top.
                if (tempStartY < laststartY) {
                    tempStartY = laststartY;
                }

                lp.lineTo(tx, tempStartY);

                // Keeps the first point's y, from which the next frame's path begins.
                if (j == 0) {
                    lastLineY[i] = tempStartY;//最后的Y坐标
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(lp, mPaint);
        }
    }

    /**
     * Formats seconds as mm:ss, with hh: added once an hour is reached, each part padded to two
     * digits: 3725 gives 01:02:05.
     */
    private String getDrawText(int second) {
        int minute = second / 60, hour = minute / 60;
        minute = minute % 60;
        second = second % 60;
        String hourString = "";
        if (hour > 0) {
            hourString = hour > 9 ? hour + "" : "0" + hour;
            hourString += ":";
        }
        String min_String = minute > 9 ? minute + "" : "0" + minute;
        String sec_String = second > 9 ? second + "" : "0" + second;
        return hourString + min_String + ":" + sec_String;
    }

    /**
     * 开始从0开始刷新UI
     */
    public void startRefreshUI() {
        // Returns if the loop is already running; a stop, clear or clearLine call is needed before
        // the labels are rebuilt.
        if (isPauseRefresh) return;
        isPauseRefresh = true;
        Ytext.clear();
        long time = System.currentTimeMillis();
        this.startTime = time;
        int index = 0;
        while (index < xcount) {
            XText text = XText.creatXText(time, index);
            Ytext.add(text);
            time = time + (getZoomXNumber() * 1000);
            index++;
        }
        // Removes any pending pass before posting, so only one loop runs.
        handler.removeCallbacks(this);
        handler.postDelayed(this, 100);
    }

    /**
     * 刷新UI
     */
    public void refreshUI(boolean isPauseRefresh) {
        // A view that is not visible is stopped and reset instead of paused.
        if (getVisibility() != View.VISIBLE) {
            stopRefreshUI();
            return;
        }
        this.pauseRefresh = isPauseRefresh;
    }

    /**
     * 停止刷新UI
     */
    public void stopRefreshUI() {
        // Removes every pending callback on this handler, then rebuilds the labels from the
        // current time.
        handler.removeCallbacksAndMessages(null);
        isPauseRefresh = false;
        clear();
    }

    public ArrayList<XLine> getListXLine() {
        return mListXLine;
    }

    /**
     * Linear search that returns the first line whose id matches, or null.
     */
    public XLine getXLineForID(int id) {
        if (mListXLine == null || mListXLine.size() == 0) return null;
        for (int i = 0; i < mListXLine.size(); i++) {
            if (mListXLine.get(i).id == id) {
                return mListXLine.get(i);
            }
        }
        return null;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to that list appear on
     * the next draw.
     */
    public void setmListXLine(ArrayList<XLine> mListXLine) {
        this.mListXLine = mListXLine;
        invalidate();
    }

    public boolean contains(XLine line) {
        return mListXLine.contains(line);
    }

    /**
     * Appends one line; lastLineY allows up to eight.
     */
    public void setmListXLine(XLine line) {
        mListXLine.add(line);
        invalidate();
    }

    enum ShowModel {
        LEFT, RIGHT
    }

    public int getXcount() {
        return xcount;
    }

    /**
     * Ytext is not rebuilt here, so call this before startRefreshUI or clear.
     */
    public void setMaxScaleX(int xcount) {
        this.xcount = xcount;
    }

    public int getMaxScale() {
        return xcount;
    }

    public ShowModel getShowModel() {
        return showModel;
    }

    public void setShowModel(ShowModel showModel) {
        this.showModel = showModel;
    }


    /**
     * Rounds up past the next multiple of the power of ten below the value's digit count: 42 gives
     * 50, and 40 also gives 50.
     */
    public void setMaxValue(float value) {
        int digitCount = String.valueOf(Math.abs((int) (value))).length();
        maxValue = ((int) (value / LineUtils.getInt(digitCount)) + 1) * LineUtils.getInt(digitCount);
    }

    float laststartX, laststartY;
    float laststopX, laststopY;

    public void setZoomY(int zoomY) {
        this.zoomY = zoomY;
    }

    public int getZoomY() {
        return zoomY;
    }

    int zoomYTemp = 1;

    /**
     * Cycles zoomY 2, 3, 1, 2, … starting from 1.
     */
    public void setZoomY() {
        if (++zoomYTemp > 3) {
            zoomYTemp = 1;
        }
        setZoomY(zoomYTemp);
    }

    public int getZoomX() {
        return zoomX;
    }

    public void setZoomX(int zoomX) {
        this.zoomX = zoomX;
    }

    int ZoomXNumber = 1;

    public int getZoomXNumber() {
        return ZoomXNumber;
    }

    int updataCount = 0;

    /**
     * Cycles ZoomXNumber 1, 2, 3 and back to 1 (zoomX 10, 12, 14, then 10 again). ZoomXNumber
     * scales the label step and the retention window.
     */
    public void setZoomX() {
        if (ZoomXNumber >= 3) {
            setZoomX(Default_ZoomX);
            ZoomXNumber = 1;
        } else {
            setZoomX(getZoomX() + 2);
            ZoomXNumber += 1;
        }
    }

    /**
     * Restores the zoom state only; the labels and lines are kept.
     */
    public void reset() {
        ZoomXNumber = 1;
        zoomYTemp = 1;
        setZoomY(1);
        setZoomX(Default_ZoomX);
    }

    /**
     * Positive values round down (42 gives 40); negative values round away from zero (-42 gives
     * -50).
     */
    public void setMinValue(float value) {
        int digitCount = String.valueOf(Math.abs((int) (value))).length();
        if (value >= 0) {
            minValue = (int) (value / LineUtils.getInt(digitCount)) * LineUtils.getInt(digitCount);
        } else {
            minValue = ((int) (value / LineUtils.getInt(digitCount)) - 1) * LineUtils.getInt(digitCount);
        }
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void updataY() {

    }

    /**
     * Size of one of the five scale intervals once max and min have been rounded to multiples of
     * five.
     */
    private float getAverageLine(float max, float min) {
        return LineUtils.getAverageReal(LineUtils.getMaxValue(max), LineUtils.getMinValue(min));
    }

    private int calculateNumberLine(float max, float min) {
        return LineUtils.calculateNumberReal(LineUtils.getMaxValue(max), LineUtils.getMinValue(min));
    }

    public int getDefaultZoomX() {
        return Default_ZoomX;
    }
}
