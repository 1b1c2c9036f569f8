/*
 * Draws divider lines between RecyclerView items in one of three modes. getItemOffsets reserves
 * strokeWidth of space on the side where a line goes, and onDraw paints lines centered in that
 * space beneath the items. HORIZONTAL draws horizontal lines below items, VERTICAL draws vertical
 * lines to their right, and GRID draws both by row and column.
 */
package com.torsazo.feedback.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemDividerDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = LinearLayoutManager.HORIZONTAL;
    public static final int VERTICAL = LinearLayoutManager.VERTICAL;
    /**
     * Equals 2, distinct from HORIZONTAL (0) and VERTICAL (1).
     */
    public static final int GRID = GridLayoutManager.VERTICAL + 1;
    private @ColorInt
    int dividerColor;
    private int strokeWidth;
    /**
     * The four insets shorten the ends of each drawn line; they add no offset.
     */
    private int leftInset;
    private int topInset;
    private int rightInset;
    private int bottomInset;
    private Paint paint;
    private int orientation;

    public ItemDividerDecoration(int orientation, @ColorInt int dividerColor, int strokeWidth, int inset) {
        // Uses the same inset on all four sides.
        this(orientation, dividerColor, strokeWidth, inset, inset, inset, inset);
    }

    public ItemDividerDecoration(int orientation, @ColorInt int dividerColor, int strokeWidth, int leftInset, int topInset, int rightInset, int bottomInset) {
        this.orientation = orientation;
        this.dividerColor = dividerColor;
        this.strokeWidth = strokeWidth;
        this.leftInset = leftInset;
        this.topInset = topInset;
        this.rightInset = rightInset;
        this.bottomInset = bottomInset;
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setColor(dividerColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last adapter item gets no gap. In linear modes it falls through every branch here
        // untouched.
        if (orientation == HORIZONTAL && parent.getChildLayoutPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, 0, strokeWidth);
        } else if (orientation == VERTICAL && parent.getChildLayoutPosition(view) != parent.getAdapter().getItemCount() - 1) {
            outRect.set(0, 0, strokeWidth, 0);
        } else if (orientation == GRID) {
            int columnNum = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
            int itemsNum = parent.getAdapter().getItemCount();
            // With 4 columns and 10 items, the last row is positions 8 to 11. Position 9 gets a
            // right gap only, position 7 a bottom gap only, and position 5 both.
            if (isLastRow(parent.getChildLayoutPosition(view), itemsNum, columnNum) &&
                    isLastInRow(parent.getChildLayoutPosition(view), columnNum)) {
                outRect.set(0, 0, 0, 0);
            } else if (isLastRow(parent.getChildLayoutPosition(view), itemsNum, columnNum)) {
                outRect.set(0, 0, strokeWidth, 0);
            } else if ((parent.getChildLayoutPosition(view) + 1) % columnNum != 0) {
                outRect.set(0, 0, strokeWidth, strokeWidth);
            } else {
                outRect.set(0, 0, 0, strokeWidth);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        paint.setColor(dividerColor);
        if (orientation == HORIZONTAL) {
            drawHorizontalDividers(c, parent);
        } else if (orientation == VERTICAL) {
            drawVerticalDividers(c, parent);
        } else if (orientation == GRID) {
            drawGridDividers(c, parent);
        }
    }

    private void drawHorizontalDividers(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i != childCount - 1) {
                View child = parent.getChildAt(i);
                // The line's center is half a stroke below the child, so with stroke 4 it fills
                // bottom to bottom+4, the reserved gap. The last attached child is skipped, which
                // goes by child index, not adapter position.
                int top = child.getBottom() + strokeWidth / 2;
                c.drawLine(leftInset, top, parent.getWidth() - rightInset, top, paint);
            }
        }
    }

    private void drawVerticalDividers(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (i != childCount - 1) {
                View child = parent.getChildAt(i);
                // Centered half a stroke right of the child, inside the gap that getItemOffsets
                // reserved.
                int left = child.getRight() + strokeWidth / 2;
                c.drawLine(left, topInset, left, parent.getHeight() - bottomInset, paint);
            }
        }
    }

    private void drawGridDividers(Canvas c, RecyclerView parent) {
        int childCount = parent.getChildCount();
        int columnNum = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int itemsNum = parent.getAdapter().getItemCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Rows and columns go by layout position, as in getItemOffsets, not by child index.
            int position = parent.getChildLayoutPosition(child);
            int left = child.getRight() + strokeWidth / 2;
            int top = child.getBottom() + strokeWidth / 2;
            //draw horizontal divider
            if (!isLastRow(position, itemsNum, columnNum)) {
                c.drawLine(child.getLeft() + leftInset, top, child.getRight() - rightInset, top, paint);
            }
            //draw vertical divider
            if (isLastRow(position, itemsNum, columnNum) && !isLastInRow(position, columnNum)) {
                c.drawLine(left, child.getTop() + topInset, left, child.getBottom() - bottomInset, paint);
            } else if (!isLastInRow(position, columnNum)) {
                c.drawLine(left, child.getTop() + topInset, left, top - bottomInset, paint);
            }
        }
    }

    private boolean isLastInRow(int position, int columnNum) {
        // With 4 columns, positions 3, 7 and 11 are last in their row.
        return (position + 1) % columnNum == 0;
    }

    private boolean isLastRow(int position, int itemsNum, int columnNum) {
        // True when the position's row matches the last item's row: with 10 items and 4 columns,
        // (10-1)/4 is 2, so positions 8 to 11 match.
        return position / columnNum == (itemsNum - 1) / columnNum;
    }
}
