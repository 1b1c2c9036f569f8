/*
 * Shows its image through a circular mask that widens as the view slides down and shrinks as it
 * slides up and away. Each of the three animation methods drives mCurrentMarginTop. That value
 * sets the circle's size in paintMaskCanvas and is also written to the RelativeLayout topMargin,
 * so the parent must be a RelativeLayout. onSizeChanged builds the mask and image bitmaps that
 * onDraw composites. invalidate marks the cached composite stale, so the next onDraw redraws the
 * image and cuts it with the mask. The listener set through setFinishListener learns when
 * expanding or collapsing ends.
 */
package com.torsazo.appstore.ui.view.selectversion;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torsazo.appstore.R;

public class PorterImageView extends ImageView {

    private final static String TAG = PorterImageView.class.getSimpleName();
    /**
     * DST_IN keeps the destination pixels scaled by the source alpha, so drawing the mask over the
     * image leaves the image only where the circle is painted.
     */
    private final static PorterDuffXfermode PORTER_DUFF_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

    /**
     * True while the cached drawableBitmap is out of date; it starts true so that the first onDraw
     * builds it.
     */
    private boolean invalidated = true;
    private boolean square = false;
    private Bitmap maskBitmap;
    private Paint maskPaint;
    private Canvas maskCanvas;
    private Bitmap drawableBitmap;
    private Paint drawablePaint;
    private Canvas drawableCanvas;
    private Drawable shape;

    /**
     * Collapsed height: 45% of the screen height below the notification bar. It is also the
     * measured height and the y at which the mask circle's lowest point rests.
     */
    private float mStartHeight = 0;
    private float mHeight = 0;
    private float mWidth;

    /**
     * Each animation method cancels this animator before replacing it, so at most one of expand,
     * collapse and cancel runs at a time.
     */
    private ValueAnimator mValueAnimator;
    /**
     * Animated offset in pixels, shared by the layout margin and the mask radius.
     */
    private float mCurrentMarginTop;

    private int mNotifiBarHeight;

    /**
     * Selects the radius formula in paintMaskCanvas: true grows the circle while expanding, false
     * shrinks it while collapsing.
     */
    private boolean expend = true;
    private final RectF rect = new RectF();
    private float mStartRectWidth = 70;

    private VersionSelectListener mVersionSelectListener;

    private Matrix matrix;
    /**
     * Extra downward distance that centres the view in the screen area below the notification bar.
     */
    private float mAnimHeight;

    /**
     * expend and back are plain aliases for expendAnim and backAnim.
     */
    public void expend() {
        expendAnim();
    }

    public void back() {
        backAnim();
    }

    /**
     * onExpanded follows the end of expendAnim and onBackFinished the end of backAnim; cancleAnim
     * adds no listener for either.
     */
    public interface VersionSelectListener {//展开结束，折叠结束
        void onExpanded();

        void onBackFinished();
    }

    public PorterImageView(Context context) {
        super(context);
        setup(context, null, 0);
    }

