/*
 * Draws a time-series line chart of the XPoints in a CsvItemBean, with a value axis, elapsed-time
 * labels, a touch-selected marker and an info box. addListValue or updateItem copy the points into
 * mLines and invalidate; onDraw then runs drawScale, which gets a rounded value range from
 * LineUtils, draws axes, grid and labels, and calls drawLine, drawIndexLine and drawRectangle in
 * that order. drawLine rebuilds allPoints, the pixel position of each sample, which the two later
 * steps read, so it must run first. onTouchEvent only records the touch x and the showRectangle
 * and dispatch flags; snapping to a sample and the listener callback happen while drawing.
 */
package com.draronex.appcore.widgetview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.draronex.appcore.recyclerview.XPoint;
import com.draronex.appcore.recyclerview.csv.CsvItemBean;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 折线图
 */
public class ChartLineView extends View {
    private Context mContext;

    /**
     * Index 0 is the default line colour; index 1 is used when the running app's package name
     * equals the one checked in initPaint.
     */
    public  final static int[] Colors = {Color.parseColor("#0770EB"), Color.parseColor("#DEB518")};
    private Paint mPaint, mPaintRect, mPaintIndexText, mPaintBottomTome, mPaintTextIndex, mPaintUnit, mPaintTimeValue;
    /**
     * Left and right plot margin in pixels; the plot spans OffsetX to mWidth - OffsetX.
     */
    private float OffsetX = 55;
    /**
     * Top margin; the x axis lies at mHeight + OffsetY.
     */
    private float OffsetY = 15;
    /**
     * Length of the Y-axis tick marks, drawn to the left of the axis.
     */
    private float scaleLine = 5;
    private boolean showRectangle = false;
    private float rectangleX, rectangleY;
    /**
     * Number of equal time intervals on the X axis, giving scaleNumber + 1 labels.
     */
    private int scaleNumber = 10;
    private boolean realDataDrawed = false;
    private float minValue, maxValue;
    private int viewWidth, viewHeight;
    private ArrayList<XPoint> mLines = null; //当前的点集合
    private Rect textRegionX = new Rect();
    private Rect textRegionY = new Rect();   //记录显示Y值的区域
    /**
     * Keyed by sample index in mLines; cleared and refilled by every drawLine, so it only matches
     * the latest frame.
     */
    Map<Integer, PointF_EX> allPoints = new HashMap<>();
    /**
     * Set in onLayout; mHeight excludes the bottom label band and the top margin.
     */
    private int mWidth, mHeight;    //图表宽高
    private int mStartWidth;        //图表X轴起始值
    private int distBottom = 0;     //图表底部偏移量
    /**
     * Keeps its last value after the touch ends, and drawRectangle keeps drawing the box for it
     * while it is nonzero.
     */
    private int indexInteract;      //选中点的索引

    long touchET;
    float touchEY;

    /**
     * Pairs a sample's pixel position on the chart with the sample itself.
     */
    public static class PointF_EX { //返回点对象，X，Y，XPoint
        public PointF point;
        public XPoint Xpoint;
    }

    /**
     * Gates the listener callback; set true only while a down or move lands inside the plot.
     */
    private boolean dispatch = true;

    private CompareDataIndexListener listener;
    private CsvItemBean mCsvItemBean;

    /**
     * Called from drawIndexLine with the snapped pixel x, this view's id, the selected index, the
     * live mLines list and the current bean; the x, index and bean fit updateItem's parameters,
     * which lets another chart show the same selection.
     */
    public interface CompareDataIndexListener {
        /**
         * 比较数据所在的index回调
         *
         * @param offsetX
         * @param listId
         * @param index
         */
        public void compareIndex(float offsetX, int listId, int index, List<XPoint> lines, CsvItemBean bean);
    }

    /**
     * 设置监听
     *
     * @param listener
     */
    public void SetCompareDataIndexListener(CompareDataIndexListener listener) {
        this.listener = listener;
    }


    public ChartLineView(Context context) {
        this(context, null);
    }

    public ChartLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
        initPaint();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes are used whatever the mode, so the view takes all the size it is offered.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        int wMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int hMode = View.MeasureSpec.getMode(heightMeasureSpec);

