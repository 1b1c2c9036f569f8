/*
 * A home-list download button: a layout holding a TextView label and a ProgressBar. setUpAppStatus
 * binds a WatchApp and sets label and background from its loadState and downloadState. It then
 * applies the percent the draw helpers left in mCurrentProgress to the bar. optAction turns a tap
 * on the label into download, cancelDownload or install on the ItemActions. Between binds,
 * animProgress moves the bar from a 0 to 1 fraction. The children are looked up in
 * onFinishInflate, so inflation must finish before any bind.
 */
package com.torsazo.appstore.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;

public class HomeDownloadButton extends RelativeLayout {
    AppListController.ItemActions mUiCallbacks;
    WatchApp mWatchApp;
    private ValueAnimator mValueAnimator;
    /**
     * The last fraction passed to animProgress, used to skip repeats. Binding a new app does not
     * reset it.
     */
    private float mProgress = 0f;
    /**
     * Percent set by the draw helpers during a bind and applied to the bar by setUpAppStatus.
     */
    private float mCurrentProgress = 0f;
    private TextView downloadBtn;
    private ProgressBar progressBar;

    public HomeDownloadButton(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both children are found by id. A layout without item_opt or progress_bar leaves them
        // null, and setUpAppStatus then fails on them.
        downloadBtn = (TextView) findViewById(R.id.item_opt);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        RippleDrawableCompBat.createCenterRipple(downloadBtn, getResources().getColor(R.color.ripple_drawable_front), getResources().getColor(R.color.ripple_drawable_bg), 0);
    }

    public HomeDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeDownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    OnClickListener listener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            optAction();
        }
    };

    public void setUpAppStatus(WatchApp watchApp) {
        this.mWatchApp = watchApp;
        setOnlineItemInfo();
        // Must come after setOnlineItemInfo, which sets mCurrentProgress. A Waiting or Downloading
        // app with downloadPercent 42 puts the bar at 42, while the other drawn states reset it to
        // 0.
        progressBar.setProgress((int) mCurrentProgress);
        // The listener goes on the label child, not on this layout, so only taps on the text reach
        // optAction.
        downloadBtn.setOnClickListener(listener);
    }

    public void setUiCallBack(AppListController.ItemActions callbacks) {
        this.mUiCallbacks = callbacks;
    }

    // loadState: 1 = installed, 0 = not installed, 4 = update available
    private void setOnlineItemInfo() {
        // Enabled again on every bind because setInstalledDraw disables the label; a recycled row
        // would otherwise stay unclickable.
        downloadBtn.setEnabled(true);
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                downloadBtn.setText(getResources().getString(R.string.app_installed));
                setInstalledDraw();
            } else if (mWatchApp.loadState == 0) {
                // Unlike DownloadButton, there is no price label here, and a not-installed app
                // always shows the download text.
                downloadBtn.setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            } else if (mWatchApp.loadState == 4) {
                downloadBtn.setText(getResources().getString(R.string.app_update));
                setUpdateStatusDraw();
            }
        } else {
            refreshDownStatus(mWatchApp.downloadState);
            // Failed falls to the switch's default, so its label is set here, and
            // setDownStatusDraw also returns the bar to 0.
            if (mWatchApp.downloadState == DownloadState.Failed) {
                downloadBtn.setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
            }
        }
    }

    private void refreshDownStatus(DownloadState state) {
        switch (state) {
            case Waiting:
                downloadBtn.setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            case Downloading:
                downloadBtn.setText(getResources().getString(R.string.app_cancle));
                setDowningStatusDraw();
                break;
            case Paused:
                downloadBtn.setText(getResources().getString(R.string.app_download));
                setDownStatusDraw();
                break;
            case Finished:
                downloadBtn.setText(getResources().getString(R.string.app_install));
                setInstallStatusDraw();
                break;
            default:
                break;
        }
    }

    void setInstalledDraw() {
        mCurrentProgress = 0;
        downloadBtn.setEnabled(false);
        RippleDrawableCompBat.setBackground(downloadBtn, getResources().getDrawable(R.drawable.home_download_btn_installed_normal));
        downloadBtn.setTextColor(0xffffffff);
    }

    void setDownStatusDraw() {
        mCurrentProgress = 0;
        RippleDrawableCompBat.setBackground(downloadBtn, getResources().getDrawable(R.drawable.home_download_btn_down_normal));
    }

    void setInstallStatusDraw() {
        mCurrentProgress = 0;
        RippleDrawableCompBat.setBackground(downloadBtn, getResources().getDrawable(R.drawable.home_download_btn_install_normal));
    }

    void setUpdateStatusDraw() {
        mCurrentProgress = 0;
        RippleDrawableCompBat.setBackground(downloadBtn, getResources().getDrawable(R.drawable.home_download_btn_update_normal));
    }

    void setDowningStatusDraw() {
        // downloadPercent is already a percentage, the scale animProgress gives its fraction input.
        mCurrentProgress = mWatchApp.downloadPercent;
        RippleDrawableCompBat.setBackground(downloadBtn, getResources().getDrawable(R.drawable.home_download_btn_down_normal));
    }

    /**
     * Both not installed and update available start a download directly, with no payment check.
     * Paused resumes the download like Failed; unlisted states do nothing.
     */
    public void optAction() {
        if (null == mUiCallbacks)
            return;
        if (mWatchApp.downloadState == null || mWatchApp.loadState == 1) {
            if (mWatchApp.loadState == 1) {
                // already installed: nothing to do
            } else if (mWatchApp.loadState == 0) {
                mUiCallbacks.download(mWatchApp);
            } else if (mWatchApp.loadState == 4) {
                mUiCallbacks.download(mWatchApp);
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
                    mUiCallbacks.install(mWatchApp);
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
        // Repeated values return early. mProgress starts at 0, so a first call with 0 leaves the
        // bar unchanged.
        if (mProgress == progress) {
            return;
        } else {
            mProgress = progress;
        }
        // Converts the fraction to percent and truncates it for the bar: 0.375 becomes 37.5, shown
        // as 37.
        mCurrentProgress = progress * 100;
        progressBar.setProgress((int) mCurrentProgress);
    }
}