    public PorterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context, attrs, 0);
    }

    public PorterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context, attrs, defStyleAttr);
    }

    private void setup(Context context, AttributeSet attrs, int defStyleAttr) {
        mNotifiBarHeight = context.getResources().getDimensionPixelSize(R.dimen.notification_bar_height);
        matrix = new Matrix();
        shape = getResources().getDrawable(R.drawable.sys_ticwear_mark);
        mHeight = context.getResources().getDisplayMetrics().heightPixels;
        mWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Geometry comes from the screen metrics, not from the parent. Example: a 480 x 800 screen
        // with a 40 px bar gives mStartHeight = 760 * 0.45 = 342.
        mStartHeight = (mHeight - mNotifiBarHeight) * 0.45f;
        // Continuing the example, mAnimHeight = 380 - 171 = 209. The top then lands at 40 + 209 =
        // 249, and 249 + 342 / 2 = 420, the midpoint of 40..800.
        mAnimHeight = (mHeight - mNotifiBarHeight) / 2 - mStartHeight / 2;

        // FIT_CENTER is ImageView's default, so an image with no scale type set in XML is cropped
        // to fill the view instead of letterboxed.
        if (getScaleType() == ScaleType.FIT_CENTER) {
            setScaleType(ScaleType.CENTER_CROP);
        }
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN reads only the alpha of maskPaint; opaque black marks the visible area.
        maskPaint.setColor(Color.BLACK);

    }

    private void initView() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.topMargin += 10;
        setLayoutParams(layoutParams);
    }


    @Override
    public void invalidate() {
        // Every invalidate, including those sent by the animators, makes onDraw rebuild the
        // composite with the current mask.
        this.invalidated = true;
        super.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        createMaskCanvas(w, h, oldw, oldh);
    }


    // create mask canvas with shape and custom paint of given size
    private void createMaskCanvas(int width, int height, int oldWidth, int oldHeight) {
        // Both bitmaps are reallocated only for a positive size, and only when the mask is missing
        // or the size changed. A zero-sized pass keeps the old bitmaps.
        boolean sizeChanged = width != oldWidth || height != oldHeight;
        boolean isValidSize = width > 0 && height > 0;
        boolean maskIsNotReady = maskCanvas == null || sizeChanged;

        if (isValidSize && maskIsNotReady) {
            maskCanvas = new Canvas();
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            maskCanvas.setBitmap(maskBitmap);
            // After reset, paintMaskCanvas draws the current circle into the fresh mask, so the
            // new size keeps the animation state.
            maskPaint.reset();
            paintMaskCanvas();

            drawableCanvas = new Canvas();
            drawableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawableCanvas.setBitmap(drawableBitmap);
            drawablePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // The new drawable bitmap is blank, so the composite has to be rebuilt.
            invalidated = true;
        }
    }

    /**
     * The radius starts at the larger of mStartHeight and the screen width and moves with
     * mCurrentMarginTop. With the example numbers, expanding grows it from 480 at offset 0 to 480
     * + 209 / 209 * 2000 = 2480 at the end. Collapsing shrinks it by offset / 342 * 1000, which
     * reaches zero near offset 164.
     */
    protected void paintMaskCanvas() {
        float radius;
        if (this.expend) {
            radius = (Math.max(mStartHeight, mWidth) + mCurrentMarginTop / (mAnimHeight) * 10 * 200);
        } else {
            radius = (Math.max(mStartHeight, mWidth) - mCurrentMarginTop / (mStartHeight) * 10 * 100);

        }
        // A negative radius is replaced by 5 px, leaving a dot. Example: collapsing at offset 342
        // gives 480 - 1000 = -520, which is drawn as 5.
        if (radius < 0) {
            radius = 5;
        }
        Log.d("anim", "radius: " + radius);
        // The mask is cleared first, so only this circle shows, also when it is smaller than the
        // last one.
        maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // With its centre at y = mStartHeight - radius, the circle's lowest point sits at the
        // bottom middle of the view, so a larger radius shows a flatter, wider arc.
        maskCanvas.drawCircle(mWidth / 2, mStartHeight - radius, radius, maskPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // In edit mode (layout preview) the plain ImageView drawing is used. At run time the image
        // is composited in an offscreen layer, whose save count sc the finally block restores even
        // when drawing throws.
        if (!isInEditMode()) {
            // save the canvas state
            int sc = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);

            try {
                // The composite is rebuilt only when a drawable exists; with none, invalidated
                // stays true and the check below draws nothing.
                if (invalidated) {
                    Drawable drawable = getDrawable();
                    if (drawable != null) {
                        invalidated = false;
                        // The image matrix applies the scale type, such as the CENTER_CROP set in
                        // setup. Restoring to the saved count keeps the matrix from building up on
                        // drawableCanvas across rebuilds.
                        Matrix imageMatrix = getImageMatrix();
                        if (imageMatrix == null) {
                            drawable.draw(drawableCanvas);
                        } else {
                            int drawableSaveCount = drawableCanvas.getSaveCount();
                            drawableCanvas.save();
                            drawableCanvas.concat(imageMatrix);
                            drawable.draw(drawableCanvas);
                            drawableCanvas.restoreToCount(drawableSaveCount);
                        }

                        // reset clears the state left by the previous plain blit before DST_IN is
                        // set.
                        drawablePaint.reset();
                        drawablePaint.setFilterBitmap(false);
                        drawablePaint.setXfermode(PORTER_DUFF_XFERMODE);
                        // Drawing the mask last cuts the image that was just drawn down to the
                        // circle.
                        drawableCanvas.drawBitmap(maskBitmap, 0, 0, drawablePaint);
                    }
                }

                if (!invalidated) {
                    // The xfermode is removed so the finished bitmap is drawn over the canvas
                    // normally.
                    drawablePaint.setXfermode(null);
                    canvas.drawBitmap(drawableBitmap, 0, 0, drawablePaint);
                }
            } catch (Exception e) {
                // Any exception raised while drawing is logged with the view id instead of being
                // thrown to the view system.
                String errorMessage = "Exception occured while drawing " + getId();
                Log.e(TAG, errorMessage, e);
            } finally {
                canvas.restoreToCount(sc);
            }
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Ignores the measure specs after the parent call and reports the screen width by
        // mStartHeight, 480 x 342 in the example.
        setMeasuredDimension(Math.round(mWidth), Math.round(mStartHeight));
    }

    /**
     * Eases the offset from wherever it is back to 0 in 200 ms with expend true. The mask radius
     * therefore returns to its starting size, and topMargin returns to the bar height. Neither
     * callback is attached here.
     */
    public void cancleAnim() {
        // Animator.cancel also delivers onAnimationEnd, so cancelling a running expand or collapse
        // still runs that animation's end listener and callback.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = true;
        // Starting from the current offset keeps the view from jumping.
        mValueAnimator = ValueAnimator.ofFloat(mCurrentMarginTop, 0);
        mValueAnimator.setDuration(200);
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMarginTop = (float) animation.getAnimatedValue();
                paintMaskCanvas();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // The margin is the bar height plus the offset, so offset 0 places the view just
                // under the bar.
                layoutParams.topMargin = mNotifiBarHeight + Math.round(mCurrentMarginTop);
                setLayoutParams(layoutParams);
                PorterImageView.this.invalidate();
            }
        });
        mValueAnimator.start();
    }

    /**
     * Slides the view down by mAnimHeight over 500 ms while the mask circle grows; in the example
     * topMargin goes from 40 to 249.
     */
    public void expendAnim() {
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = true;
        // The offset restarts at 0 wherever a cancelled animation stopped.
        mCurrentMarginTop = 0;
        mValueAnimator = ValueAnimator.ofFloat(0, mAnimHeight);
        mValueAnimator.setDuration(500);
        mValueAnimator.setInterpolator(new AccelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMarginTop = (float) animation.getAnimatedValue();
                paintMaskCanvas();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                layoutParams.topMargin = mNotifiBarHeight + Math.round(mCurrentMarginTop);
                setLayoutParams(layoutParams);

                PorterImageView.this.invalidate();
            }
        });
        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // At the end the whole mask is filled so the full image shows. invalidate then
                // makes the next draw rebuild the composite, and onExpanded is called.
                rect.set(0, 0, mWidth, mStartHeight);
                maskCanvas.drawRect(rect, maskPaint);
                PorterImageView.this.invalidate();
                if (mVersionSelectListener != null) {
                    mVersionSelectListener.onExpanded();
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
     * With expend false, paintMaskCanvas uses the shrinking formula while the offset runs from 0
     * to mStartHeight over 500 ms with deceleration.
     */
    public void backAnim() {
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        this.expend = false;
        mCurrentMarginTop = 0;
        mValueAnimator = ValueAnimator.ofFloat(0, mStartHeight);
        mValueAnimator.setDuration(500);
        mValueAnimator.setInterpolator(new DecelerateInterpolator());
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mCurrentMarginTop = (float) animation.getAnimatedValue();
                Log.d("anim", "mCurrenTopMargin: " + mCurrentMarginTop);
                paintMaskCanvas();

                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // topMargin runs from 0 to -mStartHeight, so at the end the view, which is
                // mStartHeight tall, lies entirely above the parent's top edge.
                layoutParams.topMargin = -Math.round((float) animation.getAnimatedValue());
                setLayoutParams(layoutParams);
                PorterImageView.this.invalidate();
            }
        });

        mValueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The mask stays as the last update drew it; only the listener is told.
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
     * Only one listener is kept: a later call replaces it, and null stops the callbacks.
     */
    public void setFinishListener(VersionSelectListener versionSelectListener) {
        mVersionSelectListener = versionSelectListener;
    }
}
