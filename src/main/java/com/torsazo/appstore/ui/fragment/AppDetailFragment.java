/*
 * Shows one app's detail page: a header with icon, name, developer, size, download count, hardware
 * note and a download button, above a two-page pager whose tabs switch between details and
 * comments. The caller drives it through the detail-view callbacks. setApp fills the header once
 * the fragment is attached, and the update, progress and message callbacks act only when handed
 * the same WatchApp instance held in task. showLoadingProgress, showError and showContent switch
 * between the loading bar, the error text and the content. View fields stay null until
 * onActivityCreated passes the root that createContentView inflated to bindViews, and back
 * navigation first animates the page out, then goes back when the animation ends.
 */
package com.torsazo.appstore.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.helper.core.AnimHelper;
import com.animation.helper.core.AnimTarget;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.CommentDialog;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.ui.view.DownloadButton;
import com.torsazo.appstore.ui.view.HeaderScrollView;
import com.torsazo.appstore.ui.view.PageTabStrip;
import com.torsazo.appstore.ui.view.RippleDrawableCompBat;
import com.torsazo.appstore.util.ExtraStore;

import java.util.ArrayList;

/**
 * The class answers the comment dialog, the controller's detail-view contract, the pager adapter's
 * page listener and the header scroll view; onCommentSaved calls presenter directly, so
 * setCallbacks or setPresenter must run before a comment is saved.
 */
