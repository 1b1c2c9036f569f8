/*
 * Draws a 1 px divider along the bottom and an indicator bar over its tab children.
 * onViewPagerPageChanged feeds in the pager's position and offset, and onDraw moves the bar
 * between the selected tab and the next one.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of tabs (its children) that draws an indicator under the selected one and a divider line
 * at the bottom; the indicator follows the pager while it scrolls between pages.
 */
public class PageTabStrip extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private int indicatorHeight;
    private int selectedPosition;
    private float selectionOffset;

    public PageTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default; without this the divider and indicator never
        // appear.
        setWillNotDraw(false);
    }

    public void setSelectedIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    public void setSelectedIndicatorHeight(int height) {
        indicatorHeight = height;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        canvas.drawRect(0, height - 1, getWidth(), height, dividerPaint);
        // A position past the last tab draws only the divider.
        if (selectedPosition >= getChildCount()) {
            return;
        }
        View selected = getChildAt(selectedPosition);
        float left = selected.getLeft();
        float right = selected.getRight();
        if (selectionOffset > 0 && selectedPosition < getChildCount() - 1) {
            View next = getChildAt(selectedPosition + 1);
            // Both edges move toward the next tab: with tab 0 at 0..100, tab 1 at 100..250 and an
            // offset of 0.5, the bar spans 50..175.
            left += selectionOffset * (next.getLeft() - left);
            right += selectionOffset * (next.getRight() - right);
        }
        // indicatorHeight starts at 0, so no bar shows until a height is set.
        canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
    }
}
