/*
 * Tab page that lists paid apps and acts as the controller's paid-list view. The constructor
 * derives the tab key, the list key and an analytics cache key from the Category; the adapter and
 * the page tracking in setActive use these keys. getHostView builds the views once and then
 * registers with the controller, which pushes setApps, showError, showLogin and the per-app
 * updates. showLogin reuses the error view and turns the retry button into a login prompt;
 * showError sets the retry label back.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.LoginLauncher;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.ExtraStore;

import java.util.List;

public class PaidAppListFragment extends AbstractTabFragment  implements AppListController.PaidListView, ViewProvider, ContentStateManager.ContentStateListener {
    protected String paidTabKey;
    private ViewGroup rootView;
    private SwipeRefreshLayout swipeRefresh;
    private PlayRecyclerView recyclerView;
    private ProgressBar progressBar;
    private AppListAdapter listAdapter;
    private TextView emptyText;
    private View emptyView;
    private ContentStateManager errorIndicator;
    private AppListController.ItemActions callbacks;
    private List<WatchApp> apps;
    /**
     * Holds the last value passed to setActive.
     */
    private boolean loaded;

    /** For analytics */
    private String cacheKey;
    private String appListKey;

    /**
     * Never asks for more pages. It only copies the first and last visible positions into
     * listAdapter.
     */
    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
        @Override
        protected boolean loadMore() {
            return false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (listAdapter != null) {
                listAdapter.visibleStart = firstVisiblePosition;
                listAdapter.visibleEnd = lastVisiblePosition;
            }
        }
    };
    private boolean registered;

    @Override
    public void setCallbacks(Object listener) {
        setListener((AppListController.ItemActions) listener);
    }

    public PaidAppListFragment(Category currentPaidTab, Context context, NavigationManager navigationManager,
                               LayoutInflater inflater, TabPagerAdapter.PageInfo page,
                               ActionBarHost actionBar, TabPagerAdapter.PageListener parentTab, ListLayoutConfig layoutCfg) {
        super(context, navigationManager, inflater, page, actionBar, parentTab, layoutCfg);
        paidTabKey = currentPaidTab.getGroupName();
        appListKey = currentPaidTab.getCategoryName();
        // For example, a group name of "games" gives the cache key "tab_games".
        cacheKey = "tab_" + paidTabKey;
    }

    public void setListener(AppListController.ItemActions listener) {
        callbacks = listener;
    }

    @Override
    public void onRetry() {
        if (callbacks != null) {
            // Retry reloads the whole list through the callbacks; nothing happens if none are set.
            callbacks.reload();
        }
    }

    @Override
    public View getHostView() {
        // Built only on the first call or after onLegacyUpdate has cleared rootView.
        if (rootView == null) {
            rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, null);

            errorIndicator = new ContentStateManager(
                    rootView,
                    R.id.tab_recycler_view,
                    R.id.main_error_indicator,
                    R.id.lists_loading_indicator,
                    this,
                    2);
            emptyView = rootView.findViewById(R.id.no_results_view);
            emptyText = (TextView) rootView.findViewById(R.id.no_results_textview);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

            recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);

            recyclerView.setBackgroundColor(Color.rgb(255, 255, 255));
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setSaveEnabled(false);

            LinearLayoutManager llm = new LinearLayoutManager(context);
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(llm);
            // The adapter gets the tab key and a ListPage built from the same cache and list keys
            // that setActive tracks.
            listAdapter = new AppListAdapter(
                    context, this, navigationManager, paidTabKey,
                    new StatsTracker.ListPage(cacheKey, appListKey));
            recyclerView.setAdapter(listAdapter);


            swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
            swipeRefresh.setColorSchemeColors(context.getResources().getColor(R.color.titlebar_bg));
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (callbacks != null) {
                        // Clears the cached apps and logs the refresh before asking for a reload;
                        // with no callbacks the pull does none of this.
                        PaidAppListFragment.this.apps = null;
                        UsageTracker.logRefreshCategory(PaidAppListFragment.this.context.getApplicationContext());
                        callbacks.reload();
                    }
                }
            });

            // Must come after the views are assigned, since register attaches only when rootView
            // is set.
            register();
        }
        return rootView;
    }

    @Override
    public void onLegacyUpdate() {
        unregister();
        // Dropping rootView makes the next getHostView inflate and register again.
        rootView = null;
    }

    @Override
    public ExtraStore saveState() {
        // Detaches from the controller; it returns null because no state is kept, and restoreState
        // ignores its input.
        unregister();
        return null;
    }

    @Override
    public void restoreState(ExtraStore savedState) {

    }
    @Override
    public void setActive(boolean active) {
        // Each activation records a page view with the same keys the adapter uses, so switching to
        // this tab twice tracks it twice.
        loaded = active;
        if (loaded) {
            StatsTracker.getInstance().trackPage(new StatsTracker.ListPage(cacheKey, appListKey), null);
        }
    }

    public void register() {
        if (!registered) {
            // Attaching waits for the view, because controller callbacks such as setApps and
            // showError use it.
            if (rootView != null) {
                controller.attach(this);
                registered = true;
            }
        }
    }

    public void unregister() {
        if (registered) {
            controller.detach(this);
            registered = false;
        }
    }

    @Override
    public void setHeaderExpanded(boolean expand) {
        // Pull to refresh follows the header's expanded state, and the call is skipped when it
        // would not change.
        if (swipeRefresh.isEnabled() != expand) {
            swipeRefresh.setEnabled(expand);
        }
    }

    @Override
    public void showError(String message) {
        errorIndicator.showErrorView(message);

        // Resets the label because showLogin changes the text of the same button.
        Button button = (Button) rootView.findViewById(R.id.retry_button);
        button.setText(context.getString(R.string.network_retry));

        // The empty view is hidden and the list cleared, so the error is not shown with the "no
        // apps" message or with old rows.
        emptyView.setVisibility(View.GONE);
        apps = null;
        listAdapter.setApps(apps);
        listAdapter.notifyDataSetChanged();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showLoadingProgress(boolean show) {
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
    public void setApps(List<WatchApp> apps) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        errorIndicator.showContentView();
        // A null or empty list shows the paid_app_empty message, while the list itself is bound as
        // given.
        if (apps == null || apps.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(context.getString(R.string.paid_app_empty));
        } else {
            emptyView.setVisibility(View.GONE);
        }
        this.apps = apps;
        listAdapter.setUiCallback(callbacks);
        listAdapter.setApps(apps);
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void showLogin() {
        // showError runs first, so the error view is visible and the button label is reset before
        // it is changed to the login prompt.
        showError(context.getString(R.string.login_tip));
        Button button = (Button) rootView.findViewById(R.id.retry_button);
        button.setText(context.getString(R.string.account_profile_login_tip));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the login screen with the context field; the null second argument is
                // passed through as it stands.
                LoginLauncher.launch(context, null);
            }
        });
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_PAID;
    }

    @Override
    public boolean isModal() {
        return false;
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
    public View getView() {
        // Returns the recycler view, not the whole rootView.
        return recyclerView;
    }
}
