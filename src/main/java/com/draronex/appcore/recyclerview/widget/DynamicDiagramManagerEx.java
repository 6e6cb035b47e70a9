/*
 * Keeps one chart series (an XLine registered with a CombineLineView) and an optional gauge panel,
 * and sends each incoming sample to whichever of the two is shown. addEntry widens a running
 * max/min kept in this object. In chart mode it then appends the sample to the series and redraws
 * when the range grew. In gauge mode it rounds the range outward for DashboardView, rewrites the
 * five scale labels and moves the needle. The panel views exist only when the two-argument
 * constructor received a layout; showDashboard and the gauge path of addEntry need it.
 */
package com.draronex.appcore.recyclerview.widget;

import android.view.View;
import android.widget.TextView;

import com.draronex.appcore.R;
import com.draronex.appcore.recyclerview.CombineLineView;
import com.draronex.appcore.recyclerview.XLine;
import com.draronex.appcore.recyclerview.XPoint;

import java.util.ArrayList;

public class DynamicDiagramManagerEx {
    private TextView tvScale1;//间隔
    private TextView tvScale2;//间隔
    private TextView tvScale3;//间隔
    private TextView tvScale4;//间隔
    private TextView tvScale5;//间隔
    private TextView tvValue;//实时值

    private DashboardView mDashboard;//表盘
    private View mDashboardLayout;//表盘


    private CombineLineView mLineChart;
    private XLine mLine;
    private final static int SHOW_LINE_CHART = 1;
    private final static int SHOW_DASHBOARD = 2;
    private int currentShow = SHOW_LINE_CHART;
    /**
     * Running range shared by both addEntry methods. It starts at 0, only ever widens, and clear()
     * sets it back to 0, so it always contains 0: samples between 50 and 60 give min 0 and max 60.
     */
    private float max, min;
    private boolean isDashboardAnimFinished = true;
    private boolean isinvalidateDashboard = false;

    /**
     * 构造函数， 每个画像都有唯一的对象
     * @param mLineChart
     */
    public DynamicDiagramManagerEx(CombineLineView mLineChart) {
        // This constructor registers the series under id 0 and starts in chart mode. With no
        // panel, initDashboard returns at once.
        this.mLine=new XLine();

        this.mLineChart=mLineChart;
        this.mLine.id=0;
        this.mLineChart.setmListXLine(mLine);
        initDashboard();
        showLineChart();
    }


    public DynamicDiagramManagerEx(CombineLineView mLineChart,View mDashboardLayout) {
        this.mLine=new XLine();
        this.mLineChart=mLineChart;
        this.mDashboardLayout=mDashboardLayout;
        // Reuses the series the chart already holds under its view id; otherwise a new one is
        // registered under that id.
        if(mLineChart.getXLineForID(mLineChart.getId())!=null)
            this.mLine=mLineChart.getXLineForID(mLineChart.getId());
        else{
            this.mLine.id=mLineChart.getId();
            this.mLineChart.setmListXLine(mLine);
        }

        // The mode stays at its default, chart mode, but no visibility is changed here.
        initDashboard();
    }

    public int hasCodeLine(){

        if(mLineChart==null)
            return -1;
        return mLineChart.hashCode();
    }
    /**
     * 画布即将添加新的缓冲数据，所以需要清掉之前的数据
     */
    public void clear(float max,float min) {

        mLine.setReferenceLine(false);
        mLine.clear();

        // iniValue receives the caller's bounds. Unlike clear(), this leaves the running max and
        // min of this object as they are.
        mLine.iniValue(max,min);
        mLineChart.clear();
        // The line is registered again after the chart is cleared, keyed by the chart's id.
        mLine.id=mLineChart.getId();
        mLineChart.setmListXLine(mLine);

    }


    public void clear() {

        mLine.setReferenceLine(false);
        mLine.clear();

        mLineChart.clear();
        mLine.id=mLineChart.getId();
        mLineChart.setmListXLine(mLine);
        // Resetting to zero restarts the range, so it again grows outward from 0.
        max=0;
        min=0;//初始化Min,Max

    }

    /**
     * 用户缩放x轴
     */
    public void setScaleX() {
        if(mLineChart==null)
            return;
        mLineChart.setZoomX();
        mLineChart.invalidate();
    }

    /**
     * 用户缩放y轴
     */
    public void setScaleY() {

        if(mLineChart==null)
            return;

        mLineChart.setZoomY();
        mLineChart.invalidate();
    }

    /**
     * 获得x轴的缩放比例
     * @return
     */
    public int getScaleXText() {

        return mLineChart.getZoomXNumber();
    }

