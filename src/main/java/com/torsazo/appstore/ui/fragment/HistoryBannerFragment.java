/*
 * Shows a list of badges in a swipe-back page with pull-to-refresh, an error view, a loading view
 * and an empty view. createContentView inflates the layout and keeps it in rootView.
 * onActivityCreated then wires the recycler view, the adapter and the refresh listener, and sets
 * the action bar. The controller actions arrive through setCallbacks or bindCallbacks;
 * pull-to-refresh and retry both ask them to reloadHistoryBanner for this fragment. Results come
 * in through setBanners, showError and the loading methods, and onResume and onPause bracket
 * registration.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.ui.adapter.RecommendGalleryAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;

import java.util.List;

@SuppressWarnings("unchecked")
public class HistoryBannerFragment extends SwipeBackFragment implements AppListController.HistoryBannerView,ViewProvider
,ContentStateManager.ContentStateListener  {
    /**
     * Controller actions, null until setCallbacks or bindCallbacks runs. Refresh and retry check
     * for null, but setBanners passes the field to the adapter as it is, null included.
     */
    private AppListController.ItemActions callbacks;
    private ContentStateManager stateManager;
    private TextView noResultsTextView;
    private ProgressBar progressBar;
    private PlayRecyclerView recyclerView;
    private RecommendGalleryAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Layout root set in createContentView; every findViewById here searches it, so no view method
     * may run before that.
     */
    private ViewGroup rootView;

    /**
     * Any object that is not an ItemActions fails here with a ClassCastException; null passes
     * through and leaves callbacks null.
     */
    @Override
    public void setCallbacks(Object callbacks) {
        this.bindCallbacks((AppListController.ItemActions) callbacks);
    }

    /**
     * loadMore starts no request and returns false, so this list gets no extra paging on scroll.
     */
    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {

        @Override
        protected boolean loadMore() {
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rootView is set in createContentView, which runs before this, so initViews can find
        // its children here.
        this.initViews(this.rootView);
        this.updateActionBar();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so inflate returns the layout's own root rather than container,
        // and that root is what rootView keeps.
        this.rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, container, false);
        ((FragmentHost)getActivity()).getActionBarHost().reset();
        return rootView;
    }

    @Override
    public final void updateActionBar() {
        actionBar.reset();
        actionBar.show();
        // The title reuses the string of the recommend drawer entry.
        String title = getString(R.string.drawer_item_recommend);
        this.host.setProgressVisible(false);
        this.host.setTitle(title);
        this.host.showContent();
    }

    private void initViews(ViewGroup view){
        // Every later findViewById call searches rootView, so this must run after
        // createContentView.
        stateManager = new ContentStateManager(rootView, R.id.tab_recycler_view, R.id.main_error_indicator,
                R.id.lists_loading_indicator, this, 2);
        noResultsTextView = (TextView) rootView.findViewById(R.id.no_results_textview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
        recyclerView.hasFixedSize();
        recyclerView.addOnScrollListener(scrollListener);
        // The recycler view neither saves nor restores its own view state, so its scroll position
        // is not carried across a state restore.
        recyclerView.setSaveEnabled(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new RecommendGalleryAdapter(this.context,this.navigationManager);
        recyclerView.setAdapter(adapter);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
        swipeRefreshLayout.setColorSchemeColors(this.context.getResources().getColor(R.color.titlebar_bg));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull before callbacks are bound starts no reload.
                if (callbacks != null) {
                    callbacks.reloadHistoryBanner(HistoryBannerFragment.this);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration lasts only while the fragment is resumed; onPause undoes it before the base
        // class pauses.
        this.register();
    }

    @Override
    public void onPause() {
        this.unregister();
        super.onPause();
    }

    /**
     * show empty view, when data is null
     */
    private void showEmptyView() {
        View emptyView = rootView.findViewById(R.id.no_results_view);
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setEmptyView(emptyView);
    }


    /**
     * show error view when error occurs
     *
     * @param message error message
     */
    @Override
    public void showError(final String message) {
        stateManager.showErrorView(message);
        // Hides the no-results view so it never shows at the same time as the error view.
        rootView.findViewById(R.id.no_results_view).setVisibility(View.GONE);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    /**
     * hide the empty view and show the refresh indicator if requested
     *
     * @param isContentRefreshable whether the refresh indicator is shown
     */
    @Override
    public void showLoadingProgress(boolean isContentRefreshable) {
        rootView.findViewById(R.id.no_results_view).setVisibility(View.GONE);
        // The spinner is started only for refreshable loads; false leaves its current state
        // unchanged.
        if (swipeRefreshLayout != null && isContentRefreshable) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * show or hide the secondary progress bar
     *
     * @param visible is loading
     */
    @Override
    public void showSecondaryLoadingProgress(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public AppQueryType getAppQueryType() {
        // Marks this view's query as the history banner query.
        return AppQueryType.APP_HISTORY_BANNER;
    }



    @Override
    public String getRequestParameter() {
        // This page needs no extra parameter; ParameterizedListFragment returns its uri here
        // instead.
        return null;
    }

    @Override
    public void bindCallbacks(AppListController.ItemActions controller) {
        callbacks  = controller;
    }

    /**
     * retry loading
     */
    @Override
    public void onRetry() {
        if (callbacks != null){
            callbacks.reloadHistoryBanner(this);
        }
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Null until initViews has run.
     */
    public View getScrollableView() {
        return this.recyclerView;
    }

    /**
     * show app list
     *
     * @param appList app list
     */
    @Override
    public void setBanners(final List<Badge> appList) {

        // The spinner stops on every result, empty or not.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // The content state is shown even for an empty list, so the no-results view appears in
        // place of the error or loading indicator.
        stateManager.showContentView();
        // Null and empty are treated alike; for example, an empty list shows the no-results text,
        // and the adapter still receives that list.
        if (appList == null || appList.size() == 0){
            showEmptyView();
            noResultsTextView.setText(context.getString(R.string.no_reslut));
        }
        // The listener is set again on every result, so actions bound after initViews still reach
        // the adapter.
        adapter.setListener(callbacks);
        adapter.setItems(appList);
        adapter.notifyDataSetChanged();

    }
}
