/*
 * Shows one app's download and install state as a labelled button and turns clicks into actions on
 * an ItemActions callback. setUpAppStatus stores the app, picks a label and look from loadState
 * and downloadState, and attaches the click listener. optAction maps the same states to download,
 * install or cancel. In the waiting and downloading looks, onDraw strokes a rounded border plus a
 * dashed stroke along mPath whose visible length follows mCurrentProgress. Every other look zeroes
 * the progress and the border rect, so only the background drawable shows.
 */
package com.torsazo.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;

/**
 * Net app button and its status.
 */
public class ListNetAppButton extends TextView {

    public ListNetAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // checkColor goes to the border paint and downColor to the progress stroke.
        final int checkColor = getResources().getColor(R.color.net_app_btn_bound);
        final int downColor = getResources().getColor(R.color.net_app_btn_down_bg);
        mPaintWidth = getResources().getDimensionPixelSize(R.dimen.home_list_card_item_opt_bound_width);
        // The far edges sit one stroke width short of the item size, so the rect mirrors the
        // mPaintWidth inset on the near side. With a width of 100 and a stroke of 4, x runs from 4
        // to 96.
        mWidth = getResources().getDimensionPixelSize(R.dimen.home_list_card_item_opt_width) - mPaintWidth;
        mHeight = getResources().getDimensionPixelSize(R.dimen.home_list_card_item_opt_height) - mPaintWidth;
        boundPaint = new Paint();
        backgroundPaint = new Paint();
        boundPaint.setColor(checkColor);
        boundPaint.setAntiAlias(true);
        boundPaint.setStyle(Paint.Style.STROKE);
        boundPaint.setStrokeWidth(mPaintWidth);
        backgroundPaint.setColor(downColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(mPaintWidth);

        // An empty rect means no border, because onDraw skips rects of zero width.
        boundRect = ZERO_RECT;
        mRoundRadius = getResources().getDimensionPixelSize(R.dimen.home_list_card_item_opt_radius);

        RectF rect = new RectF(mPaintWidth, mPaintWidth, mWidth, mHeight);
        mPath = new Path();
        RectF topLeftCorner = new RectF(mPaintWidth, mPaintWidth, mRoundRadius + mPaintWidth, mRoundRadius + mPaintWidth);
        // addArc starts its own contour, a quarter arc over the top-left corner box.
        mPath.addArc(topLeftCorner, 180, 90);

        mPath.moveTo(mPaintWidth, (mHeight + mPaintWidth) / 2);

        // The clockwise outline matches the rect that setDowningStatusDraw gives boundRect, so the
        // progress stroke follows the border.
        mPath.addRoundRect(rect, mRoundRadius,
                mRoundRadius, Path.Direction.CW);

        // onDraw uses this length, summed over all contours of the path, as both the dash and the
        // gap interval.
        PathMeasure pathMeasure = new PathMeasure(mPath, true);
        // The do-while counts the first contour before nextContour advances. forceClosed adds the
        // closing segment of each contour.
        do {
            mPathLength += pathMeasure.getLength();
        } while (pathMeasure.nextContour());
    }

    protected Paint boundPaint;
    protected Paint backgroundPaint;
    private static final RectF ZERO_RECT = new RectF(0, 0, 0, 0);
    protected RectF boundRect;

    private ValueAnimator mValueAnimator;

