/*
 * Shows one app's purchase, download and install state as a labelled button and forwards clicks to
 * an ItemActions callback. setUpAppStatus stores the app, picks the label and look from loadState,
 * payment status and downloadState, and attaches the click listener. optAction follows the same
 * split to purchase, download, install or cancel, and logs paid downloads through logDownEvent
 * with the list type and page from setListType. In the downloading look, onDraw paints a full-size
 * rounded track and a second rounded shape clipped to drawingRect, whose width tracks download
 * progress. animProgress animates that width.
 */
package com.torsazo.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.payment.PaymentUtil;
import com.torsazo.appstore.stats.StatsTracker;

/**
 * Net app button and its status. - Animation when download
 */
public class NetAppButton extends TextView {

    public NetAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        final int checkColor = getResources().getColor(R.color.net_app_btn_bound);
        final int downColor = getResources().getColor(R.color.net_app_btn_down_bg);
        backgroundPaint = new Paint(Color.BLACK);
        foregroundPaint = new Paint(Color.BLACK);
        // The track uses the bound color and the progress fill uses the down-background color.
        backgroundPaint.setColor(checkColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        foregroundPaint.setColor(downColor);
        foregroundPaint.setAntiAlias(true);
        foregroundPaint.setDither(true);

        // With every rect empty, onDraw paints only the text and background until the downloading
        // look sets them.
        drawingRect = ZERO_RECT;
        backgroundRect = ZERO_RECT;
        fullRect = ZERO_RECT;

        mRadius = getResources().getDimensionPixelOffset(R.dimen.net_btn_radius);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        RippleDrawableCompBat.createCenterRipple(this,
                getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0f);
    }

    protected RectF backgroundRect;
    protected RectF drawingRect;
    protected Paint backgroundPaint;
    protected Paint foregroundPaint;
    private RectF fullRect;

    private static final RectF ZERO_RECT = new RectF(0, 0, 0, 0);
    private ValueAnimator mValueAnimator;

    private int mRadius;

    @Override
    protected void onDraw(Canvas canvas) {
        // The custom shapes are painted before super.onDraw, so the label text lands on top of
        // them.
        if (backgroundRect != null && backgroundRect.width() > 0) {
            canvas.drawRoundRect(backgroundRect, mRadius, mRadius, backgroundPaint);
        }
        if (drawingRect != null && drawingRect.width() > 0) {
            canvas.save();
            // Clipping the full rounded shape keeps its left corners round and cuts the right end
            // straight. At 40% of a 200 px button, only x 0..80 is painted.
            canvas.clipRect(drawingRect);
            canvas.drawRoundRect(fullRect, mRadius, mRadius, foregroundPaint);
            canvas.restore();
        }
        super.onDraw(canvas);
    }


    WatchApp mWatchApp;
    /**
     * Holds the last fraction passed to animProgress, used to skip repeated values.
     */
    private float mProgress = 0.f;

    public void setUpAppStatus(WatchApp app) {
        mWatchApp = app;
        setOnlineItemInfo();
        // Clicks reach optAction only after this listener is attached.
        setOnClickListener(listener);
    }

    StatsTracker.ListPage mPage;
    String mListType;