        viewWidth = width;
        viewHeight = height;

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // rectangleX is overwritten before the bounds checks, so even a rejected touch moves it.
        rectangleX = event.getX();
        float y = event.getY();
        // Touches above or below the view, or outside the plot's horizontal range, hide the marker
        // and stop callbacks, but the event is still consumed.
        if (y < 0 || y > getHeight()) {
            showRectangle = false;
            dispatch = false;
            invalidate();
            return true;
        }
        if (rectangleX < OffsetX) {
            showRectangle = false;
            invalidate();
            dispatch = false;
            return true;
        } else if (rectangleX > mWidth - OffsetX) {
            showRectangle = false;
            dispatch = false;
            invalidate();
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showRectangle = true;
                dispatch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                showRectangle = true;
                dispatch = true;
                break;
            // Release stops drawIndexLine's marker and callback; drawRectangle still draws the box
            // for the last index.
            case MotionEvent.ACTION_UP:
                showRectangle = false;
                dispatch = false;
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example: a height of 400 gives distBottom 50 and mHeight 400 - 50 - 15 = 335.
        mWidth = getWidth();
        distBottom = getHeight() / 8;
        mHeight = (int) (getHeight() - distBottom - OffsetY);
        mStartWidth = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawScale(canvas);
    }

    public void initPaint() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);

        mPaintRect = new Paint();
        mPaintRect.setAntiAlias(true);

        mPaintIndexText = new Paint();
        mPaintIndexText.setAntiAlias(true);

        mPaintBottomTome = new Paint();
        mPaintBottomTome.setAntiAlias(true);

        mPaintTextIndex = new Paint();
        mPaintTextIndex.setAntiAlias(true);
        mPaintTextIndex.setStyle(Paint.Style.STROKE);
        mPaintTextIndex.setStrokeWidth(1.3f);

        mLines = new ArrayList<XPoint>();

        mPaintUnit = new Paint();
        mPaintUnit.setAntiAlias(true);
        mPaintUnit.setStyle(Paint.Style.STROKE);
        mPaintUnit.setColor(Color.parseColor("#D3D3D3"));
        mPaintUnit.setStrokeWidth(1);
        // Dash pattern of 6 pixels drawn and 3 skipped, used for the horizontal grid lines.
        PathEffect pathEffect = new DashPathEffect(new float[]{6, 3}, 0);
        mPaintUnit.setPathEffect(pathEffect);

        mPaintTimeValue = new Paint();
        mPaintTimeValue.setAntiAlias(true);
        mPaintTimeValue.setTextSize(10);
        mPaintTimeValue.setStyle(Paint.Style.STROKE);
        mPaintTimeValue.setStrokeWidth(1);

        // mPaint's colour set here is replaced in drawScale, so this choice shows in the data line
        // and the label text.
        if(TextUtils.equals(AppUtils.getCurrentAppPackageName(), "com.ralmezo.NITRO")){
            mPaintBottomTome.setColor(Colors[1]);
            mPaintTextIndex.setColor(Colors[1]);
            mPaint.setColor(Colors[1]);
            mPaintTimeValue.setColor(Colors[1]);
        }else {
            mPaintTextIndex.setColor(Colors[0]);
            mPaintBottomTome.setColor(Colors[0]);
            mPaint.setColor(Colors[0]);
            mPaintTimeValue.setColor(Colors[0]);
        }
    }

    private void drawScale(Canvas canvas) {
        // Nothing is drawn without samples, which also keeps the get(0) calls below from failing.
        if (mLines == null || mLines.size() == 0) return;
        maxValue = LineUtils.getMaxValue(getRealMaxValue());
        minValue = LineUtils.getMinValue(getRealMinValue());
        // The rounded range is split into four bands; e.g. max 100 and min 0 give average 25 and
        // labels 100, 75, 50, 25, 0 from top to bottom, and with mHeight 335 each band is 83.75
        // pixels tall.
        float average = (maxValue - minValue) / 4;                //刻度量度
        float partHeight = mHeight * 1f / 4 * 1f;
        mPaint.setColor(Color.parseColor("#666666"));
        //绘制Y轴
        canvas.drawLine(OffsetX, OffsetY, OffsetX, mHeight + OffsetY, mPaint);
        //绘制底部横线刻度
        canvas.drawLine(OffsetX, mHeight + OffsetY, mWidth - OffsetX, mHeight + OffsetY, mPaint);
        float currentHeight = OffsetY;
        float endx = OffsetX - scaleLine;
        float mValue = maxValue;
        Rect rect = new Rect();            //绘制顶部Y轴刻度值
        // The height of the top value's text is used to centre every label vertically on its tick.
        mPaintTimeValue.getTextBounds(String.valueOf(mValue), 0, String.valueOf(mValue).length(), rect);
        float textHeight = 1f * rect.height();
        for (int i = 0; i <= 4; i++) {
            canvas.drawLine(OffsetX, currentHeight, endx, currentHeight, mPaint);   //绘制Y轴刻度横线
            String realValue = FormatUtils.getDecimalFormat("##0.00").format(mValue); //刻度值保留两位小数
            mValue = mValue - average;
            mPaintTimeValue.getTextBounds(realValue, 0, realValue.length(), rect);
            canvas.drawText(realValue, endx - rect.width(), currentHeight + textHeight / 2, mPaintTimeValue);
            // The last tick sits on the x axis itself, so it gets no dashed line.
            if (i != 4) {
                //绘制横虚线
                Path path = new Path();
                path.moveTo(OffsetX, currentHeight);
                path.lineTo(mWidth - OffsetX, currentHeight);
                canvas.drawPath(path, mPaintUnit);
            }
            currentHeight += partHeight;
        }
        mPaint.setColor(Color.parseColor("#D3D3D3"));
        float avWidth = (mWidth - OffsetX * 2) / scaleNumber;       //计算X轴上的点在图表上的点
        long lineFirstTime = mLines.get(0).time;                    //第一个数据的时间
        // Integer millisecond division; e.g. a 12345 ms span over 10 intervals gives avTime 1234
        // and labels 0.0 s, 1.234 s, up to 12.34 s, so the last label can fall short of the real
        // span.
        long avTime = (mLines.get(mLines.size() - 1).time - mLines.get(0).time) / scaleNumber;  //每间隔点的时间
        float offsetX = OffsetX;
        Rect xtr = new Rect();
        for (int i = 0; i <= scaleNumber; i++) {
            String time = (i * avTime) / 1000.0f + " s";
            mPaintTimeValue.getTextBounds(time, 0, time.length(), xtr);
            canvas.drawText(time, offsetX - xtr.width() / 2, mHeight + OffsetY + xtr.height() * 2, mPaintTimeValue);     //绘制X轴刻度值的值
            offsetX += avWidth;
        }
        // Passes the plot width and the pixels per value unit; in the example above 83.75 / 25 =
        // 3.35.
        drawLine(canvas, mWidth - OffsetX * 2, partHeight / (average));
        drawIndexLine(canvas);
        drawRectangle(canvas);
    }

    private void drawLine(Canvas canvas, float maxWidth, float partHeight) {
        allPoints.clear();
        Path mPath = new Path();
        // Total time span in ms, which is spread across maxWidth pixels.
        long maxTime = mLines.get(mLines.size() - 1).time - mLines.get(0).time;        //时间间隔固定值
        long startTime = mLines.get(0).time;
        float startY = mLines.get(0).data;
        float currentX = OffsetX;                                                           //开始X
        float currentY;                                                                   //y 的实时变化
        float avTimeX = maxWidth / (maxTime);
        float realMiniValue = LineUtils.getMinValue(getRealMinValue());
        // Distance above the rounded minimum, scaled to pixels and flipped because canvas y grows
        // downward; e.g. value 50, minimum 0 and scale 3.35 give y = 335 - 167.5 + 15 = 182.5.
        float h = Math.abs(startY - realMiniValue) * partHeight;
        currentY = mHeight - h + OffsetY;                   //Y轴实时高度
        PointF_EX mpoint = new PointF_EX();
        mpoint.point = new PointF(currentX, currentY);
        mpoint.Xpoint = mLines.get(0);
        allPoints.put(0, mpoint);       //折线的起点
        mPath.moveTo(currentX, currentY);

        for (int i = 1; i < mLines.size(); i++) {
            long currentTime = mLines.get(i).time;
            float currentValue = mLines.get(i).data;
            // Adds only the gap since the previous sample, so x ends up as OffsetX plus the
            // elapsed time times avTimeX, and the last sample lands at mWidth - OffsetX.
            currentX += (currentTime - startTime) * avTimeX;
            float newValue = Math.abs(currentValue - realMiniValue) * partHeight;
            currentY = mHeight - newValue + OffsetY;
            PointF_EX mpointEx = new PointF_EX();
            mpointEx.point = new PointF(currentX, currentY);
            mpointEx.Xpoint = mLines.get(i);
            allPoints.put(i, mpointEx);
            mPath.lineTo(currentX, currentY);
            startTime = currentTime;
        }
        canvas.drawPath(mPath, mPaintTextIndex);
    }

    private void drawIndexLine(Canvas canvas) {
        // Also returns when the stored x is left of the plot, which onTouchEvent records before
        // rejecting such a touch.
        if (rectangleX < OffsetX) return;
        if (showRectangle) {
            float inX = rectangleX - OffsetX;
            // Selects the sample whose drawn point is nearest the touch in X.
            // rectangleX and rectangleY are then snapped to that sample's point for drawRectangle.
            indexInteract = findNearestIndex(inX + OffsetX);
            if (allPoints.containsKey(indexInteract)) {
                PointF_EX pointEx = allPoints.get(indexInteract);
                mPaint.setColor(Color.RED);
                rectangleX = pointEx.point.x;
                rectangleY = pointEx.point.y;
                PointF point = pointEx.point;
                canvas.drawCircle(pointEx.point.x, pointEx.point.y, 8, mPaint);
                mPaint.setStrokeWidth(2);
                canvas.drawLine(point.x, point.y, point.x, mHeight + OffsetY, mPaint);
                // Fires only while dispatch is true, so a release or an out-of-range touch reports
                // no selection.
                if (listener != null && dispatch) {
                    listener.compareIndex(rectangleX, getId(), indexInteract, mLines, mCsvItemBean);
                }
            }
        }
    }

    /**
     * Linear scan over the points of the last drawLine; on equal distance the first entry met in
     * map order wins, and an empty map yields 0.
     */
    private int findNearestIndex(float x) {
        int nearest = 0;
        float best = Float.MAX_VALUE;
        for (Map.Entry<Integer, PointF_EX> entry : allPoints.entrySet()) {
            float d = Math.abs(entry.getValue().point.x - x);
            if (d < best) {
                best = d;
                nearest = entry.getKey();
            }
        }
        return nearest;
    }

    private void drawRectangle(Canvas canvas) {
        // Index 0, the first sample and the starting value of indexInteract, never gets an info
        // box.
        if (indexInteract == 0) return;
        mPaintRect.setColor(Color.parseColor("#E5E1EBFA"));
        int redBoxHeight = mHeight / 3;
        mPaintIndexText.setColor(Color.parseColor("#333333"));
        mPaintIndexText.setTextSize(14);
        mPaintIndexText.setAntiAlias(true);

        PointF_EX pointApper = allPoints.get(0);
        PointF_EX pointClick = allPoints.get(indexInteract);
        if(pointClick == null || pointClick.Xpoint == null) return;
        // The X line shows time since the first sample in seconds with two decimals; the Y line
        // shows the raw value plus the bean's unit when it has one.
        float timeLenght = (pointClick.Xpoint.time - pointApper.Xpoint.time) / 1000.0f;
        String content = "X : " + FormatUtils.getDecimalFormat("##0.00").format(timeLenght) + " (s)";
        String contentY = "Y : " + pointClick.Xpoint.data + (TextUtils.isEmpty(mCsvItemBean.unit) ? "" : " ｜ " + mCsvItemBean.unit);
        mPaintIndexText.getTextBounds(content, 0, content.length(), textRegionX);
        mPaintIndexText.getTextBounds(contentY, 0, contentY.length(), textRegionY); //获取字符串的显示区域大小
        // 22 pixels of padding on each side of the wider text line.
        int rectangleWidth = Math.max(textRegionX.width(), textRegionY.width()) + 44;
        // The box goes left of the point when it would pass the plot's right edge, is pinned at
        // OffsetX when the point is left of the plot, and otherwise sits to the right.
        if (rectangleX + rectangleWidth > (mWidth - OffsetX)) {   //屏幕右方
            float leftP = rectangleX - rectangleWidth;
            float topP = rectangleY;
            float rightP = rectangleX;
            float bottomP = rectangleY + redBoxHeight;
            // Vertical clamps: a negative top moves to 0, and a bottom past the view moves up to
            // OffsetY above the view's bottom, keeping the box height.
            if (topP < 0) {
                topP = 0;
                bottomP = topP + redBoxHeight;
            }
            if (bottomP > getHeight()) {
                bottomP = getHeight() - OffsetY;
                topP = bottomP - redBoxHeight;
            }
            canvas.drawRect(leftP, topP, rightP, bottomP, mPaintRect);
            // Text baselines sit 14 and 28 pixels below the top plus a sixth of the box height;
            // e.g. redBoxHeight 111 (335 / 3) puts them at top + 32 and top + 46.
            canvas.drawText(content, leftP + 22, topP + 14 + redBoxHeight / 6, mPaintIndexText);
            canvas.drawText(contentY, leftP + 22, topP + 28 + redBoxHeight / 6, mPaintIndexText);
        } else if (rectangleX < OffsetX) {   //超出左边界
            float leftP = OffsetX;
            float topP = rectangleY;
            float rightP = rectangleWidth + OffsetX;
            float bottomP = rectangleY + redBoxHeight;
            if (topP < 0) {
                topP = 0;
                bottomP = topP + redBoxHeight;
            }
            if (bottomP > getHeight()) {
                bottomP = getHeight() - OffsetY;
                topP = bottomP - redBoxHeight;
            }
            canvas.drawRect(leftP, topP, rightP, bottomP, mPaintRect);
            canvas.drawText(content, leftP + 22, topP + 14 + redBoxHeight / 6, mPaintIndexText);
            canvas.drawText(contentY, leftP + 22, topP + 28 + redBoxHeight / 6, mPaintIndexText);
        } else {
            float leftP = rectangleX;
            float topP = rectangleY;
            float rightP = rectangleX + rectangleWidth;
            float bottomP = rectangleY + redBoxHeight;
            float left, top, right, bottom;
            if (topP < 0) {
                topP = 0;
                bottomP = topP + redBoxHeight;
            }
            if (bottomP > getHeight()) {
                bottomP = getHeight() - OffsetY;
                topP = bottomP - redBoxHeight;
            }
            left = leftP;
            top = topP;
            right = rightP;
            bottom = bottomP;
            canvas.drawRect(left, top, right, bottom, mPaintRect);
            canvas.drawText(content, left + 22, top + 14 + redBoxHeight / 6, mPaintIndexText);
            canvas.drawText(contentY, left + 22, top + 28 + redBoxHeight / 6, mPaintIndexText);
        }
        // Draws a smaller marker on the selected sample and snaps rectangleX and rectangleY to it,
        // so the box above used the values from before this snap, such as an x passed to
        // updateItem.
        if (allPoints.containsKey(indexInteract)) {
            PointF_EX pointEx = allPoints.get(indexInteract);
            mPaint.setColor(Color.RED);
            rectangleX = pointEx.point.x;
            rectangleY = pointEx.point.y;
            PointF point = pointEx.point;
            canvas.drawCircle(pointEx.point.x, pointEx.point.y, 6, mPaint);
            mPaint.setStrokeWidth(2);
            canvas.drawLine(point.x, point.y, point.x, mHeight + OffsetY, mPaint);
        }
    }

    /**
     * 计算刻度平均线
     *
     * @return
     */
    private int getAverageLine(float maxValue, float minValue) {
        return LineUtils.getAverageReal(LineUtils.getMaxValue(maxValue), LineUtils.getMinValue(minValue));
    }

    /**
     * 计算线数值
     *
     * @param maxValue
     * @return
     */
    private int calculateNumberLine(float maxValue, float minValue) {
        return LineUtils.calculateNumberReal(LineUtils.getMaxValue(maxValue), LineUtils.getMinValue(minValue));
    }

    /**
     * 获取真实最大的Y值
     */
    private float getRealMaxValue() {
        // The first sample seeds the result; an empty list gives 0.
        float realValue = 0;   //真实的最大值
        for (int i = 0; i < mLines.size(); i++) {
            if (i == 0) {
                realValue = mLines.get(i).data;
            } else {
                if (mLines.get(i).data > realValue) {
                    realValue = mLines.get(i).data;
                }
            }
        }
        return realValue;
    }

    /**
     * 获取真实最小的Y值
     */
    private float getRealMinValue() {
        float realValue = 0;  //真实的最小值
        for (int i = 0; i < mLines.size(); i++) {
            if (i == 0) {
                realValue = mLines.get(i).data;
            } else {
                if (mLines.get(i).data < realValue) {
                    realValue = mLines.get(i).data;
                }
            }
        }
        return realValue;
    }

    /**
     * 清空数据排除错误
     */
    public ArrayList<XPoint> createLine() {
        // Returns the view's own list so callers can fill it in place; no redraw is requested
        // here.
        mLines.clear();
        return mLines;
    }

    /**
     * Copies the bean's points into mLines rather than keeping the bean's list, and keeps the bean
     * for the unit shown in the info box.
     */
    public void addListValue(CsvItemBean bean) {
        this.mCsvItemBean = bean;
        if (mLines == null) {
            mLines = new ArrayList<XPoint>();
        }
        mLines.clear();
        mLines.addAll(bean.xPoints);
        invalidate();
    }

    /**
     * Applies a selection from elsewhere, such as another chart's listener: the x and index are
     * set before the redraw, so drawRectangle shows the box at that index without a touch.
     */
    public void updateItem(float currenX, int currentIndex, CsvItemBean bean) {
        this.mCsvItemBean = bean;
        if (mLines == null) {
            mLines = new ArrayList<XPoint>();
        }
        this.rectangleX = currenX;              //更新点击X
        mLines.clear();
        this.indexInteract = currentIndex;      //更新点击Index，保证点击取值正确
        mLines.addAll(bean.xPoints);
        invalidate();
    }


}
