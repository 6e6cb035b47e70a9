/*
 * Draws a 240° gauge and points its needle at a value between mMin and mMax. onMeasure must run
 * before onDraw, because it sets the radius, the centre, the inner arc bounds and the needle
 * length that onDraw reads. The centre is half the measured width on both axes. onDraw paints in
 * this order: ticks (one line drawn, then the canvas rotated about the centre), a gradient band, a
 * layered needle, and two centre discs. The discs come last so they cover the needle's inner end.
 * getCoordinatePoint turns an angle and radius into canvas coordinates for both measuring and the
 * needle, and setVelocity triggers each redraw.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DashboardView extends View {
    //画笔
    private Paint mPaint;
    //相关变量值
    private int mRadius;
    private int mStrokeWidth;
    private int mPadding ;
    //用于测量文字的矩形
    private Rect mRectText;
    //渐变色
    private int[] mColors;
    //所有文字
    private String[] mTexts;

    //开始绘制的位置
    private  int mStartAngle = 150;
    //绘制弧度数
    private  int mSweepAngle = 240;

    private RectF mRectFArc;
    private float mCenterX;
    private float mCenterY;
    private RectF mRectFInnerArc;
    /**
     * Length of a major tick in pixels: the stroke width plus 8dp. Minor ticks use two thirds of
     * it.
     */
    private int mLength1;
    private int mLength2;
    /**
     * Needle length, set in onMeasure to the gauge radius minus 15dp.
     */
    private int mPLRadius;
    private int mPSRadius;

    /**
     * Value range mapped onto the sweep. setMin and setMax change it without redrawing, so callers
     * must invalidate afterwards. mMax must differ from mMin, or the needle angle in onDraw has no
     * finite value.
     */
    private int mMin = 0;
    private int mMax = 180;
    //分成几块
    private int mSection = 4;

    //每大格分成的小格数
    private int mPortion =20;

    //默认值
    private float mVelocity = 0;


    public DashboardView(Context context) {
        this(context,null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public DashboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        mStrokeWidth = dp2px(3);
        mLength1 = dp2px(8) + mStrokeWidth;
        mLength2 = mLength1 + dp2px(4);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        mRectFArc = new RectF();
        mRectFInnerArc = new RectF();
        mRectText = new Rect();

        // Labels for the mSection + 1 major ticks use an integer step: with 0, 180 and 4 sections
        // the step is 45, giving 0, 45, 90, 135 and 180.
        mTexts = new String[mSection + 1];
        for (int i = 0; i < mTexts.length; i++) {
            mTexts[i] = String.valueOf(mMin + (mMax - mMin) / mSection * i);
        }

        //渐变颜色
        mColors = new int[]{Color.parseColor("#0054E6"), Color.parseColor("#FF2F2F"), };
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //解决一些边距问题
        mPadding = Math.max(Math.max(getPaddingLeft(), getPaddingTop()),Math.max(getPaddingRight(), getPaddingBottom()));
        // The largest of the four paddings is applied to every side so the gauge stays centred.
        // onDraw also uses mPadding directly to place the ticks.
        setPadding(mPadding, mPadding, mPadding, mPadding);

        int defWidth = dp2px(260);
        int width = resolveSize(defWidth, widthMeasureSpec);
        //所有的半径都参照这个
        mRadius = (width - mPadding * 2 - mStrokeWidth * 2) / 2;
        // Endpoints are taken relative to a center at the origin.
        mCenterY = mCenterX = 0;
        // With the centre temporarily at 0,0, these give the arc ends relative to the centre. Both
        // 150° and 390° lie half a radius below it, so a radius of 381 gives y = 190.5.
        float[] floats = getCoordinatePoint(mRadius, mStartAngle);
        float[] point = getCoordinatePoint(mRadius, mStartAngle + mSweepAngle);

        // The height covers the radius above the centre plus the lowest arc end below it, so the
        // empty bottom of the circle is cut off. With width 780, no padding and a 9px stroke, the
        // radius is 381 and the height is (int)(190.5 + 381 + 18) = 589.
        int height = (int) Math.max(floats[1] + mRadius + mStrokeWidth*2, point[1] + mRadius + mStrokeWidth*2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, height);

        //确定圆心位置
        mCenterY = mCenterX = getMeasuredWidth() / 2f;
        // Both bottom edges use the measured width, so the box is square and its centre matches
        // mCenterX and mCenterY.
        mRectFArc.set(getPaddingLeft() + mStrokeWidth, getPaddingTop() + mStrokeWidth,
                getMeasuredWidth() - getPaddingRight(), getMeasuredWidth() - getPaddingBottom());

        mPaint.setTextSize(sp2px(16));
        // The pixel height of one digit at 16sp, used below to inset the inner arc by that height
        // plus 30dp.
        mPaint.getTextBounds("0", 0, 1, mRectText);
        //内部圆弧的范围，留出文字的高度
        mRectFInnerArc.set(getPaddingLeft() + mRectText.height() + dp2px(30), getPaddingTop() + mRectText.height() + dp2px(30),
                getMeasuredWidth() - getPaddingRight() - mRectText.height() - dp2px(30), getMeasuredWidth() - getPaddingBottom() - mRectText.height() - dp2px(30));

        // The needle ends 15dp inside the tick circle.
        mPLRadius = mRadius - dp2px(15);
        mPSRadius = dp2px(25);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setColor(Color.parseColor("#1C0054E6"));

        //绘制刻度，首先绘制一条直线，然后旋转画布
        mPaint.setColor(Color.parseColor("#666666"));
        // mStartAngle - 180 is -30°, so cos is about 0.866 and sin is -0.5. Taking the centre as
        // mPadding + mStrokeWidth + mRadius, startX/startY land on the circle at 150° (lower
        // left), and stopX/stopY sit mLength1 closer to the centre.
        double cos = Math.cos(Math.toRadians(mStartAngle - 180));
        double sin = Math.sin(Math.toRadians(mStartAngle - 180));

        float startX = (float) (mPadding + mStrokeWidth + mRadius * (1 - cos));
        float startY = (float) (mPadding + mStrokeWidth + mRadius * (1 - sin));
        float stopX = (float) (mPadding + mStrokeWidth + mRadius - (mRadius - mLength1) * cos);
        float stopY = (float) (mPadding + mStrokeWidth + mRadius - (mRadius - mLength1) * sin);
        canvas.save();
        //绘制第一条线，旋转后的线就会跟着去
        canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        //每一大格对应的角度
        float sectionPer = mSweepAngle * 1.0f / mSection;
        //绘制大格
        for (int i = 0; i < mSection; i++) {
            // Each turn is 240 / 4 = 60° about the centre. The line drawn above plus mSection
            // rotated copies mark 150°, 210°, 270°, 330° and 390°.
            canvas.rotate(sectionPer, mCenterX, mCenterY);
            canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        }
        // Restoring returns the canvas to 150°, so the minor ticks start from the same line.
        canvas.restore();
        //绘制小格子
        canvas.save();
        mPaint.setStrokeWidth(mStrokeWidth / 2f);
        //小格子比大格子短
        stopX = (float) (mPadding + mStrokeWidth + mRadius - (mRadius - 2 * mLength1 / 3f) * cos);
        stopY = (float) (mPadding + mStrokeWidth + mRadius - (mRadius - 2 * mLength1 / 3f) * sin);
        canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        // Each minor step is 240 / (4 * 20) = 3°. i runs to 79 and skips every 20th step, where a
        // major tick already sits; the first minor line also lies under the 150° major tick.
        sectionPer = mSweepAngle * 1.0f / (mSection * mPortion);
        for (int i = 1; i < mSection * mPortion; i++) {
            canvas.rotate(sectionPer, mCenterX, mCenterY);
            if (i % mPortion == 0) continue;
            canvas.drawLine(startX, startY, stopX, stopY, mPaint);
        }
        canvas.restore();
        mPaint.setStrokeCap(Paint.Cap.SQUARE);
        mPaint.setStyle(Paint.Style.STROKE);


        //绘制刻度旁边的内部圆弧圆弧
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(dp2px(20));
        mPaint.setShader(generateSweepGradient());
        // The band is trimmed by 5° at each end, so it runs from 155° to 385° with a 20dp
        // round-capped stroke.
        canvas.drawArc(mRectFInnerArc, mStartAngle + 5, mSweepAngle - 10, false, mPaint);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStyle(Paint.Style.FILL);
        // Removing the shader makes the needle and discs use plain colours.
        mPaint.setShader(null);

        //绘制表针，以最后一格的位置对应最大的速度，则一格的位置是总的弧度数除以分的格数

        float ang =  mStartAngle + (mSweepAngle * 1.0f) * (mVelocity - mMin) / (mMax - mMin);
        //获得实时的坐标
        float[] point = getCoordinatePoint(mPLRadius, ang);
        //绘制表针, 根据弧度再算出坐标
        mPaint.setStrokeWidth(dp2px(4));
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        // ang grows linearly with the value: 90 in a 0–180 range gives 150 + 240 * 90 / 180 =
        // 270°, straight up. Each needle part is drawn first wide in white and then narrower in
        // blue, which leaves a white outline.
        canvas.drawLine(point[0], point[1], mCenterX, mCenterY, mPaint);

        // The thick inner part of the needle stops 30dp short of the tip.
        float[] innerPoint = getCoordinatePoint(mPLRadius - dp2px(30), ang);
        mPaint.setStrokeWidth(dp2px(12));
        mPaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawLine(innerPoint[0], innerPoint[1], mCenterX, mCenterY, mPaint);

        mPaint.setStrokeWidth(dp2px(8));
        mPaint.setColor(Color.parseColor("#0770EB"));
        canvas.drawLine(innerPoint[0], innerPoint[1], mCenterX, mCenterY, mPaint);
        mPaint.setStrokeWidth(dp2px(2));
        mPaint.setColor(Color.parseColor("#0770EB"));
        canvas.drawLine(point[0], point[1], mCenterX, mCenterY, mPaint);

        //绘制表针中部

        mPaint.setColor(Color.parseColor("#1C00244F"));
        // A 62dp translucent disc and a 60dp white disc are drawn last. Together they hide the
        // needle near the centre and leave a 2dp rim.
        canvas.drawCircle(mCenterX, mCenterY, dp2px(62), mPaint);

        mPaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawCircle(mCenterX, mCenterY, dp2px(60), mPaint);
    }


    /**
     * dp转px
     * @param dp
     * @return
     */
    private int dp2px(final int dp) {
        // Uses the system display metrics rather than the view's context and truncates the result
        // to int.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * sp转px
     * @param sp
     * @return
     */
    private int sp2px(final int sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * 根据当前圆弧所在位置和所要真实绘制的半径计算真实坐标
     * @param radius 半径
     * @param ang 圆弧所在位置,以X轴正向为起点顺时针旋转，0<=x<=360
     * @return
     */
    public float[] getCoordinatePoint(int radius, float ang) {
        // Every branch works out to centre + radius · (cos ang, sin ang) with y pointing down,
        // matching Canvas angles measured clockwise from 3 o'clock. Angles over 360 fall to the
        // last branch: 390 gives arg = -30° and the point (centre + 0.866r, centre + 0.5r).
        float[] point = new float[2];
        double arg = Math.toRadians(ang);
        if (ang < 90) {
            point[0] = (float) (mCenterX + radius * Math.cos(arg));
            point[1] = (float) (mCenterY + radius * Math.sin(arg));
        } else if (ang == 90) {
            point[0] = mCenterX;
            point[1] = mCenterY + radius;
        } else if (ang > 90 && ang < 180) {
            arg = Math.toRadians(180 - ang);
            point[0] = (float) (mCenterX - radius * Math.cos(arg));
            point[1] = (float) (mCenterY + radius * Math.sin(arg));
        } else if (ang == 180) {
            point[0] = mCenterX - radius;
            point[1] = mCenterY;
        } else if (ang > 180 && ang < 270) {
            arg = Math.toRadians(ang - 180);
            point[0] = (float) (mCenterX - radius * Math.cos(arg));
            point[1] = (float) (mCenterY - radius * Math.sin(arg));
        } else if (ang == 270) {
            point[0] = mCenterX;
            point[1] = mCenterY - radius;
        } else {
            arg = Math.toRadians(360 - ang);
            point[0] = (float) (mCenterX + radius * Math.cos(arg));
            point[1] = (float) (mCenterY - radius * Math.sin(arg));
        }
        return point;
    }

    /**
     * 绘制渐变色
     */
    private SweepGradient generateSweepGradient() {
        // Colour stops at 0 and 240 / 360 ≈ 0.667 of a full turn make the blue-to-red change span
        // the sweep. The matrix then turns the gradient's start from 0° to 147°, 3° before the arc
        // begins.
        float[] positions = {0, mSweepAngle / 360f};
        //注意这里渐变的起始位置也是X轴的正方向
        SweepGradient sweepGradient = new SweepGradient(mCenterX, mCenterY, mColors, positions);
        Matrix matrix = new Matrix();
        matrix.setRotate(mStartAngle - 3, mCenterX, mCenterY);
        sweepGradient.setLocalMatrix(matrix);
        return sweepGradient;
    }

    public float getVelocity() {
        return mVelocity;
    }

    public void setVelocity(float velocity) {
        // A repeated value, or one outside [mMin, mMax], is ignored, so a redraw happens only when
        // a new value is accepted. The range must therefore be set before the value.
        if (mVelocity != velocity&&!(velocity < mMin)&& !(velocity > mMax)) {
            mVelocity = velocity;
            invalidate();
        }
    }

    public void setMin(int min){
        // Does not redraw.
        mMin = min;
    }

    public void setMax(int max){
        mMax = max;
    }

    public int getMin(){
        return mMin;
    }

    public int getMax(){
        return mMax;
    }
}
