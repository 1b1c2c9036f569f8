/*
 * Star rating strip that shows a score on five ImageView children inflated from
 * app_comment_score_star. It uses full, dark and half star drawables, which XML attributes may
 * replace. setScore shows the fraction as nothing, a half star or a full star.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torsazo.appstore.R;

/**
 * 评分视图
 */
public class AppCommentScoreView extends LinearLayout {
    /**
     * The default stars, kept when the view is built without attributes.
     */
    int mStarRid = R.drawable.item_star_1;
    int mDarkStarRid = R.drawable.item_star_0;
    int mHalfStarRid = R.drawable.item_star_half;

    public AppCommentScoreView(Context context) {
        this(context, null);
    }

    public AppCommentScoreView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppCommentScoreView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.app_comment_score_star, this);
        if (attrs != null) {
            // defStyle is passed as the default style attribute. Each attribute missing from the
            // XML falls back to the same drawable as the field default.
            TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.AppCommentScoreView, defStyle, 0);
            mStarRid = a.getResourceId(R.styleable.AppCommentScoreView_scoreStarFull, R.drawable.item_star_1);
            mDarkStarRid = a.getResourceId(R.styleable.AppCommentScoreView_scoreStarDark, R.drawable.item_star_0);
            mHalfStarRid = a.getResourceId(R.styleable.AppCommentScoreView_scoreStarHalf, R.drawable.item_star_half);
            a.recycle();
        }
    }

    /**
     * Stars below the integer part are full and the rest dark. The star at that index then shows
     * the fraction: below 0.3 it stays dark, below 0.6 it becomes half, otherwise full. For 3.4,
     * stars 0 to 2 are full, star 3 half and star 4 dark; for 3.7, star 3 is full. Scores of 5 or
     * more skip the fraction step and show five full stars.
     */
    public void setScore(float score) {
        final int intnum = (int) score;
        final float floatnum = score - intnum;
        int count = 5;

        for (int i = 0; i < count; ++i) {
            // Expects the inflated layout to supply at least five ImageView children in order.
            ImageView img = (ImageView) getChildAt(i);
            if (i < intnum)
                img.setImageResource(mStarRid);
            else
                img.setImageResource(mDarkStarRid);
        }
        if (intnum < count && floatnum > 0) {
            final ImageView img = (ImageView) getChildAt(intnum);
            if (floatnum < 0.3)
                return;
            else if (floatnum < 0.6)
                img.setImageResource(mHalfStarRid);
            else
                img.setImageResource(mStarRid);
        }
    }
}
