/*
 * Shows one app's install state as a labelled button and turns a click into the matching action.
 * setUpAppStatus stores the WatchApp, sets the label and background from its loadState and
 * downloadState, and attaches the click listener. optAction reads the same fields and calls
 * purchase, download, cancelDownload or installApp on the ItemActions given to setUiCallBack. A
 * click does nothing until setUiCallBack has run, and optAction reads mWatchApp without a null
 * check.
 */
package com.torsazo.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.payment.PaymentUtil;

public class DownloadButton extends TextView {
    /**
     * Receives the actions a click triggers; while it is null, optAction returns without acting.
     */
    AppListController.ItemActions mUiCallbacks;
    WatchApp mWatchApp;
    private ValueAnimator mValueAnimator;
    private float mProgress = 0f;
    private static final double CONSTANT = 1024 * 1024;

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Delegates to optAction, which reads the mWatchApp field, so a click acts on the app bound
     * most recently, not the one bound when the listener was attached.
     */
    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            optAction();
        }
    };

    /**
     * The listener is attached only here, after label and background are set, so the view ignores
     * clicks until an app has been bound.
     */
    public void setUpAppStatus(WatchApp watchApp) {
        this.mWatchApp = watchApp;
        setOnlineItemInfo();
        setOnClickListener(listener);
    }

    public void setUiCallBack(AppListController.ItemActions callbacks) {
        this.mUiCallbacks = callbacks;
    }

    // loadState: 1 = installed, 0 = not installed, 4 = update available
    private void setOnlineItemInfo() {
        // Re-enabled on each bind because setInstalledDraw disables the view; a recycled button
        // that showed an installed app would otherwise stay unclickable.
        setEnabled(true);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        // loadState 1 takes this branch even when a download state is set, so installed always
        // wins. A null downloadState means the label comes from loadState alone. Any loadState
        // other than 0, 1 or 4 sets nothing and keeps the previous text and background.
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                setText(getResources().getString(R.string.app_installed));
                setInstalledDraw();
            } else if (mWatchApp.loadState == 0) {
                // An unpaid app shows its formatted price instead of the download text, and
                // optAction sends the same case to purchase.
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
            // Failed hits the switch's default in refreshDownStatus and is handled right after it:
            // a Failed download shows the download label and background, the same as Paused.
            refreshDownStatus(mWatchApp.downloadState);
            if (mWatchApp.downloadState == DownloadState.Failed) {
                setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            }
        }
    }

    private void refreshDownStatus(DownloadState state) {
        // Waiting and Downloading both show the cancel text because a click in either state
        // cancels the download.
        switch (state) {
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
            default:
                break;
        }
    }

    void setInstalledDraw() {
        // Disabled so that an installed app ignores clicks; setOnlineItemInfo enables it again on
        // the next bind.
        setEnabled(false);
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.download_btn_installed_normal));
        setTextColor(0xffffffff);
    }

    void setDownStatusDraw() {
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.download_btn_down_normal));
    }

    void setInstallStatusDraw() {
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.download_btn_install_normal));
    }

    void setUpdateStatusDraw() {
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.download_btn_update_normal));
    }

    void setDowningStatusDraw() {
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.download_btn_down_normal));
    }

    void setNeedPayStatusDraw() {
        RippleDrawableCompBat.setBackground(this, getResources().getDrawable(R.drawable.home_download_btn_update_normal));
    }

    /**
     * Follows setOnlineItemInfo branch for branch, so the click matches the label. Paused resumes
     * the download like Failed; unlisted states do nothing.
     */
    public void optAction() {
        if (null == mUiCallbacks) {
            return;
        }
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                // already installed: nothing to do
            } else if (mWatchApp.loadState == 0) {
                if (!PaymentUtil.isPaid(mWatchApp)) {
                    mUiCallbacks.purchase(getContext(), mWatchApp);
                } else {
                    // A paid, not-installed app is logged for usage and then downloaded. The
                    // download is recorded in StatsTracker under a "detail" ListPage keyed by the
                    // app's id.
                    UsageTracker.logDownloadInAppPage(getContext().getApplicationContext());
                    mUiCallbacks.download(mWatchApp);
                    StatsTracker.getInstance().recordDownload(new StatsTracker.ListPage("detail", mWatchApp.appInfo.getId()), mWatchApp.appInfo);
                }
            } else if (mWatchApp.loadState == 4) {
                // An update with PaymentUtil.isPaid false goes to purchase, even though the label
                // drawn for loadState 4 is the update text, not a price.
                if (!PaymentUtil.isPaid(mWatchApp)) {
                    mUiCallbacks.purchase(getContext(), mWatchApp);
                } else {
                    mUiCallbacks.download(mWatchApp);
                }
            }
        } else {
            switch (mWatchApp.downloadState) {

                case Waiting:
                    mUiCallbacks.cancelDownload(mWatchApp);
                    break;
                case Downloading:
                    mUiCallbacks.cancelDownload(mWatchApp);
                    break;
                case Finished:
                    mUiCallbacks.installApp(mWatchApp);
                    break;
                case Paused:
                case Failed:
                    mUiCallbacks.download(mWatchApp);
                    break;
                default:
                    break;
            }
        }
    }

    public void animProgress(float progress, long time) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int giveWidth = MeasureSpec.getSize(widthMeasureSpec);
        int giveHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Width and height must be exact sizes or unconstrained; AT_MOST, which wrap_content
        // usually yields, throws. The view then takes the given size as it is.
        if (widthMode == MeasureSpec.AT_MOST) {
            throw new IllegalStateException("NetAppButton cannot have a WRAP_CONTENT property");
        }

        if (heightMode == MeasureSpec.AT_MOST) {
            throw new IllegalStateException("NetAppButton cannot have a WRAP_CONTENT property");
        }

        // The spec sizes replace what super.onMeasure computed. For example, EXACTLY 240 by 96
        // pixels gives a 240 by 96 view whatever the text length. Under UNSPECIFIED, the size
        // carried in the spec is used as it is.
        setMeasuredDimension(giveWidth, giveHeight);
    }
}
