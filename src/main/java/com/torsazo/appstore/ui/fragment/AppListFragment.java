/*
 * Shows a scrolling list of apps for one category in a RecyclerView inside a swipe-to-refresh
 * layout. newInstance packs category, title, page type and refresh flag into the arguments, and
 * onActivityCreated reads them back before building the views. The fragment registers with its
 * data source on resume and unregisters on pause. In between, the data source drives it through
 * showLoadingProgress, setApps, showError and the per-app update methods. User gestures go back
 * through the ItemActions callbacks as refresh and loadMore requests, both allowed only when
 * canRefresh is set.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController.AppListQueryView;
import com.torsazo.appstore.controllers.AppListController.ItemActions;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.List;

public class AppListFragment extends SwipeBackFragment implements AppListQueryView {

    protected String category;
    protected String title;

    private List<WatchApp> appList;
    private AppListAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private PlayRecyclerView recyclerView;
    private ProgressBar progressBar;

    private ContentStateManager stateIndicator;
    private TextView emptyText;
    private ItemActions callbacks;
    private ViewGroup rootView;
    private String pageType;
    private boolean canRefresh;

    @Override
    public void setCallbacks(Object callbacks) {
        bindCallbacks((ItemActions) callbacks);
    }


    /**
     * Reached the end of the list: asks for the next page only when refresh is allowed and
     * callbacks are bound. It returns false whether or not a request was sent.
     */
    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
        @Override
        protected boolean loadMore() {
            if (canRefresh && callbacks != null) {
                callbacks.loadMore(AppListFragment.this);
            }
            return false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Copies the visible range into the adapter on each scroll, so the adapter knows which
            // rows are on screen.
            if (adapter != null) {
                adapter.visibleStart = firstVisiblePosition;
                adapter.visibleEnd = lastVisiblePosition;
            }
        }
    };


    /**
     * The keys put here are the ones onActivityCreated and onCreate read back.
     */
    public static AppListFragment newInstance(String title, String category, String pageType, boolean canRefresh) {
        AppListFragment f = new AppListFragment();
        Bundle args = new Bundle();
        args.putString("category", category);
        args.putString("title", title);
        args.putString("page_type", pageType);
        args.putBoolean("can_refresh", canRefresh);
        f.setArguments(args);
        return f;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Inflated without attaching to parent. setupViews later finds every child in this root.
        rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, parent, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read after the views exist and before setupViews, which passes category, title and page
        // type to the adapter.
        category = getArguments().getString("category");
        title = getArguments().getString("title");
        pageType = getArguments().getString("page_type");
        canRefresh = getArguments().getBoolean("can_refresh");
        updateActionBar();
        setupViews();
    }

    @Override
    public final void updateActionBar() {
        actionBar.reset();
        actionBar.show();
        host.setProgressVisible(false);
        host.setTitle(title);
        host.showContent();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores from saved state only when category is still unset. canRefresh still comes from
        // the arguments, and onActivityCreated reads the arguments again afterward.
        if (category == null && savedInstanceState != null) {
            category = savedInstanceState.getString("category");
            title = savedInstanceState.getString("title");
            pageType = savedInstanceState.getString("page_type");
            canRefresh = getArguments().getBoolean("can_refresh");
        }
    }

    private void setupViews() {
        // Switches the recycler, error and loading views by their IDs.
        stateIndicator = new ContentStateManager(rootView, R.id.tab_recycler_view,
            R.id.main_error_indicator, R.id.lists_loading_indicator, this,
            2);
        emptyText = (TextView) rootView.findViewById(R.id.no_results_textview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar); //progress_bar
        recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
        recyclerView.setEmptyView(rootView.findViewById(R.id.no_results_view));
        recyclerView.addOnScrollListener(scrollListener);
        // The list state is not saved by the view, so after recreation its content comes only from
        // setApps.
        recyclerView.setSaveEnabled(false);

        emptyText.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new AppListAdapter(getActivity(), this, navigationManager, category,
            new StatsTracker.ListPage(pageType, title));
        recyclerView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe); //content_swipe
        // When refresh is not allowed, the swipe gesture is disabled. loadMore is gated by the
        // same flag.
        if(canRefresh) {
            refreshLayout.setColorSchemeResources(R.color.titlebar_bg);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (callbacks != null) {
                        callbacks.refresh(AppListFragment.this);
                    }
                }
            });
        } else {
            refreshLayout.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed. onPause unregisters before the parent's pause runs.
        register();
    }

    @Override
    public void onPause() {
        unregister();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only once a category is known. onCreate reads these keys back.
        if (null != category) {
            outState.putString("category", category);
            outState.putString("title", title);
            outState.putString("page_type", pageType);
            outState.putBoolean("can_refresh", canRefresh);
        }
    }


    @Override
    public void showError(String message) {
        // Replaces any content with the error view. It empties the adapter and stops the refresh
        // spinner.
        emptyText.setVisibility(View.GONE);
        stateIndicator.showErrorView(message);

        appList = null;
        adapter.setApps(appList);
        adapter.notifyDataSetChanged();

        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showLoadingProgress(boolean isPrimaryLoading) {
        // This only turns the spinner on. setApps() and showError() turn it off.
        if (isPrimaryLoading) {
            // A false argument is ignored here. The spinner stays on until setApps or showError
            // turns it off.
            refreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void showSecondaryLoadingProgress(boolean isSecondaryLoading) {
        if (isSecondaryLoading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showEmptyMessage(String emptyMessage) {
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(emptyMessage);
    }

    @Override
    public void setApps(List<WatchApp> data) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        stateIndicator.showContentView();
        // An empty or null list still shows the content view, with a "no results" message. The
        // adapter is then given the same list, even when null.
        if (data == null || data.size() == 0) {
            showEmptyMessage(getString(R.string.no_reslut));
        }
        appList = data;
        // Tags the items before they reach the adapter, and binds the callbacks before the data.
        tagItemsWithOwner();
        adapter.setUiCallback(callbacks);
        adapter.setApps(appList);
        adapter.notifyDataSetChanged();
    }

    private void tagItemsWithOwner() {
        if (!CollectionUtil.isNullOrEmpty(appList)) {
            for (WatchApp app : appList) {
                // Stamps every app with this fragment's hashCode as its query id, tying the
                // items to this fragment instance.
                app.queryId = hashCode();
            }
        }
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_LIST;
    }

    @Override
    public void bindCallbacks(ItemActions callback) {
        this.callbacks = callback;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public String getRequestParameter() {
        return category;
    }


    /**
     * The three update methods forward to the adapter, and do nothing if a call arrives before
     * setupViews has created it.
     */
    @Override
    public void updateApp(WatchApp result) {
        if (adapter != null) {
            adapter.refreshAppStatus(result);
        }
    }


    @Override
    public void updateProgress(WatchApp result) {
        if (adapter != null) {
            adapter.refreshDownloadProgress(result);
        }
    }

    @Override
    public void showAppMessage(WatchApp result, String message) {
        if (adapter != null) {
            adapter.showMessageAndRefresh(result, message);
        }
    }

}
