/*
 * Row view for one app in the store's lists. onFinishInflate binds the child views; init stores
 * the item actions, the list listener, and the list type and page used for logging; buildView
 * fills the row from a WatchApp. init must run before buildView or refreshAppStatus, because
 * setItemInfo reads the query type from mUi. Status rendering first resets the row, then draws
 * either the online style (download, price, update, installed) or the download-list style (retry,
 * cancel, install). The option and cancel buttons carry the WatchApp as their tag, and their
 * listeners route taps to the ItemActions by loadState, downloadState and query type.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.payment.PaymentUtil;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.ui.adapter.SearchResultAdapter;
import com.torsazo.appstore.ui.image.FifeImageView;

/**
 * 单个app视图
 */

public class AppListItemVIew extends RelativeLayout {

    /**
     * appOpt2 is the main action button, whose label follows the app state; appOpt1 is hidden on
     * every refresh and shown again only by the download list on Failed or Finished.
     */
    public TextView appOpt1, appOpt2, appSize, downText;

    public ProgressBar progress;

    public TextView appDesc1, intro;

    public FifeImageView appIcon;

    public View downInfoPanel;

    public View downProgressPanel;

    public ImageView cancelBtn;
    public View mAppInfoPanel;

    /**
     * Item actions set by init; every click listener returns early while this is null.
     */
    private AppListController.ItemActions mCallbacks;

    public AppCommentScoreView score_panel;
    public View mScoreInfoPanel;
    public View mScorePanel;

    private static final double CONSTANT = 1024 * 1024;

    /**
     * Page and list type are read only by logDownEvent to attribute downloads.
     */
    public StatsTracker.ListPage mPage;
    public String mListType;

    public AppListItemVIew(Context ctx) {
        super(ctx, null);
    }

    public AppListItemVIew(Context ctx, AttributeSet attrs) {
        super(ctx, attrs, 0);
    }

    public AppListItemVIew(Context ctx, AttributeSet attr, int v) {
        super(ctx, attr, v);
    }

    /**
     * Must run before buildView; the item listener supplies the query type and request parameter
     * that decide how the status is drawn.
     */
    public void init(AppListController.AppItemListener ui, AppListController.ItemActions actions, String listType, StatsTracker.ListPage page) {
        mCallbacks = actions;
        mUi = ui;
        mListType = listType;
        mPage = page;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // mScoreInfoPanel and downInfoPanel both bind R.id.app_info, so height changes in
        // buildView and visibility changes in refreshAppStatus act on the same view.
        mAppInfoPanel = findViewById(R.id.app_info_panel);

        appIcon = (FifeImageView) findViewById(R.id.iv_icon);
        appDesc1 = (TextView) findViewById(R.id.tv_main_list_title);
        appSize = (TextView) findViewById(R.id.tv_app_size);
        appOpt1 = (TextView) findViewById(R.id.app_list_item_opt1);
        appOpt2 = (TextView) findViewById(R.id.app_list_item_opt2);
        cancelBtn = (ImageView) findViewById(R.id.btn_cancel);
        // Gives the main button a centered ripple in the front and background ripple colors.
        RippleDrawableCompBat.createCenterRipple(appOpt2,
                getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0);

        progress = (ProgressBar) findViewById(R.id.downloading_progress);
        intro = (TextView) findViewById(R.id.app_intro);
        downText = (TextView) findViewById(R.id.down_progress_text);
        downInfoPanel = findViewById(R.id.app_info);
        downProgressPanel = findViewById(R.id.downloading_progress_panel);

        score_panel = (AppCommentScoreView) findViewById(R.id.score_panel);
        mScoreInfoPanel = findViewById(R.id.app_info);
        mScorePanel = findViewById(R.id.score_info_panel);
    }

