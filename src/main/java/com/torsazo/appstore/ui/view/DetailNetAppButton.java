/*
 * A TextView used as an app's action button. It maps a WatchApp's loadState and downloadState to a
 * label, text color and background, and passes clicks to ItemActions callbacks. setUpAppStatus
 * stores the app, restyles the button through setOnlineItemInfo and attaches the click listener.
 * optAction later branches on the same fields, so the label shown and the callback fired stay in
 * step. While a download runs, the background is transparent and onDraw paints a filled progress
 * rect and a stroked border under the text, and animProgress moves the fill smoothly by animating
 * drawingRect.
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
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;

/**
 * 网络应用按钮
 */
public class DetailNetAppButton extends TextView {

    /**
     * Shared empty rect that means draw nothing: onDraw skips any rect whose width is not
     * positive, so assigning this hides the fill or the border.
     */
    private static final RectF ZERO_RECT = new RectF(0, 0, 0, 0);
    /**
     * 相当于藕的 外沿
     */
    protected Paint boundPaint;
    /**
     * Fills drawingRect with the download background color; unlike boundPaint it keeps the default
     * fill style.
     */
    protected Paint backgroundPaint;
    /**
     * 当前的进度
     */
    protected RectF drawingRect;
    /**
     * 整体边框 的 大小
     */
    protected RectF boundRect;

    /**
     * Last target fraction passed to animProgress, where 1 is the full width; it is used only to
     * ignore a repeat call with the same value.
     */
    private float mProgress = 0;
    /**
     * The running progress animation, kept so that a new target or a state change can cancel it
     * before it writes drawingRect again.
     */
    private ValueAnimator mValueAnimator;


    ItemActions mUiCallbacks;
    WatchApp mWatchApp;

    public DetailNetAppButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        final int boundColor = getResources().getColor(R.color.net_app_btn_bound);
        final int downBgColor = getResources().getColor(R.color.net_app_btn_down_bg);

        boundPaint = new Paint(Color.BLACK);
        backgroundPaint = new Paint(Color.BLACK);

        boundPaint.setColor(boundColor);

        boundPaint.setAntiAlias(true);
        boundPaint.setDither(true);
        boundPaint.setStyle(Paint.Style.STROKE);