public class AppDetailFragment extends SwipeBackFragment implements CommentDialog.CommentCallback,
        AppListController.DetailView, TabPagerAdapter.PageListener, HeaderScrollView.HeaderScrollCallback {


    public ImageView cancelButton;
    private TextView hardwareView, nameView, sizeView, developerView, detailTabText, commentTabText;
    private View appInfoView, downloadingPanel;
    private ProgressBar downloadProgressBar, loadingBar;
    private TextView downProgressText;
    private FifeImageView iconView;
    private DownloadButton downloadButton;
    private ViewPager pager;
    private HeaderScrollView headerScrollView;
    private PageTabStrip tabStrip;
    /**
     * Read from the "_id" argument in onActivityCreated and returned by getRequestParameter for
     * the detail query.
     */
    String appId;
    AppListController.ItemActions presenter;
    /**
     * Null until setApp runs; updateApp, updateProgress and showAppMessage compare against it by
     * reference, so updates for any other WatchApp instance are ignored.
     */
    private WatchApp task;
    private TextView errorView;
    private ImageButton commentButton;
    private TextView downCountView;
    /**
     * When this is null, isBackAllowed returns false and starts no exit animation.
     */
    private AnimTarget animTarget;
    private ViewGroup rootView;

    TabPagerAdapter pagerAdapter;
    /**
     * Tab header clicks map to pager index 0 for the details tab and 1 for the comments tab,
     * matching the order the two categories are added in bindViews.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_app_detail:
                    pager.setCurrentItem(0);
                    break;
                case R.id.tab_app_comment:
                    pager.setCurrentItem(1);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The callbacks object must be an ItemActions, or the cast throws ClassCastException.
     */
    @Override
    public void setCallbacks(Object callbacks) {
        setPresenter((AppListController.ItemActions) callbacks);
    }

    /**
     * bindViews hands the pager adapter the nested store kept under the key
     * "TabbedBrowseFragment.AdapterState".
     */
    private ExtraStore adapterState = new ExtraStore();

    /**
     * Only the app id is stored, under the "_id" argument that onActivityCreated reads back.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static AppDetailFragment newInstance(final String appId, View transitionView) {
        AppDetailFragment fragment = new AppDetailFragment();
        fragment.putArgument("_id", appId);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects creation through newInstance, which puts the "_id" argument this line reads.
        appId = getArguments().getString("_id");

        // If no app info has arrived yet, the title falls back to the default detail string.
        // setApp stores the app but does not call this again.
        updateActionBar();

        // rootView was set by createContentView, and bindViews looks up every view from it, so
        // view-touching callbacks before this point would find null fields.
        bindViews(rootView);
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here; the inflated root is returned and the caller adds
        // it.
        rootView = (ViewGroup) inflater.inflate(R.layout.activity_app_details, container, false);
        // The hosting activity must implement FragmentHost, or this cast throws
        // ClassCastException.
        FragmentHost host = (FragmentHost) getActivity();
        host.getActionBarHost().reset();

        return rootView;
    }

    @Override
    public boolean isBackAllowed() {
        if (animTarget == null)
            return false;
        AnimHelper.start(animTarget, new DecelerateInterpolator(), new AnimHelper.Callback() {
            @Override
            public void onStart() {
                View header = rootView.findViewById(R.id.header);
                // The header slides up by its own height and fades to 60 percent opacity, while
                // the content slides down by its height and fades the same way; all four animators
                // run together for 400 ms.
                ObjectAnimator ty = ObjectAnimator.ofFloat(header, "translationY", 0, -header.getHeight());
                ObjectAnimator alpha = ObjectAnimator.ofFloat(header, "alpha", 1, 0.6f);
                View detailContent = rootView.findViewById(R.id.detail_content);
                ObjectAnimator ty1 = ObjectAnimator.ofFloat(detailContent, "translationY", 0f, detailContent.getHeight());
                ObjectAnimator alpha1 = ObjectAnimator.ofFloat(detailContent, "alpha", 1f, 0.6f);
                AnimatorSet set = new AnimatorSet();
                set.playTogether(ty1, alpha1, ty, alpha);
                set.setDuration(400);
                set.start();
            }

            @Override
            public void onEnd() {
                // If the fragment is no longer resumed when the animation ends, back navigation is
                // skipped.
                if (isResumed())
                    navigationManager.back();
            }
        });
        return true;
    }

    @Override
    public final void updateActionBar() {
        actionBar.reset();
        actionBar.refresh();
        // The default title is used unless task has appInfo with a non-empty id; for example,
        // before setApp task is null, so the default detail string is shown.
        String title = getResources().getString(R.string.app_store_detail);
        if (task != null && task.appInfo != null && !TextUtils.isEmpty(task.appInfo.getId()))
            title = task.appInfo.getId();
        host.setProgressVisible(false);
        host.setTitle(title);
        host.showContent();
    }


    private void bindViews(ViewGroup contentView) {
        hardwareView = (TextView) contentView.findViewById(R.id.support_hardwear);
        appInfoView = contentView.findViewById(R.id.app_info);
        downloadingPanel = contentView.findViewById(R.id.downloading_progress_panel);
        downloadProgressBar = (ProgressBar) contentView.findViewById(R.id.downloading_progress);
        downProgressText = (TextView) contentView.findViewById(R.id.down_progress_text);
        loadingBar = (ProgressBar) contentView.findViewById(R.id.progress_bar);
        errorView = (TextView) contentView.findViewById(R.id.error_page);


        headerScrollView = (HeaderScrollView) contentView.findViewById(R.id.app_detail_fram_panel);
        headerScrollView.setCallback(this);
        // One page for the details, one for the comments
        ArrayList<Node> data = new ArrayList<>(2);
        // Both categories carry appId so each page can load data for this app; the first becomes
        // page 0 and the second page 1, which the tab listener and onPageSelected rely on.
        Category cate = new Category(2147483643, appId);
        data.add(cate);
        cate = new Category(2147483642, appId);
        data.add(cate);
        pagerAdapter = new TabPagerAdapter(context, getActivity().getLayoutInflater(), navigationManager, data,
                (ExtraStore) adapterState.get("TabbedBrowseFragment.AdapterState"), actionBar, this);


        iconView = (FifeImageView) contentView.findViewById(R.id.app_detail_icon);
        nameView = (TextView) contentView.findViewById(R.id.app_detail_name);
        developerView = (TextView) contentView.findViewById(R.id.app_developer_name);
        downloadButton = (DownloadButton) contentView.findViewById(R.id.app_detail_opt);
        cancelButton = (ImageView) contentView.findViewById(R.id.btn_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The panel is reset to the idle layout before the presenter is asked to cancel;
                // with no presenter only the views change.
                cancelButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.VISIBLE);
                downProgressText.setText("");
                downloadProgressBar.setProgress(0);
                if (presenter != null) {
                    presenter.cancelDownload(task);
                }
            }
        });

        RippleDrawableCompBat.createCenterRipple(downloadButton,
                getResources().getColor(R.color.ripple_drawable_front),
                getResources().getColor(R.color.ripple_drawable_bg), 0);

        sizeView = (TextView) contentView.findViewById(R.id.app_detail_size);
        detailTabText = (TextView) contentView.findViewById(R.id.tab_app_detail_text);
        commentTabText = (TextView) contentView.findViewById(R.id.tab_app_comment_text);
        downCountView = (TextView) contentView.findViewById(R.id.app_detail_down_count);
        commentButton = (ImageButton) contentView.findViewById(R.id.app_comment_opt);


        contentView.findViewById(R.id.tab_app_detail).setOnClickListener(tabClickListener);
        contentView.findViewById(R.id.tab_app_comment).setOnClickListener(tabClickListener);
        tabStrip = (PageTabStrip) contentView.findViewById(R.id.tab_panel);
        tabStrip.setSelectedIndicatorColor(getResources().getColor(R.color.app_details_tab_select));
        // Two density-independent pixels converted to pixels, for example 6 pixels on a screen
        // with density 3.0.
        tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics()));
        tabStrip.setDividerColor(getResources().getColor(R.color.transparent));
        pager = (ViewPager) contentView.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                pagerAdapter.selectPage(position);
                tabStrip.onViewPagerPageChanged(position, 0);
                // While no app is bound, the comment button stays hidden and the tab text colors
                // are left as they are; bindAppInfo shows the button later if the comments page is
                // current.
                if (task == null) {
                    commentButton.setVisibility(View.GONE);
                } else {
                    if (position == 0)
                        commentButton.setVisibility(View.GONE);
                    else {
                        UsageTracker.logIntoCommentsPage(getContext().getApplicationContext());
                        // The current page-1 fragment must be a CommentListFragment, since it
                        // becomes the button's click listener.
                        commentButton.setOnClickListener((CommentListFragment) pagerAdapter.getCurrentFragment());
                        commentButton.setVisibility(View.VISIBLE);
                    }
                    if (position == 0) {
                        detailTabText.setTextColor(getResources().getColor(R.color.app_details_tab_select));
                        commentTabText.setTextColor(getResources().getColor(R.color.app_details_tab_normal));
                    } else {
                        detailTabText.setTextColor(getResources().getColor(R.color.app_details_tab_normal));
                        commentTabText.setTextColor(getResources().getColor(R.color.app_details_tab_select));
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passing the fractional offset lets the tab indicator follow the finger during a
                // drag, not only jump when a page is selected.
                tabStrip.onViewPagerPageChanged(position, positionOffset);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager.setCurrentItem(0);

        // Delayed 500 ms so the button and its panel have been laid out with real sizes; the
        // delegate makes taps anywhere across the panel's full height, within the button's width
        // from the panel's left edge, reach the button.
        downloadButton.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The button's direct parent must be a LinearLayout, or this cast throws
                // ClassCastException.
                LinearLayout panel = (LinearLayout) downloadButton.getParent();
                panel.setTouchDelegate(new TouchDelegate(new Rect(0, 0, downloadButton.getWidth(),
                        panel.getHeight()), downloadButton));
            }
        }, 500);

    }

    /**
     * Requires task and task.appInfo to be non-null; setApp calls it only after storing the app.
     */
    private void bindAppInfo() {
        showContent();
        nameView.setText(task.appInfo.getReleaseNotes());
        String developerName = task.appInfo.getDeveloperName();
        // The developer text falls back first to the company, then to the content_null string; the
        // literal text "null" counts as empty, so a developer name of "null" with an empty company
        // shows content_null.
        if (TextUtils.isEmpty(developerName) || "null".equals(developerName))
            developerName = task.appInfo.getCompany();
        if (TextUtils.isEmpty(developerName) || "null".equals(developerName))
            developerName = getString(R.string.content_null);

        developerView.setText(developerName);
        // Turns the byte count from appInfo into a short, locale-formatted size string for
        // display.
        String size = Formatter.formatFileSize(getActivity(), task.appInfo.getFileSize());
        sizeView.setText(size);
        downloadButton.setUiCallBack(presenter);
        downloadButton.setUpAppStatus(task);
        iconView.setDefaultDrawable(getResources().getDrawable(R.drawable.app_online_default));
        String url = task.appInfo.getSummary();
        iconView.setImage(url, true);
        // The numeric count is turned into a string, shortened by formatDownloadCount, and then
        // the download-count label is appended.
        downCountView.setText(WatchApp
                .formatDownloadCount(String.valueOf((task.appInfo.getDownloadCount())))
                + getString(R.string.app_detail_down_count));
        // onPageSelected hides the button while task is null. If the comments tab was already
        // selected before info arrived, the button is shown and wired here.
        if (pager.getCurrentItem() == 1) {
            commentButton.setOnClickListener((CommentListFragment) pagerAdapter.getCurrentFragment());
            commentButton.setVisibility(View.VISIBLE);
        }
        // The hardware line is hidden when the value is "all" or empty; any other value is
        // inserted into the support-hardware format string and shown.
        if ("all".equals(task.appInfo.getSupportHardware())
                || TextUtils.isEmpty(task.appInfo.getSupportHardware())) {
            hardwareView.setVisibility(View.GONE);
        } else {
            String text = String.format(getResources().getString(R.string.app_detail_support_hardware),
                    task.appInfo.getSupportHardware());
            hardwareView.setVisibility(View.VISIBLE);
            hardwareView.setText(text);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the fragment is resumed; onPause undoes it before the
        // superclass pauses.
        register();
    }

    @Override
    public void onPause() {
        unregister();
        super.onPause();
    }


    @Override
    public void showError(String error) {
        Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
        loadingBar.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        // The header is hidden only when no app has been bound yet, so a failure after setApp
        // keeps the existing details on screen.
        if (task == null)
            headerScrollView.setVisibility(View.GONE);
    }

    @Override
    public void showSecondaryLoadingProgress(boolean show) {
    }

    @Override
    public void showLoadingProgress(boolean show) {
        // A false value changes nothing here; the loading bar is hidden later by showContent or
        // showError.
        if (show) {
            loadingBar.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            headerScrollView.setVisibility(View.GONE);
        }

    }

    public void showContent() {
        loadingBar.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        headerScrollView.setVisibility(View.VISIBLE);
    }

    @Override
    public com.torsazo.appstore.controllers.AppQueryType getAppQueryType() {
        return com.torsazo.appstore.controllers.AppQueryType.APP_DETAIL;
    }

    @Override
    public String getRequestParameter() {
        return appId;
    }

    public void setPresenter(AppListController.ItemActions presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void setApp(WatchApp task) {
        this.task = task;
        // When not yet attached, binding is retried once after 50 ms on a Handler for the calling
        // thread's looper; if still not attached then, the app stays stored in task but nothing is
        // drawn.
        if (isAdded()) {
            bindAppInfo();
            showDownloadState(task);
        } else {
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (isAdded()) {
                        bindAppInfo();
                        // Reads the field instead of the parameter, so a newer setApp call made
                        // during the delay is the one that gets drawn.
                        showDownloadState(AppDetailFragment.this.task);
                    }
                }
            }, 50);
        }

    }

    @Override
    public void updateApp(WatchApp task) {
        // Reference comparison: an equal but distinct WatchApp for the same app does not refresh
        // this page.
        if (this.task == task) {
            downloadButton.setUpAppStatus(task);
            showDownloadState(task);
        }
    }

    public void showDownloadState(WatchApp task) {
        // The panel is first reset to the idle layout with the download button visible;
        // updateForStatus switches to the progress layout only for the Waiting and Downloading
        // states.
        downloadingPanel.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        downloadButton.setVisibility(View.VISIBLE);
        appInfoView.setVisibility(View.VISIBLE);

        updateForStatus(task);
    }

    private void updateForStatus(WatchApp task) {
        // A null state, or any state other than Waiting and Downloading, leaves the idle layout in
        // place.
        if (task.downloadState != null) {
            switch (task.downloadState) {

                case Waiting:
                    // Waiting shows an indeterminate bar with the waiting text, while Downloading
                    // uses a determinate bar whose text and value come from updateProgressText.
                    downloadProgressBar.setIndeterminate(true);
                    downProgressText.setText(getResources().getString(R.string.down_wait));
                    downloadingPanel.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    appInfoView.setVisibility(View.GONE);
                    break;
                case Downloading:
                    downloadProgressBar.setIndeterminate(false);
                    downloadingPanel.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    downloadButton.setVisibility(View.GONE);
                    appInfoView.setVisibility(View.GONE);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void updateProgress(WatchApp task) {
        if (this.task == task) {
            // downloadPercent is read as a percentage; for example, 45 becomes 0.45, animated over 500
            // ms.
            downloadButton.animProgress(task.downloadPercent * 1.0f / 100,
                    500);
            updateProgressText(task);
        }
    }

    public void updateProgressText(WatchApp task) {
        // Shown as downloaded size over total size, both formatted for display, for example a
        // quarter of a four-megabyte download as roughly one megabyte over four megabytes.
        String progress = Formatter.formatFileSize(getContext(), task.progress);
        String total = Formatter.formatFileSize(getContext(), task.downloadSize);

        downProgressText.setText(progress + "/" + total);
        // The bar gets the same downloadPercent value as the button, unscaled.
        downloadProgressBar.setProgress(task.downloadPercent);
    }

    @Override
    public void showAppMessage(WatchApp task, String appMessage) {
        if (this.task == task) {
            Toast.makeText(context, appMessage, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onCommentSaved(Slot newSlot) {
        // This fragment is passed along as the view that the presenter reports the result to.
        presenter.submitComment(newSlot, this);

    }

    public void setActive(boolean isActive) {
    }

    @Override
    public void setHasDownloads(boolean show) {
    }

    @Override
    public boolean hasMore(View tabView) {

        // The fragment for the current page must already exist and implement AppListCallback,
        // because its hasMore answer is returned as is.
        return ((com.torsazo.appstore.ui.adapter.AppListBase.AppListCallback) pagerAdapter.pages
                .get(pager.getCurrentItem()).fragment).hasMore();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        ArrayList states = new ArrayList<>();
        for (TabPagerAdapter.PageInfo page : pagerAdapter.pages) {
            if (page.fragment != null) {
                // The tab was visited, so its fragment exists; take its current state.
                states.add(page.fragment.saveState());
            } else {
                // The tab was never visited; use the previously saved state, which can be null.
                states.add(page.savedState);
            }
        }
    }
}
