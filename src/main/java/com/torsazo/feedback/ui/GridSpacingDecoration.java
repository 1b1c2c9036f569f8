/*
 * Adds even spacing between grid cells. Each cell's horizontal gap is split between its left and
 * right offsets by column, and every row after the first gets a top gap.
 */
package com.torsazo.feedback.ui;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public GridSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Requires a GridLayoutManager; any other layout manager fails this cast.
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        int position = parent.getChildLayoutPosition(view);
        // With spacing 12 and 4 columns: column 0 gets left 0 and right 12, column 1 gets left 3
        // and right 9, and column 3 gets left 9 and right 3.
        outRect.left = ((position % spanCount) * spacing) / spanCount;
        outRect.right = spacing - outRect.left;
        if ((position / spanCount) == 0) {
            outRect.top = 0;
        } else {
            outRect.top = spacing;
        }
        outRect.bottom = 0;
    }
}