    /**
     * Both values are read only by logDownEvent.
     */
    public void setListType(String listType, StatsTracker.ListPage page) {
        mListType = listType;
        mPage = page;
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
        // fullRect takes the view size at the time of this call. If the call comes before layout,
        // the rect is empty until the pre-draw listener of setDowningStatusDraw sets it.
        fullRect = new RectF(0, 0, getWidth(), getHeight());
        // This undoes the disabling done by setInstalledDraw when an earlier state was installed.
        setEnabled(true);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                setText(getResources().getString(R.string.app_installed));
                setInstalledDraw();
            } else if (mWatchApp.loadState == 0) {
                // For loadState 0, an unpaid app shows its formatted price and the pay look
                // instead of the download label.
                if (!PaymentUtil.isPaid(mWatchApp)) {
                    setText(PaymentUtil.formatPrice(getContext(), mWatchApp.appInfo));
                    setNeedPayStatusDraw();
                } else {
                    setText(getResources().getString(R.string.app_download));
                    setDownStatusDraw();
                }
            } else if (mWatchApp.loadState == 4) {
                setText(getResources().getString(R.string.app_update));
                setUpdateStatusDraw();
            }
        } else {
            refreshDownStatus(mWatchApp.downloadState);
            // refreshDownStatus has no Failed case, so Failed falls back to the download label and
            // look here.
            if (mWatchApp.downloadState == DownloadState.Failed) {
                setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            }
        }
    }

    private void refreshDownStatus(DownloadState downState) {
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
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_installed_normal));
        // A disabled view fires no click, so the installed state takes no action.
        setEnabled(false);
        backgroundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
    }

    void setDownStatusDraw() {
        backgroundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_down_normal));
    }

    void setUpdateStatusDraw() {
        backgroundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_update_normal));
    }

    void setInstallStatusDraw() {
        backgroundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_install_normal));
    }

    void setNeedPayStatusDraw() {
        backgroundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        // The pay look uses the same drawable as the update look.
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_update_normal));
    }

    void setDowningStatusDraw() {
        // Before layout the width is 0, so a pre-draw listener sets the track and the fill shape
        // again just before the first draw, then removes itself. It never updates drawingRect.
        if (getWidth() == 0) {
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    backgroundRect = new RectF(0, 0, getWidth(), getHeight());
                    fullRect = new RectF(0, 0, getWidth(), getHeight());
                    invalidate();
                    return true;
                }
            });

        }

        // Before layout this rect is empty until the pre-draw listener sets it.
        backgroundRect = new RectF(0, 0, getWidth(), getHeight());
        // downloadPercent is a percentage here. A value of 40 on a 200 px wide button fills 80 px. Zero
        // or less shows no fill.
        if (mWatchApp.downloadPercent > 0) {
            float x = getWidth() * (mWatchApp.downloadPercent * 1.00f / 100);
            drawingRect = new RectF(0, 0, x, getHeight());
        } else {
            drawingRect = ZERO_RECT;
        }
    }

    public void optAction() {
        if (mUiCallbacks == null) {
            return;
        }
        // This uses the same state split as setOnlineItemInfo, so the action matches the label.
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState != 1) {
                if (mWatchApp.loadState == 0) {
                    // Unpaid apps go to purchase for both loadState 0 and loadState 4. Only a paid
                    // loadState 0 download is logged.
                    if (!PaymentUtil.isPaid(mWatchApp)) {
                        mUiCallbacks.purchase(getContext(), mWatchApp);
                    } else {
                        mUiCallbacks.download(mWatchApp);
                        logDownEvent(mWatchApp);
                    }
                } else if (mWatchApp.loadState == 4) {
                    if (!PaymentUtil.isPaid(mWatchApp)) {
                        mUiCallbacks.purchase(getContext(), mWatchApp);
                    } else {
                        mUiCallbacks.download(mWatchApp);
                    }
                }
            }
        } else {
            // Finished installs the app, Paused and Failed download again, and Waiting and
            // Downloading cancel.
            switch (mWatchApp.downloadState) {
                case Finished:
                    mUiCallbacks.installApp(mWatchApp);
                    break;
                case Paused:
                case Failed:
                    mUiCallbacks.download(mWatchApp);
                    break;
                case Waiting:
                    mUiCallbacks.cancelDownload(mWatchApp);
                    break;
                case Downloading:
                    mUiCallbacks.cancelDownload(mWatchApp);
                    break;
            }
        }
    }

    private void logDownEvent(WatchApp watchApp) {
        // The click is recorded for every logged download. The per-list event below depends on
        // mListType.
        StatsTracker.getInstance().recordClick(mPage, watchApp.appInfo);
        // The constants sit on the left, so a null list type matches nothing. Unmatched types log
        // only the click.
        if ("hot_download".equals(mListType)) {
            UsageTracker.logHottestAppDownload(getContext().getApplicationContext());
        } else if ("new".equals(mListType)) {
            UsageTracker.logNewestAppDownload(getContext().getApplicationContext());
        } else if ("popular".equals(mListType)) {
            UsageTracker.logRisingAppDownload(getContext().getApplicationContext());
        } else if ("watchmust".equals(mListType)) {
            UsageTracker.logRecommendationAppDownload(getContext().getApplicationContext());
        }
    }

    /**
     * startProgress is a 0..1 fraction of the width. A value equal to the last one is ignored.
     */
    public void animProgress(float startProgress, final long duration) {
        if (!(mProgress == startProgress)) {
            mProgress = startProgress;
            // Cancelling the running animation keeps two animators from writing drawingRect at the
            // same time.
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }
            // A 200 px wide button at 0.4 gets a target width of 80 px.
            float x = getWidth() * mProgress;
            final RectF newRect = new RectF(0, 0, x, getHeight());
            // The animation starts from the current drawingRect, which may be a mid-animation
            // value, and values come from RectFEvaluator.
            mValueAnimator = ValueAnimator.ofObject(new RectFEvaluator(), drawingRect, newRect);
            mValueAnimator.setDuration(duration);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame replaces drawingRect and redraws, so onDraw clips to the new
                    // width.
                    drawingRect = (RectF) animation.getAnimatedValue();
                    invalidate();
                }
            });
            mValueAnimator.start();
        }
    }

}