    /**
     * Status is refreshed first. Then the buttons get this app as their tag, so the shared
     * listeners act on the app the row now shows, even after the row is reused.
     */
    public void buildView(WatchApp app) {
        refreshAppStatus(app);
        // 显示应用的信息
        appOpt1.setTag(app);
        appOpt1.setOnClickListener(optClick1);
        appOpt2.setTag(app);
        appOpt2.setOnClickListener(optClick2);

        cancelBtn.setTag(app);
        // A new cancel listener is set on every build. It resets the progress UI at once, before
        // asking the actions to cancel, so the row changes even when mCallbacks is null.
        cancelBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelBtn.setVisibility(View.GONE);
                appOpt2.setVisibility(View.VISIBLE);
                downText.setText("");
                progress.setProgress(0);
                WatchApp a = (WatchApp) view.getTag();
                if (mCallbacks != null)
                    mCallbacks.cancelDownload(a);
            }

        });
        // The title comes from appInfo.getReleaseNotes() when appInfo exists, otherwise from the
        // label.
        String appName = app.appInfo == null ? app.label.toString() : app.appInfo.getReleaseNotes();

        // 应用名称
        appDesc1.setText(appName);
        // 应用图标URL
        appIcon.setDefaultDrawable(getResources().getDrawable(R.drawable.app_online_default));
        // The image URL is appInfo.getSummary(), or null without appInfo; the default drawable is
        // set just before.
        appIcon.setImage(app.appInfo == null ? null : app.appInfo.getSummary(), true);

        // 评分视图
        setScore(app);
        // 应用大小
        String fsize = app.appInfo == null ? "--" : Formatter.formatFileSize(getContext(), app.appInfo.getFileSize());
        // Without appInfo the size shows as two dashes.
        appSize.setText(fsize);
        // 简单描述
        String intros = app.appInfo == null ? null : app.appInfo.getIntro();
        // Without an intro, the text is made INVISIBLE, which keeps its space, and the info and
        // score panels wrap their content. With an intro, the info panel gets a fixed height and
        // the score panel fills it. The app info panel gets the icon height in both branches.
        if (TextUtils.isEmpty(intros)) {
            // 简单描述为空
            intro.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams appInfoParams = (RelativeLayout.LayoutParams) mAppInfoPanel.getLayoutParams();
            appInfoParams.height = getResources().getDimensionPixelSize(R.dimen.app_icon_normal_size);
            mAppInfoPanel.setLayoutParams(appInfoParams);
            RelativeLayout.LayoutParams scoreInfoParams = (RelativeLayout.LayoutParams) mScoreInfoPanel.getLayoutParams();
            scoreInfoParams.height = LayoutParams.WRAP_CONTENT;
            mScoreInfoPanel.setLayoutParams(scoreInfoParams);
            RelativeLayout.LayoutParams scorePanelParams = (RelativeLayout.LayoutParams) mScorePanel.getLayoutParams();
            scorePanelParams.height = LayoutParams.WRAP_CONTENT;
            mScorePanel.setLayoutParams(scorePanelParams);
        } else {
            // 展示信息
            intro.setVisibility(View.VISIBLE);
            intro.setTextColor(getResources().getColor(R.color.down_status_normal));
            intro.setText(intros);

            RelativeLayout.LayoutParams appInfoParams = (RelativeLayout.LayoutParams) mAppInfoPanel.getLayoutParams();
            appInfoParams.height = getResources().getDimensionPixelSize(R.dimen.app_icon_normal_size);
            mAppInfoPanel.setLayoutParams(appInfoParams);

            RelativeLayout.LayoutParams scoreInfoParams = (RelativeLayout.LayoutParams) mScoreInfoPanel.getLayoutParams();
            scoreInfoParams.height = getResources().getDimensionPixelSize(R.dimen.app_info_panel_height);
            mScoreInfoPanel.setLayoutParams(scoreInfoParams);

            RelativeLayout.LayoutParams scorePanelParams = (RelativeLayout.LayoutParams) mScorePanel.getLayoutParams();
            scorePanelParams.height = LayoutParams.MATCH_PARENT;
            mScorePanel.setLayoutParams(scorePanelParams);
        }
    }

    /**
     * 评分视图
     */
    void setScore(WatchApp app) {
        score_panel.setVisibility(VISIBLE);
        // Apps without appInfo get a zero score, so all five stars are dark.
        score_panel.setScore(app.appInfo == null ? 0 : app.appInfo.getRating());
    }

    /**
     * Handles the main button. With no download state, or with loadState 1, it acts on loadState.
     * Value 1 does nothing; 0 buys an unpaid app or starts a paid one; 4 does the same for an
     * update; any other value does nothing. Only the loadState 0 download is logged.
     */
    OnClickListener optClick2 = new OnClickListener() {

        @Override
        public void onClick(View view) {

            WatchApp a = (WatchApp) view.getTag();
            if (mCallbacks == null)
                return;
            if (a.downloadState == null || a.loadState == 1) {
                // 已安装或者下载状态未知
                if (a.loadState == 1) {
                    return;
                }
                if (a.loadState == 0) {
                    if (!PaymentUtil.isPaid(a)) {
                        // 未付款操作
                        mCallbacks.purchase(getContext(), a);
                    } else {
                        // 已付款操作, 执行下载
                        appOpt2.setVisibility(View.GONE);
                        // The button is swapped for cancel before the download starts, so the row
                        // shows the cancel control without waiting for a status refresh.
                        cancelBtn.setVisibility(View.VISIBLE);
                        mCallbacks.download(a);
                        logDownEvent(a);
                    }
                    return;
                }

                if (a.loadState == 4) {
                    // need to update
                    if (!PaymentUtil.isPaid(a)) {
                        // 未付款操作
                        mCallbacks.purchase(getContext(), a);
                    } else {
                        appOpt2.setVisibility(View.GONE);
                        cancelBtn.setVisibility(View.VISIBLE);
                        mCallbacks.download(a);
                    }
                    return;
                }

            } else {
                // Downloading and Waiting cancel, Finished installs, and Paused resumes the download.
                switch (a.downloadState) {
                    case Downloading:
                        mCallbacks.cancelDownload(a);
                        break;
                    case Waiting:
                        mCallbacks.cancelDownload(a);
                        break;
                    case Finished:
                        mCallbacks.installApp(a);
                        break;
                    case Paused:
                        mCallbacks.download(a);
                        break;
                    case Failed:
                        // A failed download is removed in the download list but restarted in any
                        // online list, with the same button swap as a fresh download.
                        if (mUi.getAppQueryType() == AppQueryType.APP_DOWNLOAD_LIST) {
                            mCallbacks.cancelDownload(a);
                        } else if (mUi.getAppQueryType() == AppQueryType.APP_LIST || mUi.getAppQueryType() == AppQueryType.RECOMMEND_LIST || mUi.getAppQueryType() == AppQueryType.APP_SEARCH_RESULT || mUi.getAppQueryType() == AppQueryType.APP_SUB_LIST || mUi.getAppQueryType() == AppQueryType.APP_PAID) {

                            appOpt2.setVisibility(View.GONE);
                            cancelBtn.setVisibility(View.VISIBLE);
                            mCallbacks.download(a);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

    };

    /**
     * Every download is recorded with StatsTracker for the page. Then one usage event is logged by
     * list type: a digits-only type counts as a category list, each named type maps to its own
     * list, and any other type logs nothing more.
     */
    private void logDownEvent(WatchApp a) {

        StatsTracker.getInstance().trackDownload(mPage, a.appInfo);
        if (TextUtils.isDigitsOnly(mListType)) {
            UsageTracker.logCategoryDownload(getContext().getApplicationContext());
        } else if ("hot_download".equals(mListType)) {
            UsageTracker.logRisingAppListDownload(getContext().getApplicationContext());
        } else if ("new".equals(mListType)) {
            UsageTracker.logNewestAppListDownload(getContext().getApplicationContext());
        } else if ("popular".equals(mListType)) {
            UsageTracker.logHottestAppListDownload(getContext().getApplicationContext());
        } else if ("watchmust".equals(mListType)) {
            UsageTracker.logRecommendationAppListDownload(getContext().getApplicationContext());
        } else if (SearchResultAdapter.searchFragmentName.equals(mListType)) {
            UsageTracker.logDownloadInSearchResults(getContext().getApplicationContext());
        }
    }

    /**
     * Secondary button. Failed retries the download and Finished cancels it, matching the retry
     * and cancel labels that setDownloadItemInfo gives it. In any other state it opens the system
     * uninstall screen for the app's package.
     */
    OnClickListener optClick1 = new OnClickListener() {

        @Override
        public void onClick(View view) {
            WatchApp a = (WatchApp) view.getTag();
            if (mCallbacks == null)
                return;
            if (a.downloadState != null && a.downloadState == DownloadState.Failed) {
                mCallbacks.download(a);
                return;
            }
            if (a.downloadState != null && a.downloadState == DownloadState.Finished) {
                mCallbacks.cancelDownload(a);
                return;
            }
            Intent intent = new Intent(Intent.ACTION_DELETE);

            // Uses the appInfo package name when present, otherwise the item's own packageName, in
            // the package: URI form that ACTION_DELETE takes.
            Uri packageURI = Uri.parse("package:" + (a.appInfo == null ? a.packageName : a.appInfo.getPackageName()));

            intent.setData(packageURI);

            getContext().startActivity(intent);

        }

    };

    /**
     * Listener set by init; its query type and request parameter drive rendering and the Failed
     * branch of optClick2.
     */
    AppListController.AppItemListener mUi;

    /**
     * Resets everything that state rendering changes: the secondary button and progress panel are
     * hidden, progress is cleared and the info panel is shown. A reused row therefore never keeps
     * the previous app's state.
     */
    public void refreshAppStatus(WatchApp app) {
        appOpt1.setVisibility(View.GONE);
        downProgressPanel.setVisibility(View.GONE);
        downInfoPanel.setVisibility(View.VISIBLE);
        downText.setText("");
        progress.setProgress(0);

        setItemInfo(app);
    }

    private void setItemInfo(WatchApp app) {
        // The five online list types fall through to one renderer; the download list has its own,
        // and any other type keeps only the reset.
        switch (mUi.getAppQueryType()) {
            case APP_LIST:

            case RECOMMEND_LIST:

            case APP_SEARCH_RESULT:

            case APP_SUB_LIST:



            case APP_PAID:

                setOnlineItemInfo(app);
                break;
            case APP_DOWNLOAD_LIST:
                setDownloadItemInfo(app);
                break;
            default:
                break;
        }
    }

    /**
     * Online lists. An active download state, unless loadState is 1, is drawn by
     * refreshDownStatus. Failed, which that method skips, gets a download button here. Otherwise
     * the button follows loadState: 1 shows installed and disabled, 0 shows the price if unpaid or
     * else download, 4 shows update.
     */
    private void setOnlineItemInfo(WatchApp app) {
        //默认打开按钮, 后面再判断进度
        appOpt2.setEnabled(true);
        // help_watch is true only when the list's request parameter equals the string checked
        // below; it swaps the download label and background for the replace ones.
        boolean help_watch = false;
        if (mUi.getRequestParameter() != null && mUi.getRequestParameter().equals("ticwear_version")) {
            help_watch = true;
        }
        if (app.downloadState != null && app.loadState != 1) {
            refreshDownStatus(app);
            if (app.downloadState == DownloadState.Failed) {
                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                if (help_watch == true) {
                    appOpt2.setText(getResources().getString(R.string.app_replace));
                    RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_replace_normal));
                } else {
                    appOpt2.setText(getResources().getString(R.string.app_download));
                    RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_down_normal));
                }
            }
        } else {
            if (app.loadState == 1) {
                // 已安装
                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                // 设置文字
                appOpt2.setText(getResources().getString(R.string.app_installed));
                RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_installed_normal));
                // 不能点击
                appOpt2.setEnabled(false);
                appOpt2.setTextColor(Color.WHITE);
            } else if (app.loadState == 0) {

                // Unpaid apps show their formatted price and stop here, before the download label
                // is set.
                if (!PaymentUtil.isPaid(app)) {
                    // 显示金额
                    appOpt2.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                    appOpt2.setText(PaymentUtil.formatPrice(getContext(), app.appInfo));
                    RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_update_normal));
                    appOpt2.setEnabled(true);
                    appOpt2.setTextColor(Color.WHITE);
                    return;
                }

                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);

                if (help_watch == true) {
                    appOpt2.setText(getResources().getString(R.string.app_replace));
                    RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_replace_normal));
                } else {
                    appOpt2.setText(getResources().getString(R.string.app_download));
                    RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_down_normal));
                }

            } else if (app.loadState == 4) {
                // 需要更新
                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);

                appOpt2.setText(getResources().getString(R.string.app_update));
                RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_update_normal));

            }
        }
    }


    /**
     * Draws the in-progress states. Waiting shows an indeterminate bar with a wait label;
     * Downloading shows a determinate bar. Both swap the info panel for the progress panel and the
     * main button for cancel. Paused and Finished restore the main button with download or install
     * styling; Failed is left to the callers.
     */
    private void refreshDownStatus(WatchApp app) {
        switch (app.downloadState) {
            case Waiting: {
                appOpt2.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                progress.setIndeterminate(true);
                downText.setText(getResources().getString(R.string.down_wait));
                downProgressPanel.setVisibility(View.VISIBLE);
                downInfoPanel.setVisibility(View.GONE);
            }
            break;
            case Downloading:
                progress.setIndeterminate(false);
                appOpt2.setVisibility(View.GONE);
                cancelBtn.setVisibility(View.VISIBLE);
                downProgressPanel.setVisibility(View.VISIBLE);
                downInfoPanel.setVisibility(View.GONE);
                // Sizes and percentage are filled only once the total size is known; until then
                // the bar stays at the zero set by refreshAppStatus.
                if (app.downloadSize > 0) {
                    refreshAppDownloadProgress(app);
                }
                break;
            case Paused:
                // Paused and Finished show the button in place of cancel.
                RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_down_normal));
                appOpt2.setText(getResources().getString(R.string.app_download));
                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                break;
            case Finished: // 变为安装
                RippleDrawableCompBat.setBackground(appOpt2, getResources().getDrawable(R.drawable.download_btn_install_normal));
                appOpt2.setText(getResources().getString(R.string.app_install));
                appOpt2.setVisibility(View.VISIBLE);
                cancelBtn.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Download list. refreshDownStatus sets the progress UI and the main button label, then the
     * intro text, its color and both buttons are set per state. Failed shows appOpt1 as retry and
     * appOpt2 as cancel; Finished shows appOpt1 as cancel and appOpt2 as install. Without a
     * download state, only the reset remains.
     */
    private void setDownloadItemInfo(WatchApp app) {
        if (app.downloadState != null) {
            refreshDownStatus(app);
            // The color is reset to normal first because a reused row may still carry the failure
            // color.
            intro.setTextColor(getResources().getColor(R.color.down_status_normal));
            switch (app.downloadState) {
                case Waiting:
                    intro.setText(getResources().getString(R.string.download_list_ready));
                    appOpt1.setVisibility(View.GONE);
                    appOpt2.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    break;
                case Paused:
                    intro.setText(getResources().getString(R.string.download_list_ready));
                    appOpt2.setVisibility(View.VISIBLE);
                    cancelBtn.setVisibility(View.GONE);
                    break;
                case Failed:
                    intro.setTextColor(getResources().getColor(R.color.down_status_fail));
                    intro.setText(getContext().getString(R.string.app_list_down_error));
                    appOpt1.setVisibility(View.VISIBLE); // retry
                    appOpt1.setText(getResources().getString(R.string.app_download_retry));
                    appOpt2.setVisibility(View.VISIBLE); // cancel
                    appOpt2.setText(getResources().getString(R.string.app_cancle));
                    cancelBtn.setVisibility(View.GONE);
                    break;
                case Downloading:
                    intro.setText(getResources().getString(R.string.download_list_downloading_now));
                    appOpt1.setVisibility(View.GONE);
                    appOpt2.setVisibility(View.GONE);
                    cancelBtn.setVisibility(View.VISIBLE);
                    break;
                case Finished:
                    intro.setText(getResources().getString(R.string.download_list_downloaded));
                    appOpt1.setVisibility(View.VISIBLE);
                    appOpt1.setText(getResources().getString(R.string.app_cancle));
                    appOpt2.setVisibility(View.VISIBLE); // install
                    cancelBtn.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Shows the downloaded and total sizes, each formatted by Formatter, joined by a slash, and
     * sets the bar from downloadPercent.
     */
    public void refreshAppDownloadProgress(WatchApp app) {
        String current = Formatter.formatFileSize(getContext(), app.progress);
        String total = Formatter.formatFileSize(getContext(), app.downloadSize);
        downText.setText(current + "/" + total);
        progress.setProgress(app.downloadPercent);
    }
}
