/*
 * Draws a black circle whose lowest point rests at the bottom middle of a view one screen wide and
 * one screen tall, and moves that view through a RelativeLayout topMargin. On the first layout the
 * view is pulled up so that only its bottom mStartHeight pixels show. expendAnim slides it down to
 * the parent's top while the circle widens, and backAnim slides it further down. mCurrentMargin is
 * shared by the animators and by onDraw, where it sets the radius. The listener set through
 * setFinishListener hears onExpanded and onBackFinished when those two animations end.
 */
package com.torsazo.appstore.ui.view.selectversion;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.torsazo.appstore.R;

public class SelectVersionTicwearBg extends View {

    private float mStartHeight = 0;//展开前高度
    /**
     * Upward offset of the collapsed state, the screen height minus mStartHeight; initLayout sets
     * it.
     */
    private float mStartMargin;
    private float mHeight = 0;
    private float mWidth;

    /**
     * Each animation method cancels this animator before replacing it, so only one of them runs at
     * a time.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Offset that onDraw reads for the radius; expand applies it to topMargin negated and collapse
     * applies it as is.
     */
    private float mCurrentMargin = 0;

    private int mNotifiBarHeight;

    private boolean expend = true;
    private final RectF rect = new RectF();
    private float startRectWidth = 70;

    private VersionSelectListener mVersionSelectListener;

    private Paint paint;
    private Matrix matrix;
    private Drawable shape;

    /**
     * expend and back are plain aliases for expendAnim and backAnim.
     */
    public void expend() {
        expendAnim();
    }

    public void back() {
        backAnim();
    }

    public interface VersionSelectListener {//展开结束，折叠结束
        void onExpanded();

        void onBackFinished();
    }

    public SelectVersionTicwearBg(Context context) {
        super(context);
        init(context);
    }

    public SelectVersionTicwearBg(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectVersionTicwearBg(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mNotifiBarHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_bar_height);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff000000);
        paint.setAntiAlias(true);
        paint.setDither(true);
        mHeight = context.getResources().getDisplayMetrics().heightPixels;
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Geometry follows the screen, not the parent. Example: a 480 x 800 screen with a 40 px
        // bar gives 760 * 0.45 = 342.
        mStartHeight = (mHeight - mNotifiBarHeight) * 0.45f;
        mCurrentMargin = 0;
    }

    /**
     * Limits initLayout to the first layout pass. setLayoutParams requests another layout, and
     * running initLayout again would snap the view back to its collapsed margin in the middle of
     * an animation.
     */
    boolean mIsInitLayout;

    private void initLayout() {
        // Example: mStartMargin = 800 - 342 = 458 and topMargin is -458, so the 800 px view ends
        // at y 342 and only its bottom 342 px show.
        mStartMargin = mHeight - mStartHeight;
        mCurrentMargin = mStartMargin;
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin = -Math.round(mStartMargin);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mIsInitLayout) {
            mIsInitLayout = true;
            initLayout();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        float radius;

        // The max term follows the visible height, mHeight - mCurrentMargin. The second term adds
        // up to 2000 px as the margin falls from mStartMargin to 0. Example: a margin of 458 gives
        // 480, 229 gives 571 + 1000 = 1571, and 0 gives 800 + 2000 = 2800.
        radius = Math.max(mHeight - mCurrentMargin, mWidth) + (1 - mCurrentMargin / mStartMargin) * 10 * 200;
        // With its centre at y = mHeight - radius, the circle's lowest point stays at the bottom
        // middle of the view, and growth flattens the arc above it.
        canvas.drawCircle(mWidth / 2, mHeight - radius, radius, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the screen width and height whatever the specs say, matching the mHeight used in
        // the margin math.
        setMeasuredDimension(Math.round(mWidth), Math.round(mHeight));
    }

    /**
     * Moves the offset from its current value to mStartHeight in 200 ms and only redraws.
     * topMargin is left untouched, so only the radius changes, and no end listener is added.
     */
    public void cancleAnim() {
        // cancel also runs the end listener of the animation it stops.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = true;
        mValueAnimator = ValueAnimator.ofFloat(mCurrentMargin, mStartHeight);
        mValueAnimator.setDuration(200);
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMargin = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mValueAnimator.start();
    }

    /**
     * The offset runs from mStartMargin to 0 over 500 ms with topMargin set to -offset. In the
     * example the view slides from -458 to 0 and the circle grows from 480 to 2800.
     */
    public void expendAnim() {
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = true;
        mCurrentMargin = 0;
        mValueAnimator = ValueAnimator.ofFloat(mStartMargin, 0);
        mValueAnimator.setDuration(500);
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMargin = (float) animation.getAnimatedValue();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.topMargin = -Math.round(mCurrentMargin);
                setLayoutParams(layoutParams);
                SelectVersionTicwearBg.this.invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // This also runs when a later animation call cancels the expand, because cancel
                // delivers onAnimationEnd.
                if (mVersionSelectListener != null) {
                    mVersionSelectListener.onExpanded();
                }
                rect.set(0, 0, mWidth, mHeight);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mValueAnimator.start();
    }

    /**
     * Collapses downward: expend is false and the run is linear over 500 ms. Unlike expand,
     * topMargin takes the offset with a positive sign.
     */
    public void backAnim() {
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = false;
        mCurrentMargin = 0;
        // topMargin goes from 0, where the expand left it, to mHeight, which pushes the view down
        // until its top reaches the screen bottom. Margins above mStartMargin make the onDraw
        // factor negative.
        mValueAnimator = ValueAnimator.ofFloat(0, mHeight);
        mValueAnimator.setDuration(500);
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMargin = (float) animation.getAnimatedValue();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.topMargin = Math.round(mCurrentMargin);
                setLayoutParams(layoutParams);

                SelectVersionTicwearBg.this.invalidate();
            }
        });

        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // As with expand, this also fires when another call cancels the collapse.
                if (mVersionSelectListener != null) {
                    mVersionSelectListener.onBackFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mValueAnimator.start();
    }


    /**
     * A single listener is kept: a new one replaces the old, and null silences both callbacks.
     */
    public void setFinishListener(VersionSelectListener versionSelectListener) {
        mVersionSelectListener = versionSelectListener;
    }
}
