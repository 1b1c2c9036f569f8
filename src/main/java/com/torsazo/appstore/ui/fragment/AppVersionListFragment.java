/*
 * Shows one app's version history as a pull-to-refresh list under a header that describes the app.
 * newInstance stores the app id as an argument, and onActivityCreated reads it back, sets up the
 * action bar and builds every view. The controller then calls setApp to fill the header and
 * setVersions to fill the list. Refresh and retry both ask the callbacks for versions again,
 * passing this fragment, and getRequestParameter tells the controller which app to load.
 * setVersions reads the app passed to setApp, so setApp must come first.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.VersionListAdapter;
import com.torsazo.appstore.ui.image.FifeImageView;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Version history screen for one app; the app id comes from the "_id" argument, and the header is
 * filled by setApp.
 */
public class AppVersionListFragment extends SwipeBackFragment implements  AppListController.VersionListView {
   
    /**
     * Only read by onSaveInstanceState, which writes it under "category" when it is non-null.
     */
    protected String category;
    /**
     * The last list handed to the adapter; showError sets it to null.
     */
    private List<AppInfo> appVersions;
    // -- UI part.
    private ViewGroup rootView;

    /**
     * Shown and hidden only by showSecondaryLoadingProgress.
     */
    private ProgressBar progressBar;

    private PlayRecyclerView recyclerView;

    private VersionListAdapter adapter;
    private AppListController.ItemActions callbacks;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView noResultsView;

    private ContentStateManager stateManager;
    private TextView titleView;
    private TextView developerNameView;
    private FifeImageView iconView;
    private TextView supportHardwareView;
    /**
     * These three panels are resized by bindAppInfo, depending on whether the app lists supported
     * hardware.
     */
    public View appInfoPanel;
    public View appInfoView;
    public View infoPanel;
    
