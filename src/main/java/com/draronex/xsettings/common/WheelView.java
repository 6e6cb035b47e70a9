package com.draronex.xsettings.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draronex.xsettings.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical picker wheel. It shows offset empty-padded rows above and below the middle row, which
 * is the selected one. When a scroll by the user comes to rest the wheel snaps to the nearest row
 * and tells the listener; setSeletion moves the wheel without telling it.
 */
public class WheelView extends ScrollView {

    /**
     * Override onSelected to learn the row the wheel settled on; selectedIndex counts from 0 in
     * the list given to setItems.
     */
    public static class OnWheelViewListener {
        public void onSelected(int selectedIndex, String item) {
        }
    }

    private static final int CHECK_DELAY = 50;

    private LinearLayout views;
    private int itemHeight;
    private Paint linePaint;
    private List<String> items = new ArrayList<>();
    private int offset = 1;
    private int selectedIndex = 0;
    private boolean pendingScroll = false;
    private int lastScrollY = -1;
    private OnWheelViewListener onWheelViewListener;

    /**
     * Polls the scroll position until it stops changing, then snaps and reports.
     */
    private final Runnable scrollChecker = new Runnable() {
        @Override
        public void run() {
            int y = getScrollY();
            if (y != lastScrollY) {
                lastScrollY = y;
                postDelayed(this, CHECK_DELAY);
                return;
            }
            lastScrollY = -1;
            if (items.isEmpty()) {
                return;
            }
            int index = Math.max(0, Math.min(items.size() - 1, Math.round((float) y / itemHeight)));
            if (y != index * itemHeight) {
                smoothScrollTo(0, index * itemHeight);
            }
            selectedIndex = index;
            if (onWheelViewListener != null) {
                onWheelViewListener.onSelected(index, items.get(index));
            }
        }
    };

    public WheelView(Context context) {
        super(context);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        itemHeight = context.getResources().getDimensionPixelSize(R.dimen.xsettings_wheel_item_height);
        linePaint = new Paint();
        linePaint.setColor(context.getResources().getColor(R.color.xsettings_accent));
        linePaint.setStrokeWidth(2);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        views = new LinearLayout(context);
        views.setOrientation(LinearLayout.VERTICAL);
        addView(views);
    }

    /**
     * Number of rows shown above and below the selected one. Set it before setItems.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        if (!items.isEmpty()) {
            fillRows();
        }
    }

    public void setItems(List<String> list) {
        items = new ArrayList<>(list);
        fillRows();
    }

    /**
     * Moves the wheel to the row at position once it is laid out; the listener is not told.
     */
    public void setSeletion(int position) {
        selectedIndex = Math.max(0, Math.min(items.size() - 1, position));
        pendingScroll = true;
        highlight(selectedIndex);
        requestLayout();
    }

    public void setOnWheelViewListener(OnWheelViewListener listener) {
        onWheelViewListener = listener;
    }

    private void fillRows() {
        views.removeAllViews();
        for (int i = 0; i < offset; i++) {
            views.addView(createRow(""));
        }
        for (String item : items) {
            views.addView(createRow(item));
        }
        for (int i = 0; i < offset; i++) {
            views.addView(createRow(""));
        }
        highlight(selectedIndex);
        requestLayout();
    }

    private TextView createRow(String text) {
        TextView tv = new TextView(getContext());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        tv.setText(text);
        return tv;
    }

    private void highlight(int index) {
        int selected = getResources().getColor(R.color.xsettings_text_primary);
        int normal = getResources().getColor(R.color.xsettings_text_secondary);
        for (int i = 0; i < views.getChildCount(); i++) {
            ((TextView) views.getChildAt(i)).setTextColor(i == index + offset ? selected : normal);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wheel is always exactly as tall as the rows it shows.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(itemHeight * (offset * 2 + 1), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pendingScroll) {
            pendingScroll = false;
            scrollTo(0, selectedIndex * itemHeight);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        highlight(Math.round((float) t / itemHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(scrollChecker);
            lastScrollY = -1;
            postDelayed(scrollChecker, CHECK_DELAY);
        }
        return handled;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Two lines frame the selected row; they stay put while the rows scroll.
        int top = getScrollY() + offset * itemHeight;
        canvas.drawLine(0, top, getWidth(), top, linePaint);
        canvas.drawLine(0, top + itemHeight, getWidth(), top + itemHeight, linePaint);
    }
}