    private int mRoundRadius;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the downloading look gives boundRect a width.
        if (boundRect != null && boundRect.width() > 0) {
            canvas.drawRoundRect(boundRect, mRoundRadius, mRoundRadius, boundPaint);
        }
        if (mCurrentProgress > 0) {
            Log.d("path_anim", "current progress " + mCurrentProgress);
            // The phase is the length times (1 - progress). With a length of 400 and progress 0.25
            // the phase is 300, so the first 100 px are dash and the rest is gap, which strokes a
            // quarter of the path.
            DashPathEffect effect = new DashPathEffect(new float[]{mPathLength, mPathLength}, mPathLength - mPathLength * mCurrentProgress);
            // The effect on the shared paint is replaced on every draw, so it always matches the
            // current progress.
            backgroundPaint.setPathEffect(effect);
            canvas.drawPath(mPath, backgroundPaint);
        }
    }

    WatchApp mWatchApp;
    private float mProgress = 0.f;
    /**
     * This is a 0..1 fraction read by onDraw; any value above 0 turns on the progress stroke.
     */
    private float mCurrentProgress = 0.f;
    private int mPaintWidth;
    private int mWidth;
    private int mHeight;
    Path mPath;
    float mPathLength = 0;

    public void setUpAppStatus(WatchApp app) {
        // The click listener is attached only here, so clicks reach optAction only after the first
        // call.
        mWatchApp = app;
        setOnlineItemInfo();
        invalidate();
        setOnClickListener(listener);
    }

    AppListController.ItemActions mUiCallbacks;

    public void setUiCallBack(AppListController.ItemActions callbacks) {
        mUiCallbacks = callbacks;
    }

    View.OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            optAction();
        }
    };

    private void setOnlineItemInfo() {
        // Enabling comes first because setInstalledDraw disables the view, and an earlier
        // installed state would otherwise leave it disabled.
        setEnabled(true);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        // With no download state, or once installed, the label comes from loadState: 1 is
        // installed, 0 is download and 4 is update. Any other value leaves the text and look
        // unchanged.
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                setText(getResources().getString(R.string.app_installed));
                setInstalledDraw();
            } else if (mWatchApp.loadState == 0) {
                setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            } else if (mWatchApp.loadState == 4) {
                setText(getResources().getString(R.string.app_update));
                setInstallStatusDraw();
            }
        } else {
            refreshDownStatus(mWatchApp.downloadState);
            // refreshDownStatus has no Failed case, so a failed download gets the download label
            // and look here.
            if (mWatchApp.downloadState == DownloadState.Failed) {
                setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            }
        }
    }

    private void refreshDownStatus(DownloadState downState) {
        // Waiting and Downloading share the app_cancle label and the downloading look.
        switch (downState) {
            case Waiting:
                setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            case Downloading:
                setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            case Paused:
                setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
                break;
            case Finished:
                setText(getResources().getString(R.string.app_install));
                setInstallStatusDraw();
                break;
        }
    }

    void setInstalledDraw() {
        mCurrentProgress = 0;
        setTextColor(getResources().getColor(R.color.text_black));
        setBackground(getResources().getDrawable(R.drawable.list_net_app_btn_installed_rect));
        // Disabling also stops clicks, so the installed state takes no action.
        setEnabled(false);
        boundRect = ZERO_RECT;
    }

    void setDownStatusDraw() {
        mCurrentProgress = 0;
        setTextColor(getResources().getColor(R.color.text_white));
        boundRect = ZERO_RECT;
        setBackground(getResources().getDrawable(R.drawable.list_net_app_btn_down_selector));
    }

    void setInstallStatusDraw() {
        mCurrentProgress = 0;
        setTextColor(getResources().getColor(R.color.text_white));
        boundRect = ZERO_RECT;
        setBackground(getResources().getDrawable(R.drawable.list_net_app_btn_install_selector));
    }

    void setDowningStatusDraw() {
        setTextColor(getResources().getColor(R.color.text_black));
        // Before layout the width is 0, so a pre-draw listener sets the border again just before
        // the first draw, then removes itself.
        if (getWidth() == 0) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    // This uses the constructor's fixed dimensions, not the laid-out size.
                    boundRect = new RectF(mPaintWidth, mPaintWidth, mWidth, mHeight);
                    invalidate();
                    return true;
                }
            });
        }
        boundRect = new RectF(mPaintWidth, mPaintWidth, mWidth, mHeight);
        // downloadPercent is a percentage; onDraw strokes that fraction of the path, the scale
        // animProgress sets.
        mCurrentProgress = mWatchApp.downloadPercent / 100f;
        // The transparent background leaves only the border, the progress stroke and the text
        // visible.
        setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    /**
     * Does nothing until a callback is set. Paused resumes the download like Failed; clicks in the
     * installed state trigger no action.
     */
    public void optAction() {
        if (mUiCallbacks == null) {
            return;
        }
        // This uses the same state split as setOnlineItemInfo, so the action matches the label
        // shown.
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState != 1) {
                // loadState 0 and loadState 4 both start a download.
                if (mWatchApp.loadState == 0) {
                    mUiCallbacks.download(mWatchApp);
                } else if (mWatchApp.loadState == 4) {
                    mUiCallbacks.download(mWatchApp);
                }
            }
        } else {
            // Finished installs the app, Paused and Failed download again, and Waiting and
            // Downloading cancel.
            switch (mWatchApp.downloadState) {
                case Finished:
                    mUiCallbacks.install(mWatchApp);
                    break;
                case Paused:
                case Failed:
                    mUiCallbacks.download(mWatchApp);
                    break;
                case Waiting:
                    mUiCallbacks.cancel(mWatchApp);
                    break;
                case Downloading:
                    mUiCallbacks.cancel(mWatchApp);
                    break;
            }
        }
    }

    /**
     * The argument is a 0..1 fraction, since onDraw multiplies it by the path length: 0.5 strokes
     * half the path. A value equal to the last one is skipped, and the change shows at once with
     * no animation.
     */
    public void animProgress(float startProgress, final long duration) {
        if (!(mProgress == startProgress)) {
            mProgress = startProgress;
            mCurrentProgress = startProgress;
            invalidate();
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // WRAP_CONTENT normally arrives as AT_MOST, so either dimension in that mode throws.
        if (widthMode == MeasureSpec.AT_MOST) {
            throw new IllegalStateException("NetAppButton cannot have a WRAP_CONTENT property");
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            throw new IllegalStateException("NetAppButton cannot have a WRAP_CONTENT property");
        }
        // The spec sizes are used as they are and override TextView's own measurement. With an
        // UNSPECIFIED spec the size may be 0.
        setMeasuredDimension(widthSize, heightSize);
    }
}