        backgroundPaint.setColor(downBgColor);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setDither(true);
        drawingRect = ZERO_RECT;
        boundRect = ZERO_RECT;
    }

    /**
     * Order matters: the fill goes first, the border over it, then super.onDraw draws the text on
     * top of both. Both shapes use a 4 px corner radius.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (drawingRect != null && drawingRect.width() > 0) {
            canvas.drawRoundRect(drawingRect, 4f, 4f, backgroundPaint);
        }

        if (boundRect != null && boundRect.width() > 0) {
            canvas.drawRoundRect(boundRect, 4f, 4f, boundPaint);
        }
        super.onDraw(canvas);
    }

    public void setUpAppStatus(WatchApp watchApp) {
        // The app must be stored before setOnlineItemInfo runs, because that method reads its
        // fields directly.
        this.mWatchApp = watchApp;
        setOnlineItemInfo();
        invalidate();
        // The same listener instance is attached on every call, so rebinding never stacks
        // handlers.
        setOnClickListener(this.listener);
    }

    public void setUiCallBack(ItemActions uiCallbacks) {
        this.mUiCallbacks = uiCallbacks;
    }

    /**
     * 下载状态
     */
    private void setOnlineItemInfo() {
        // Re-enable first, because setInstalledDraw disables the button and a later state on the
        // same view must be clickable again.
        this.setEnabled(true);
        // Cancel any progress animation, or its updates would keep overwriting drawingRect after
        // the styling below resets it.
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }

        // An active downloadState takes precedence over loadState unless loadState is 1.
        // refreshDownStatus ignores Failed, so that case is styled right after it. When
        // downloadState is null and loadState is not 0, 1 or 4, nothing is restyled and the
        // previous text and look remain.
        if (mWatchApp.downloadState != null && mWatchApp.loadState != 1) {
            refreshDownStatus(mWatchApp.downloadState);

            if (mWatchApp.downloadState == DownloadState.Failed) {
                this.setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            }
        } else if (mWatchApp.loadState == 1) {// 正常的下载安装 都处理完了，缺少，已安装
            this.setText(getResources().getString(R.string.app_installed));
            setInstalledDraw();// 已安装的 标志位
        } else if (mWatchApp.loadState == 0) { // 未下载时状态
            this.setText(getResources().getString(R.string.app_download));
            setDownStatusDraw();
        } else if (mWatchApp.loadState == 4) {// 有更新的状态
            this.setText(getResources().getString(R.string.app_update));
            setInstallStatusDraw();
        }
        // 其他状态待补充
    }

    /**
     * 刷新当前的下载状态
     */
    private void refreshDownStatus(DownloadState state) {
        // Downloading and Waiting both show the cancel text with the progress drawing, while
        // Paused falls back to the download look. Any other value changes nothing here.
        switch (state) {
            case Failed:
                break;
            case Finished:
                this.setText(getResources().getString(R.string.app_install));
                setInstallStatusDraw();
                break;
            case Paused:
                this.setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
                break;
            case Downloading:
                this.setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            case Waiting:
                this.setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            default:
                break;
        }
    }

    /**
     * 已安装的状态
     */
    void setInstalledDraw() {
        this.setTextColor(getResources().getColor(R.color.text_black));
        this.setBackground(
                getResources().getDrawable(R.drawable.net_app_btn_installed_rect));
        // Disabled so clicks do nothing in the installed look; setOnlineItemInfo enables the
        // button again on the next binding.
        this.setEnabled(false);
        boundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
    }

    /**
     * 需要下载的样式
     */
    void setDownStatusDraw() {
        this.setTextColor(getResources().getColor(R.color.text_white));
        // Clearing both rects lets the selector drawable show without a leftover progress bar from
        // an earlier download.
        boundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        this.setBackground(
                getResources().getDrawable(R.drawable.net_app_btn_down_selector));
    }

    /**
     * 需要应用的效果
     */
    void setInstallStatusDraw() {
        this.setTextColor(getResources().getColor(R.color.text_white));
        boundRect = ZERO_RECT;
        drawingRect = ZERO_RECT;
        this.setBackground(
                getResources().getDrawable(R.drawable.net_app_btn_install_selector));
    }

    /**
     * 下载过程中的动画实现
     */
    void setDowningStatusDraw() {
        this.setTextColor(getResources().getColor(R.color.text_black));
        // At first layout the width is still 0, so the rects below would be empty. The pre-draw
        // listener rebuilds the border from the measured size before the first draw, removes
        // itself and returns true so the draw goes ahead.
        if (getWidth() == 0) {
            // 防止刚开始初始化的时候，因为控件的大小没有，呈现问题
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    boundRect = new RectF(0, 0, getWidth(), getHeight());
                    invalidate();
                    return true;
                }
            });
        }
        // This still runs when the width is 0. The rect is then empty and onDraw skips it until
        // the pre-draw listener replaces it, and only the border is rebuilt there, not the fill.
        boundRect = new RectF(0, 0, getWidth(), getHeight());
        // A zero or negative percent leaves no fill.
        if (mWatchApp.downloadPercent > 0) {
            // downloadPercent is read as a percentage of the width, e.g. width 200 and downloadPercent 40
            // give an 80 px fill.
            float width = getWidth() * (mWatchApp.downloadPercent * 1.0f / 100);

            drawingRect = new RectF(0, 0, width, getHeight());
        } else {
            drawingRect = ZERO_RECT;
        }
        // A transparent background lets only the rects drawn in onDraw show behind the text.
        this.setBackgroundColor(getResources().getColor(R.color.transparent));
    }

    View.OnClickListener listener = new OnClickListener() {
        @Override public void onClick(View v) {
            optAction();
        }
    };

    /**
     * <p/>
     * 传递事件给上层处理
     */
    public void optAction() {
        if (mUiCallbacks != null) {
            // The branches follow setOnlineItemInfo. A paused download resumes like a failed one,
            // and an update uses the same call as a first download.
            if (mWatchApp.downloadState != null && mWatchApp.loadState != 1) {
                switch (mWatchApp.downloadState) {
                    case Failed://下载失败
                        mUiCallbacks.downloadApp(mWatchApp);
                        break;
                    case Finished: // 下载完成
                        mUiCallbacks.installApp(mWatchApp);
                        break;
                    case Paused: // 下载中止
                        mUiCallbacks.downloadApp(mWatchApp);
                        break;
                    case Downloading:
                        mUiCallbacks.cancelDownload(mWatchApp);
                        break;
                    case Waiting:
                        mUiCallbacks.cancelDownload(mWatchApp);
                        break;
                    default:
                        break;
                }
            } else if (mWatchApp.loadState != 1) { //不为已安装
                if (mWatchApp.loadState == 0) {
                    mUiCallbacks.downloadApp(mWatchApp);
                } else if (mWatchApp.loadState == 4) { // 有更新的状态
                    mUiCallbacks.downloadApp(mWatchApp);
                }
            }
        }
    }

    /**
     * 进度动画
     */
    public void animProgress(float progress, long duration) {
        // A repeat call with the same target does nothing, so a running animation is not
        // restarted. Progress is a fraction, not a percent: width 200 and progress 0.5 give a 100
        // px target fill.
        if (this.mProgress != progress) {
            this.mProgress = progress;
            // 取消正在进行的动画，然后启动新动画
            if (mValueAnimator != null) {
                mValueAnimator.cancel();
            }
            // The width is read at call time, so if the view has not been laid out yet the target
            // rect is empty.
            float width = this.getWidth() * this.mProgress;
            RectF newRect = new RectF(0, 0, width, this.getHeight());
            // The animation starts from the current drawingRect, including ZERO_RECT, so the bar
            // moves on from where it is drawn now.
            mValueAnimator = ValueAnimator.ofObject(new RectFEvaluator(), drawingRect, newRect);
            mValueAnimator.setDuration(duration);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame replaces drawingRect with the interpolated rect and redraws, so
                    // the fill changes at a constant rate over the given duration.
                    drawingRect = (RectF) animation.getAnimatedValue();
                    DetailNetAppButton.this.invalidate();
                }
            });
            mValueAnimator.start();
        }
    }
}
