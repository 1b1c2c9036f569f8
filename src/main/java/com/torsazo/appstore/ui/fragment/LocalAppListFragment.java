/*
 * Tab page that lists local apps and acts as the controller's local-list view. getHostView builds
 * the view tree lazily, only once, and then registers with the controller, which pushes data back
 * through setApps, setRecommendedGroups, showError and the per-app update calls. setApps splits
 * the apps into two sections by load state for LocalAppListAdapter. Recommended groups that arrive
 * while no apps are shown wait in pendingApps and are bound with the next app list. saveState and
 * onLegacyUpdate detach from the controller, and onLegacyUpdate also drops the view so the next
 * getHostView builds a new one.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.LocalAppListAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;

import java.util.ArrayList;
import java.util.List;

public class LocalAppListFragment extends AbstractTabFragment implements AppListController.LocalListView, ViewProvider, ContentStateManager.ContentStateListener {
    private ViewGroup rootView;
    private PlayRecyclerView recyclerView;
    private TextView noResultsText;
    private ProgressBar progressBar;
    private LocalAppListAdapter listAdapter;
    private ContentStateManager errorIndicator;
    private SwipeRefreshLayout swipeRefresh;

    private AppListController.ItemActions callbacks;

    /**
     * The apps last shown in the list.
     */
    private List<WatchApp> apps;

    /**
     * Groups that arrived while no apps were shown. They are bound together with the next app list.
     */
    private List<AppGroup> pendingApps;

    boolean initialized = false;
    private Handler handler = new Handler();
    /**
     * Guards controller.attach and controller.detach so each runs only once in turn.
     */
    private boolean registered = false;
    /**
     * Never asks for more pages. It only copies the first and last visible positions into
     * listAdapter on each scroll.
     */
    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
        @Override
        protected boolean loadMore() {
            // Doesn't need to load more.
            return false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // The adapter exists only after getHostView, so scroll events before that are ignored.
            if (listAdapter != null) {
                listAdapter.visibleStart = firstVisiblePosition;
                listAdapter.visibleEnd = lastVisiblePosition;
            }
        }
    };

    @Override
    public void setCallbacks(Object listener) {
        setListener((AppListController.ItemActions) listener);
    }

    public LocalAppListFragment(Context context, NavigationManager navigationManager, LayoutInflater inflater, TabPagerAdapter.PageInfo page, ActionBarHost actionBar, TabPagerAdapter.PageListener parentTab, ListLayoutConfig layoutCfg) {
        super(context, navigationManager, inflater, page, actionBar, parentTab, layoutCfg);
    }

    @Override
    public View getHostView() {
        // Built only on the first call or after onLegacyUpdate has cleared rootView; later calls
        // return the same view tree.
        if (null == rootView) {
            rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, null);

            // Manages the recycler view, the error indicator and the loading indicator found by
            // these ids inside rootView, with this fragment passed as its listener.
            errorIndicator = new ContentStateManager(
                    rootView,
                    R.id.tab_recycler_view,
                    R.id.main_error_indicator,
                    R.id.lists_loading_indicator,
                    this,
                    2);
            noResultsText = (TextView) rootView.findViewById(R.id.no_results_textview);
            recyclerView = (PlayRecyclerView)rootView.findViewById(R.id.tab_recycler_view);

            recyclerView.addOnScrollListener(scrollListener);
            // Stops the recycler view from saving and restoring its own state, such as scroll
            // position, with the fragment.
            recyclerView.setSaveEnabled(false);

            LinearLayoutManager llm = new LinearLayoutManager(context);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);

            listAdapter = new LocalAppListAdapter(context, navigationManager);
            recyclerView.setAdapter(listAdapter);

            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
            swipeRefresh.setColorSchemeColors(context.getResources().getColor(R.color.titlebar_bg));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Without callbacks the pull does nothing. The spinner then stays on until
                    // setApps or showError turns it off.
                    if (callbacks != null) {
                        callbacks.refresh(LocalAppListFragment.this);
                    }
                }
            });

            // Attaches only after every view is assigned, because controller callbacks such as
            // setApps use them.
            register();
        }
        return rootView;
    }

    /**
     * The controller is used without a null check, so it must already be set when getHostView
     * calls this.
     */
    public void register() {
        if (!registered) {
            controller.attach(this);
            registered = true;
        }
    }

    public void unregister() {
        if (registered) {
            controller.detach(this);
            registered = false;
        }
    }

    /**
     * The empty view is looked up on each call and given to the recycler view only when the layout
     * contains it.
     */
    private void updateEmptyView() {
        View emptyView = rootView.findViewById(R.id.no_results_view);
        if (emptyView != null) {
            recyclerView.setEmptyView(emptyView);
        }
    }

    @Override
    public void onLegacyUpdate() {
        // Setting rootView to null makes the next getHostView inflate and register again.
        unregister();
        rootView = null;
    }

    @Override
    public ExtraStore saveState() {
        // Detaches from the controller; it returns null because this page keeps no state of its
        // own, and restoreState ignores its input.
        unregister();
        return null;
    }

    @Override
    public void restoreState(ExtraStore savedState) {
    }

    @Override
    public void setActive(boolean active) {

    }

    @Override
    public void setHeaderExpanded(boolean expand) {
        // Pull to refresh is enabled only while the header is expanded, and the call is skipped
        // when the state would not change.
        if (swipeRefresh != null && swipeRefresh.isEnabled() != expand) {
            swipeRefresh.setEnabled(expand);
        }
    }

    @Override
    public View getView() {
        // Returns the recycler view, not the whole rootView.
        return recyclerView;
    }

    public void setListener(AppListController.ItemActions listener) {
        callbacks = listener;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void showError(String message) {
        errorIndicator.showErrorView(message);
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showLoadingProgress(boolean show) {
        // Only turns the spinner on. setApps and showError turn it off.
        if (show && swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void showSecondaryLoadingProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_LOCAL_LIST;
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public void updateApp(WatchApp app) {
        if (listAdapter != null) {
            listAdapter.refreshAppStatus(app);
        }
    }

    @Override
    public void updateProgress(WatchApp app) {
        if (listAdapter != null) {
            listAdapter.refreshDownloadProgress(app);
        }
    }

    @Override
    public void showAppMessage(WatchApp app, String message) {
        if (listAdapter != null) {
            listAdapter.showMessageAndRefresh(app, message);
        }
    }

    @Override
    public void setApps(List<WatchApp> apps) {
        // The content view is shown and the spinner stopped before binding, so a refresh or retry
        // that ends in data always clears both.
        errorIndicator.showContentView();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        bindApps(apps);
    }
    /**
     * Splits apps into at most two sections. For load states [4, 1, 4] it gives [[app0, app2],
     * [app1]]; for [1, 2] the first section is removed, leaving [[app0, app1]]. A null or empty
     * list gives null groups and shows the local_null text.
     */
    private void bindApps(List<WatchApp> apps) {
        ArrayList<ArrayList<WatchApp>> appGroup = null;
        if (apps != null && apps.size() != 0) {
            ArrayList<WatchApp> updateList = new ArrayList<>(),
                    installList = new ArrayList<>();

            appGroup = new ArrayList<>();
            appGroup.add(updateList);
            appGroup.add(installList);
            for (WatchApp app : apps) {
                // Apps in load state 4 go into the first group.
                if (4 == app.loadState) {
                    updateList.add(app);
                } else {
                    installList.add(app);
                }
            }
            // Empty sections are removed so the adapter receives only sections that have apps;
            // both cannot be empty because the list was non-empty.
            if (updateList.isEmpty()) {
                appGroup.remove(updateList);
            }
            if (installList.isEmpty()) {
                appGroup.remove(installList);
            }
        } else {
            updateEmptyView();
            noResultsText.setText(context.getString(R.string.local_null));
        }

        // Kept so bindPendingApps knows whether apps are already shown.
        this.apps = apps;
        listAdapter.setUiCallback(callbacks);
        listAdapter.setAppGroups(appGroup);
        // Pending groups are bound once and then cleared, so a later setApps does not bind them
        // again.
        if (!CollectionUtil.isNullOrEmpty(pendingApps)) {
            listAdapter.setSectionItems(pendingApps);
            pendingApps = null;
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void setRecommendedGroups(List<AppGroup> appGroups) {
        bindPendingApps(appGroups);
    }

    /**
     * Binds the groups now, or keeps them until apps are shown.
     */
    private void bindPendingApps(List<AppGroup> appGroups) {
        // With no apps shown the groups are stored rather than bound, and a second call before
        // setApps replaces the first, so only the latest groups wait.
        if (CollectionUtil.isNullOrEmpty(apps)) {
            this.pendingApps = appGroups;
        } else {
            listAdapter.setSectionItems(appGroups);
            listAdapter.notifyDataSetChanged();
        }
    }
    @Override
    public void onRetry() {
        // Asks the callbacks to refresh this list; nothing happens if no callbacks were set.
        if (callbacks != null) {
            callbacks.refresh(this);
        }
    }
}
