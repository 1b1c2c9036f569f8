/*
 * A GridView that swaps its height spec for a very large AT_MOST bound, so it measures tall enough
 * for all of its rows instead of fitting the parent's height.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class TorsazoGridView extends GridView {

    public TorsazoGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TorsazoGridView(Context context) {
        super(context);
    }

    public TorsazoGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Largest size a measure spec can hold, so the grid expands to show all rows
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        // Only the height spec is replaced; the width spec passes through unchanged.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