    /**
     * Never pages: loadMore always returns false, so the whole history arrives in one
     * setVersions call.
     */
    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {

        @Override
        protected boolean loadMore() {
            return false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };
    /**
     * Read from the "_id" argument in onActivityCreated and returned as the request parameter.
     */
    String appId;
    /**
     * Set by setApp; bindAppInfo and setVersions both dereference it.
     */
    WatchApp appInfo;

    /**
     * The cast throws ClassCastException if the callback is not an ItemActions.
     */
    @Override
    public void setCallbacks(Object callback) {
        bindCallbacks((AppListController.ItemActions) callback);
    }

    /**
     * The value is stored under "_id", and onActivityCreated reads it back as the app id.
     */
    public static AppVersionListFragment newInstance(String category) {
        AppVersionListFragment fragment = new AppVersionListFragment();
        fragment.putArgument("_id", category);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here (attachToRoot false); the returned view is attached by the caller.
        rootView = (ViewGroup) inflater.inflate(
                R.layout.app_version_list_tab_wrapper, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects the arguments bundle set by newInstance; with no bundle, getString throws on
        // null.
        Bundle args = getArguments();
        appId = args.getString("_id");
        updateActionBar();
        initViews();
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void updateActionBar() {
        // Clears and redraws the action bar, then shows the version-history title with the
        // progress indicator off.
        actionBar.reset();
        actionBar.refresh();
        host.setProgressVisible(false);
        host.setTitle(getResources().getString(R.string.app_history_version));
        host.showContent();
    }

    private void initViews() {
        // Switches between the list, the error indicator and the loading indicator. This fragment
        // is passed as its listener, so onRetry handles retries from the error view.
        stateManager = new ContentStateManager(rootView, R.id.tab_recycler_view,
                R.id.main_error_indicator, R.id.lists_loading_indicator, this,
                2);
        noResultsView = (TextView) rootView.findViewById(R.id.no_results_textview);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
        // The recycler view shows no_results_view in place of an empty list.
        recyclerView.setEmptyView(rootView.findViewById(R.id.no_results_view));
        recyclerView.addOnScrollListener(scrollListener);
        // The list's scroll state is not restored on recreation; its content is always refilled by
        // setVersions.
        recyclerView.setSaveEnabled(false);
        noResultsView.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new VersionListAdapter(getActivity(),navigationManager);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
        swipeRefreshLayout.setColorSchemeResources(R.color.titlebar_bg);
        // A pull reloads versions only when callbacks are bound; setVersions or showError later
        // stops the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (callbacks != null) {
                    callbacks.loadVersions(AppVersionListFragment.this);
                }

            }
        });
        iconView = (FifeImageView) rootView.findViewById(R.id.iv_icon);
        titleView = (TextView) rootView.findViewById(R.id.tv_main_list_title);
        developerNameView = (TextView) rootView.findViewById(R.id.app_developer_name);
        supportHardwareView = (TextView) rootView.findViewById(R.id.support_hardwear);
        appInfoPanel = rootView.findViewById(R.id.app_info_panel);
        appInfoView = rootView.findViewById(R.id.app_info);
        infoPanel = rootView.findViewById(R.id.info_panel);
    }

    /**
     * Writes into views found by initViews, so it must run after onActivityCreated.
     */
    private void bindAppInfo() {
        // The title shows getReleaseNotes(), and the icon loads getSummary() as its image, with
        // the default drawable set first.
        titleView.setText(appInfo.appInfo.getReleaseNotes());
        iconView.setDefaultDrawable(getResources().getDrawable(R.drawable.app_online_default));
        iconView.setImage(appInfo.appInfo.getSummary(), true);
        // The shown name falls back from getDeveloperName to getCompany to a fixed placeholder; the
        // literal text "null" counts as empty at each step.
        String author = appInfo.appInfo.getDeveloperName();
        if (TextUtils.isEmpty(author) || "null".equals(author)) {
            author = appInfo.appInfo.getCompany();
        }
        if (TextUtils.isEmpty(author) || "null".equals(author)) {
            author = "无";
        }
        developerNameView.setText(author);
        // When getSupportHardware() is empty or "all", the hardware line is hidden and the three panels shrink
        // to the short header height. Otherwise they take the taller sizes.
        if ("all".equals(appInfo.appInfo.getSupportHardware()) || TextUtils.isEmpty(appInfo.appInfo.getSupportHardware())) {
            supportHardwareView.setVisibility(View.GONE);
            // Each cast assumes the panel sits in a RelativeLayout; any other parent throws
            // ClassCastException.
            RelativeLayout.LayoutParams infoPanelParams = (RelativeLayout.LayoutParams) appInfoPanel
                    .getLayoutParams();
            infoPanelParams.height = getResources().getDimensionPixelSize(
                    R.dimen.app_item_no_intor_height);
            appInfoPanel.setLayoutParams(infoPanelParams);
            RelativeLayout.LayoutParams appInfoParams = (RelativeLayout.LayoutParams) appInfoView
                    .getLayoutParams();
            // With no hardware line, the two inner views wrap their content under the short panel
            // height.
            appInfoParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            appInfoView.setLayoutParams(appInfoParams);
            RelativeLayout.LayoutParams layoutLinerParams = (RelativeLayout.LayoutParams) infoPanel
                    .getLayoutParams();
            layoutLinerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            infoPanel.setLayoutParams(layoutLinerParams);
        } else {
            // The resource string must have a format slot for the getSupportHardware() text.
            String supportHardwareDesc = String.format(
                    getResources().getString(R.string.app_detail_support_hardware),
                    appInfo.appInfo.getSupportHardware());
            // For example, a hardware value of "watch" is formatted into the resource string, made
            // visible, and the panels take the icon-size and info-panel heights.
            supportHardwareView.setVisibility(View.VISIBLE);
            supportHardwareView.setText(supportHardwareDesc);
            RelativeLayout.LayoutParams infoPanelParams = (RelativeLayout.LayoutParams) appInfoPanel
                    .getLayoutParams();
            infoPanelParams.height = getResources().getDimensionPixelSize(
                    R.dimen.app_icon_normal_size);
            appInfoPanel.setLayoutParams(infoPanelParams);
            RelativeLayout.LayoutParams appInfoParams = (RelativeLayout.LayoutParams) appInfoView
                    .getLayoutParams();
            appInfoParams.height = getResources().getDimensionPixelSize(
                    R.dimen.app_info_panel_height);
            appInfoView.setLayoutParams(appInfoParams);
            RelativeLayout.LayoutParams layoutLinerParams = (RelativeLayout.LayoutParams) infoPanel
                    .getLayoutParams();
            // The inner panel fills the taller parent.
            layoutLinerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            infoPanel.setLayoutParams(layoutLinerParams);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates from the controller arrive only between onResume and onPause.
        register();
    }

    @Override
    public void onPause() {
        // Unregisters before super.onPause, so no update reaches a pausing fragment.
        unregister();
        super.onPause();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (category != null) {
        	outState.putString("category", category);
        }
    }

    /**
     * Passes null to the adapter so no stale versions stay under the error view, and stops any
     * refresh spinner.
     */
    @Override
    public void showError(String errorMessage) {
        noResultsView.setVisibility(View.GONE);
        stateManager.showErrorView(errorMessage);
        appVersions = null;
        adapter.setItems(appVersions);
        adapter.notifyDataSetChanged();
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Called from the error view through the state manager; does nothing until callbacks are
     * bound.
     */
    @Override
    public void onRetry() {
        if (callbacks != null) {
            callbacks.loadVersions(this);
        }
    }

    /**
     * Only turns the spinner on; setVersions and showError turn it off.
     */
    @Override
    public void showLoadingProgress(boolean isLoading) {
        if (isLoading) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }
    
    @Override
    public void showSecondaryLoadingProgress(boolean isLoading) {
        // Toggles the bottom progress bar in both directions, unlike showLoadingProgress.
        if (isLoading) {
          progressBar.setVisibility(View.VISIBLE);
        } else {
          progressBar.setVisibility(View.GONE);
        }
      }
    
    @Override
    public AppQueryType getAppQueryType() {
        // Tells the controller to run the version-list query for this view.
        return AppQueryType.APP_VERSION_LIST;
    }

    @Override
    public void bindCallbacks(AppListController.ItemActions itemActions) {
        callbacks = itemActions;
    }

    @Override
    public String getRequestParameter() {
        // Null until onActivityCreated has read the argument.
        return appId;
    }

    @Override
    public void setVersions(List<AppInfo> items) {
        // Stops the spinner whether the load came from a pull, a retry or the first request.
        if(swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);
        }
        stateManager.showContentView();
        // Without any history, list the current version only.
        if(CollectionUtil.isNullOrEmpty(items)){
            // For example, a null or zero-size list becomes a one-item list holding
            // appInfo.appInfo, so at least the current version is shown.
            items = new ArrayList<AppInfo>(1);
            items.add(appInfo.appInfo);
        }
        appVersions = items;
        // Listener and app are given to the adapter before the items, so rows bind with both
        // available.
        adapter.setListener(callbacks);
        adapter.setApp(appInfo);
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setApp(WatchApp app) {
        appInfo = app;
        bindAppInfo();
    }
}
