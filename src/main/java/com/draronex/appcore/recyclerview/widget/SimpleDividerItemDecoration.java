/*
 * Item decoration that adds dividerHeight pixels below each row in getItemOffsets, then, in
 * onDraw, paints a bar of the divider color in that space, inset by the side margins.
 */
package com.draronex.appcore.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draronex.appcore.R;

/**
 * Draws a one-dp line under every row, inset by the given left and right margins in pixels.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int dividerHeight;
    private final int marginLeft;
    private final int marginRight;

    public SimpleDividerItemDecoration(Context context, int marginLeft, int marginRight) {
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        // The height is one dp rounded to whole pixels, at least 1: density 2.75 gives 3 px, and
        // any density below 0.5 still gives 1.
        this.dividerHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(context.getResources().getColor(R.color.ds_divider));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Each row, including the last, gets the extra space below it.
        outRect.set(0, 0, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            float top = child.getBottom();
            // The bar starts at the row's bottom edge and fills exactly the offset reserved in
            // getItemOffsets.
            c.drawRect(child.getLeft() + marginLeft, top, child.getRight() - marginRight, top + dividerHeight, paint);
        }
    }
}