    /**
     *  获得y轴的缩放比例
     * @return
     */
    public int getScaleYText() {

        return mLineChart.getZoomY();
    }

    public void resetScale(){
        if(mLineChart==null){
            return;
        }
        mLineChart.reset();
        mLineChart.invalidate();
    }

    /**
     * 刷新画布
     */
    public void invalidateLineChart() {
        if(mLineChart==null){
            return;
        }
        mLineChart.invalidate();
    }

    /**
     * 添加新的缓冲区数据
     * @param value
     */
    public void addLineChartEntry(float value) {
        if(mLineChart==null){
            return;
        }
        // The buffer capacity is the x zoom times the chart's x count, set before every point is
        // added.
        int maxScale=17;
        if(mLineChart!=null){
            maxScale=mLineChart.getZoomX()*mLineChart.getXcount();
        }

        mLine.setMaxScale(maxScale);//设置最大缓存数组的值
        mLine.addPoint(value);
        // If the chart no longer holds this series, all of its lines are removed and this one is
        // put back.
        if(!mLineChart.contains(mLine)){//新数据
            mLineChart.clearLine();//清掉所有数据
            mLineChart.setmListXLine(mLine);
        }
        // The Y axis is recomputed only once at least two points exist.
        if(mLine.getSize()>1){
            mLineChart.updataY();//更新Y轴的值
        }
    }

    /**
     * 设置标准线
     * @param maxValue
     * @param minValue
     */
    public void addReferenceLine(float maxValue,float minValue){
        mLine.setReferenceLine(true);
        mLine.setReferenceLineMaxValue(maxValue);
        mLine.setReferenceLineMinValue(minValue);
    }

    /**
     * 获得实时缓冲的数据
     * @return
     */
    public ArrayList<XPoint> get(){
        return mLine.getmLines();
    }

    /**
     * 初始化仪表盘
     */
    private void initDashboard() {

        if(mDashboardLayout==null){
            return;
        }

        // Every panel view is looked up by id inside the supplied layout.
        mDashboard = mDashboardLayout.findViewById(R.id.dashboard_view);
        tvScale1 = mDashboardLayout.findViewById(R.id.tv_scale_1);
        tvScale2 = mDashboardLayout.findViewById(R.id.tv_scale_2);
        tvScale3 = mDashboardLayout.findViewById(R.id.tv_scale_3);
        tvScale4 = mDashboardLayout.findViewById(R.id.tv_scale_4);
        tvScale5 = mDashboardLayout.findViewById(R.id.tv_scale_5);
        tvValue = mDashboardLayout.findViewById(R.id.tv_value);
    }

    /**
     * 刷新表盘
     */
    public void invalidateDashboard() {

        if(mDashboard==null){
            return;
        }

        isinvalidateDashboard = true;
        mDashboard.invalidate();

        // Step between the five labels. Because the range contains 0, this equals (max - min) / 4:
        // min -100 and max 200 give 75 and labels -100.0, -25.0, 50.0, 125.0, 200.0.
        float dValue = (Math.abs(mDashboard.getMax()) + Math.abs(mDashboard.getMin())) * 1.0f / 4;

        tvScale5.setText(String.valueOf((mDashboard.getMax())*1.0f));
        tvScale1.setText(String.valueOf((mDashboard.getMin())*1.0f));

        if (dValue == 0) {
            tvScale4.setText(String.valueOf(mDashboard.getMax() - dValue));
            tvScale3.setText(String.valueOf(mDashboard.getMax() - 2 * dValue));
            tvScale2.setText(String.valueOf(mDashboard.getMin() + dValue));
        } else {
            tvScale4.setText(String.valueOf(mDashboard.getMax() - dValue));
            tvScale3.setText(String.valueOf(mDashboard.getMax() - 2 * dValue));
            tvScale2.setText(String.valueOf(mDashboard.getMin() + dValue));
        }

    }

    /**
     * 显示曲线图
     */

    public void showLineChart() {

        // Returns early only when already in chart mode and visible, so the call from the
        // one-argument constructor still makes the chart visible.
        if (isShowLineChart()&&mLineChart.getVisibility()==View.VISIBLE) {
            return;
        }
        currentShow = SHOW_LINE_CHART;
        mLineChart.setVisibility(View.VISIBLE);
        if(mDashboardLayout!=null)
            mDashboardLayout.setVisibility(View.GONE);
    }


    /**
     * 显示仪表盘
     */
    public void showDashboard() {

        // The panel layout must exist before this is called.
        if (isShowDashboard()) {
            return;
        }
        currentShow = SHOW_DASHBOARD;
        mLineChart.setVisibility(View.GONE);
        mDashboardLayout.setVisibility(View.VISIBLE);
    }


