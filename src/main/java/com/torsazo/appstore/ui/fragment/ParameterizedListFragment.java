/*
 * Builds a tab page that lists badges in the same wrapper layout and gallery adapter as the
 * history banner page, for a query parameter taken from the constructor. getHostView inflates the
 * view once and tries to register. Registering needs both a built view and an active page, so
 * setActive attaches the controller when the tab is shown and detaches it when it is hidden.
 * Pull-to-refresh asks the controller to reloadHistoryBanner for this page, while retry calls its
 * plain reload. Each setBanners call replaces the list.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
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
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.RecommendGalleryAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.ExtraStore;

import java.util.List;

public class ParameterizedListFragment extends AbstractTabFragment implements AppListController.HistoryBannerView,ViewProvider,
        ContentStateManager.ContentStateListener {
    private ViewGroup container;
    private AppListController.ItemActions callbacks;
    /**
     * True between controller.attach and controller.detach; register and unregister check it, so
     * neither call repeats.
     */
    private boolean registered;
    /**
     * Gates register: a built page that is not active stays detached.
     */
    private boolean visible;
    private ContentStateManager stateManager;
    private TextView noResultsTextView;
    private ProgressBar progressBar;
    private PlayRecyclerView recyclerView;
    private RecommendGalleryAdapter galleryAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The uri given to the constructor, returned as this page's request parameter.
     */
    protected String requestParameter;
    boolean loadPending = false;

    @Override
    public void setCallbacks(Object callbacks) {
        // An object that is not an ItemActions fails here with a ClassCastException.
        this.setDataCallbacks((AppListController.ItemActions) callbacks);
    }

    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {

        @Override
        protected boolean loadMore() {
            // Starts no request, so this list has no paging on scroll.
            return false;
        }
    };

    public ParameterizedListFragment(String uri,
            final Context context,
            final NavigationManager navigationManager,
            final LayoutInflater inflater,
            final TabPagerAdapter.PageInfo pageInfo,
            final ActionBarHost actionBar,
            final TabPagerAdapter.PageListener listener,
            final ListLayoutConfig layoutParams)
    {

        // Stores the uri; the view is built later, in getHostView.
        super(context,navigationManager,inflater,pageInfo,actionBar,listener,layoutParams);
        this.requestParameter = uri;
    }


    /**
     * reload data
     */
    @Override
    public void onRetry() {
        // Retry calls reload with no view argument, unlike pull-to-refresh, which passes this page
        // to reloadHistoryBanner.
        if (callbacks != null){
            callbacks.reload();
        }
    }

    @Override
    public void onLegacyUpdate() {
        // Detaches before the view is dropped; the next getHostView inflates a new one and tries
        // to register again.
        unregister();
        container = null;
    }

    /**
     * create the page view on first use
     *
     * @return the page view
     */
    @Override
    public View getHostView() {

        // The view is built once per container; later calls return the same view.
        if (container == null) {
            container = (ViewGroup) inflater.inflate(R.layout
                    .list_tab_wrapper, null);
            stateManager = new ContentStateManager(container, R.id.tab_recycler_view, R.id.main_error_indicator,
                    R.id.lists_loading_indicator, this, 2);
            noResultsTextView = (TextView) container.findViewById(R.id.no_results_textview);
            progressBar = (ProgressBar) container.findViewById(R.id.progress_bar);
            recyclerView = (PlayRecyclerView)container.findViewById(R.id.tab_recycler_view);
            recyclerView.hasFixedSize();
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setSaveEnabled(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            galleryAdapter = new RecommendGalleryAdapter(this.context,this.navigationManager);
            recyclerView.setAdapter(galleryAdapter);
            swipeRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.content_swipe);
            swipeRefreshLayout.setColorSchemeColors(this.context.getResources().getColor(R.color.titlebar_bg));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (callbacks != null) {
                        // A pull before callbacks are bound starts no reload.
                        callbacks.reloadHistoryBanner(ParameterizedListFragment.this);
                    }
                }
            });
            // Attaches only if setActive(true) has already run; otherwise the first
            // setActive(true) attaches.
            this.register();
        }
        return container;

    }

    /**
     * Unlike HomePageFragment, this does not touch the adapter; setBanners sets the listener on
     * each result.
     */
    public void setDataCallbacks(AppListController.ItemActions callbacks){
        this.callbacks = callbacks;
    }

    /**
     * show empty view, when data is null
     */
    private void showEmptyView() {
        View emptyView = container.findViewById(R.id.no_results_view);
        emptyView.setVisibility(View.VISIBLE);
        if (emptyView != null){
            recyclerView.setEmptyView(emptyView);
        }
    }

    /**
     * unregister; no state is saved
     *
     * @return always null
     */
    @Override
    public ExtraStore saveState() {
        unregister();
        return null;
    }

    @Override
    public void restoreState(ExtraStore value) {
        //Do nothing.
    }

    /**
     * set the fragment if it can be seen
     *
     * @param active fragment can be seen or not
     */
    @Override
    public void setActive(boolean active) {
        visible = active;
        // Showing the tab attaches and hiding it detaches, so only an active, built page stays
        // attached.
        if (active) {
            this.register();
        } else {
            this.unregister();
        }
    }

    /**
     * register with the controller
     */
    public void register() {
        // All three conditions must hold: not yet attached, active and built.
        if (!registered && visible && container != null) {
            controller.attach(this);
            registered = true;
        }
    }

    /**
     * unregister from the controller
     */
    public void unregister() {
        if (registered) {
            controller.detach(this);
            registered = false;
        }
    }

    /**
     * enable or disable pull-to-refresh
     */
    @Override
    public void setHeaderExpanded(boolean expanded) {

        // Toggles only when the state differs; swipeRefreshLayout is used without a null check, so
        // getHostView must have run.
        if (swipeRefreshLayout.isEnabled() != expanded){
            swipeRefreshLayout.setEnabled(expanded);
        }
    }

    /**
     * show error view when error occurs
     *
     * @param publicErrorMessage error reason
     */
    @Override
    public void showError(String publicErrorMessage) {
        stateManager.showErrorView(publicErrorMessage);
        // Hides the no-results view so it never shows with the error. Unlike the home page, the
        // old badges stay in the adapter behind the error view.
        container.findViewById(R.id.no_results_view).setVisibility(View.GONE);
        if (swipeRefreshLayout != null){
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
        container.findViewById(R.id.no_results_view).setVisibility(View.GONE);
        // The spinner starts only for refreshable loads; false leaves it as it is.
        if (isContentRefreshable && this.swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * show or hide the secondary progress bar
     *
     * @param visible loading more in progress or not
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
    public void setBanners(final List<Badge> appList) {

        // Each result replaces the whole list; there is no first-result guard like the one in
        // HomePageFragment.setGroups.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        stateManager.showContentView();
        // Null and empty are treated alike; the adapter still receives the list, null included.
        if (appList == null || appList.size() == 0){
            showEmptyView();
            noResultsTextView.setText(context.getString(R.string.no_reslut));
        }
        // The listener is set again on every result, so callbacks bound after getHostView still
        // reach the adapter.
        galleryAdapter.setListener(callbacks);
        galleryAdapter.setItems(appList);
        galleryAdapter.notifyDataSetChanged();
    }

    @Override
    public AppQueryType getAppQueryType() {
        // Uses the same query type as HistoryBannerFragment; only this page returns a non-null
        // request parameter.
        return AppQueryType.APP_HISTORY_BANNER;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public String getRequestParameter() {
        return this.requestParameter;
    }

    @Override
    public View getView() {
        // Returns the recycler view, not the page root, and is null before getHostView.
        return this.recyclerView;
    }

}