    /**
     * 曲线图控制点重绘
     * @param startOrStop
     */
    public void refreshUI(boolean startOrStop){
        mLineChart.refreshUI(startOrStop);
    }


    /**
     * 动态库画图
     * @param min
     * @param max
     * @param value
     */
    public void addEntry(float min, float max, float value) {

        // In chart mode the range widens from the given bounds rather than from the sample. The
        // chart is redrawn here only if the range widened.
        if (isShowLineChart()) {

            mLineChart.startRefreshUI();

            if (this.max < max) {
                isInvalidate = true;
                this.max = max;
            }

            if (this.min > min) {
                isInvalidate = true;
                this.min = min;
            }

            addLineChartEntry(value);

            if (isInvalidate) {
                invalidateLineChart();
                isInvalidate = false;
            }
        } else if (isShowDashboard()) {//显示仪表盘

            // In gauge mode the sample itself widens the range. Equal ends are split by 1 so the
            // gauge's range is never empty.
            if (value > this.max) {
                isInvalidate = true;
                this.max = value;
            }

            if (this.min > value) {
                isInvalidate = true;
                this.min = value;
            }
            if (this.min == this.max) {
                this.max += 1;
                isInvalidate = true;
            }

            // The bounds are set before setVelocity so its range check uses them. getMaxValue and
            // getMinValue round outward, so the sample lies inside and the needle moves.
            mDashboard.setMax(getMaxValue(this.max));
            mDashboard.setMin(getMinValue(this.min));

            invalidateDashboard();

            tvValue.setText(String.valueOf(value));
            mDashboard.setVelocity(value);
        }

    }

    /**
     * Flag shared by both addEntry methods; the chart path clears it after redrawing.
     */
    boolean isInvalidate=false;

    /**
     * 非动态库画图
     * @param value
     */
    public void addEntry(float value) {

        if (isShowLineChart()) {

            if (this.max < value) {
                isInvalidate = true;
                this.max = value;
            }

            if (this.min > value) {
                isInvalidate = true;
                this.min = value;
            }

            addLineChartEntry(value);
            if (isInvalidate) {

                invalidateLineChart();
                isInvalidate = false;
            }
        } else if (isShowDashboard()) {//显示仪表盘

            if (value > this.max) {
                isInvalidate = true;
                this.max = value;
            }

            if (this.min > value) {
                isInvalidate = true;
                this.min = value;
            }
            if (this.min == this.max) {
                this.max += 1;
                isInvalidate = true;
            }

            mDashboard.setMax(getMaxValue(this.max));
            mDashboard.setMin(getMinValue(this.min));

            invalidateDashboard();

            tvValue.setText(String.valueOf(value));
            mDashboard.setVelocity(value);
        }

    }

    public boolean isShowLineChart() {
        return currentShow == SHOW_LINE_CHART;
    }

    public boolean isShowDashboard() {
        return currentShow == SHOW_DASHBOARD;
    }

    long lastTime = 0;

    /**
     * 获得len位的整数 1 -> 10 -> 100 -> 1000
     * @param len
     * @return
     */
    private int getInt(int len) {

        // Builds 10^(len - 1) digit by digit: len 3 gives 100, and len 1 or less gives 1.
        StringBuilder intBuilder = new StringBuilder();
        intBuilder.append("1");

        for (int i = 0; i < len - 1; i++) {
            intBuilder.append("0");
        }

        return Integer.parseInt(intBuilder.toString());
    }

    private int getMaxValue(float currentValue) {

        // Rounds up to the next multiple of the leading digit's place value: 137 has 3 digits,
        // step 100, so (1 + 1) * 100 = 200. Exact multiples still step up (100 gives 200), and 0
        // gives 1.
        String str = String.valueOf(Math.abs((int) currentValue));
        int expandSize = str.length();
        return ((int) (currentValue / getInt(expandSize)) + 1) * getInt(expandSize);

    }

    private int getMinValue(float currentValue) {

        // Rounds down to a multiple of the leading place value: 45 gives 40 and 0 gives 0.
        // Negatives go one step past truncation, so -37 gives (-3 - 1) * 10 = -40 and -40 gives
        // -50.
        String str = String.valueOf(Math.abs((int) currentValue));
        int expandSize = str.length();
        return currentValue >= 0 ? (int) (currentValue / getInt(expandSize)) * getInt(expandSize) : ((int) (currentValue / getInt(expandSize)) - 1) * getInt(expandSize);

    }

}
