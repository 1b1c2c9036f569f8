/*
 * One tab page of a category pager, listing the apps of one category. The constructor takes the
 * category's group name as the request parameter and builds a cache key from it. getHostView
 * builds the view once and attaches the page to the controller. Pull-to-refresh, retry and
 * scrolling to the end are passed to the ItemActions callbacks. Results come back through the
 * AppListQueryView methods, which switch the ContentStateManager between content, error and empty
 * states. registerBus and unregisterBus pair attach with detach, and saveState and onLegacyUpdate
 * both detach.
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
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;

import java.util.List;

public class TabListFragment extends AbstractTabFragment
    implements AppListController.AppListQueryView, ViewProvider,
    ContentStateManager.ContentStateListener {

  /**
   * Keeps attach and detach from running twice in a row.
   */
  private boolean registered;
  /**
   * Last value passed to setActive.
   */
  private boolean autoLoad;
  protected String categoryId;
  private String cacheKey;
  private String tabTitle;

  /**
   * List last applied to the adapter; setting it to null makes the next setApps apply its result.
   */
  private List<WatchApp> apps;
  private AppListController.ItemActions callbacks;

  private ViewGroup rootView;
  private ContentStateManager stateLayout;
  private TextView emptyText;
  private ProgressBar progressBar;
  private PlayRecyclerView recyclerView;
  private AppListAdapter listAdapter;
  private SwipeRefreshLayout swipeRefresh;

  @Override
  public void setCallbacks(Object listener) {
    setController((AppListController.ItemActions) listener);
  }

  /**
   * The group name becomes the request parameter and the cache key; for group "games" the key is
   * "tab_games". The key and the tab title label the stats page.
   */
  public TabListFragment(Category category, Context context,
      NavigationManager nm, LayoutInflater inflater, TabPagerAdapter.PageInfo pageInfo,
      ActionBarHost actionBar, TabPagerAdapter.PageListener pageListener,
      ListLayoutConfig listLayoutConfig) {
    super(context, nm, inflater, pageInfo, actionBar, pageListener,
        listLayoutConfig);
    this.categoryId = category.getGroupName();
    this.tabTitle = category.getCategoryName();
    this.cacheKey = "tab_" + categoryId;
  }

  @Override
  public void onRetry() {
    if (callbacks != null) {
      callbacks.refresh(this);
    }
  }

  @Override
  public View getHostView() {
    // The view is built once and reused until onLegacyUpdate clears rootView.
    if (null == rootView) {
      rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, null);
      this.stateLayout =
          new ContentStateManager(rootView,
              R.id.tab_recycler_view,
              R.id.main_error_indicator,
              R.id.lists_loading_indicator,
              this, 2);

      emptyText = (TextView) rootView.findViewById(R.id.no_results_textview);

      progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
      recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
      recyclerView.setBackgroundColor(Color.rgb(0xff, 0xff, 0xff));
      recyclerView.addOnScrollListener(scrollListener);
      // Stops the RecyclerView from saving and restoring its own state, such as its scroll
      // position, when the view is recreated.
      recyclerView.setSaveEnabled(false);
      LinearLayoutManager layoutManager = new LinearLayoutManager(context);
      layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
      recyclerView.setLayoutManager(layoutManager);
      listAdapter = new AppListAdapter(context, this, navigationManager,
          categoryId, new StatsTracker.ListPage(cacheKey,tabTitle));

      recyclerView.setAdapter(listAdapter);
      swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
      swipeRefresh.setColorSchemeColors(context.getResources().getColor(R.color.titlebar_bg));
      swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override public void onRefresh() {
          if (callbacks != null) {
            // Dropping the current list first means setApps always applies the reloaded result,
            // even when its size matches the old one.
            apps = null;
            UsageTracker.logRefreshCategory(context.getApplicationContext());
            callbacks.refresh(TabListFragment.this);
          }
        }
      });

      // Attaches only after the views exist; registerBus checks rootView, and results are written
      // into these views.
      registerBus();
    }
    return rootView;

  }

  private void showEmptyView() {
    View v = rootView.findViewById(R.id.no_results_view);
    v.setVisibility(View.VISIBLE);
    if (null != v) {
      recyclerView.setEmptyView(v);
    }

  }

  @Override
  public void onLegacyUpdate() {
    unregisterBus();
    rootView = null;
  }

  @Override
  public ExtraStore saveState() {
    unregisterBus();
    return null;
  }

  @Override
  public void restoreState(ExtraStore store) {

  }

  @Override
  public void setActive(boolean active) {
    autoLoad = active;
    if (autoLoad) {
      StatsTracker.getInstance().trackPage(new StatsTracker.ListPage(cacheKey,tabTitle),null);
    }
  }

  public void registerBus() {
    if (!registered && rootView != null) {
      controller.attach(this);
      registered = true;
    }
  }

  public void unregisterBus() {
    if (registered) {
      controller.detach(this);
      registered = false;
    }
  }

  private AppListRecyclerViewScrollerListener scrollListener =
      new AppListRecyclerViewScrollerListener() {
        @Override protected boolean loadMore() {
          // Returns true only when a request for the next page was handed to the callbacks.
          if (callbacks != null) {
            callbacks.loadMore(TabListFragment.this);
            return true;
          }
          return false;
        }

        @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
          super.onScrolled(recyclerView, dx, dy);
          if (null != listAdapter) {
            listAdapter.visibleStart = firstVisiblePosition;
            listAdapter.visibleEnd = lastVisiblePosition;
          }
        }
      };

  /**
   * Pull-to-refresh works only while the header is expanded; the comparison skips calls that would
   * change nothing.
   */
  @Override public void setHeaderExpanded(boolean expanded) {
    if (swipeRefresh.isEnabled() != expanded) {
      swipeRefresh.setEnabled(expanded);
    }
  }

  @Override
  public void showError(String errorString) {
    stateLayout.showErrorView(errorString);
    rootView.findViewById(R.id.no_results_view).setVisibility(View.GONE);
    // Clearing apps here ensures the next setApps replaces the list whatever its size.
    apps = null;
    listAdapter.setApps(apps);
    listAdapter.notifyDataSetChanged();
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }
  }

  @Override
  public void showLoadingProgress(boolean show) {
    rootView.findViewById(R.id.no_results_view).setVisibility(View.GONE);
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
  public void setApps(List<WatchApp> newApps) {
    if (swipeRefresh != null) {
      swipeRefresh.setRefreshing(false);
    }
    stateLayout.showContentView();
    if (newApps == null || newApps.size() == 0) {
      showEmptyView();
      emptyText.setText(context.getString(R.string.no_reslut));
    }
    // The adapter list is replaced only when there is no current list, the new one is null, or the
    // sizes differ. A same-size result over a non-empty list is not applied; single items change
    // through updateApp, updateProgress and showAppMessage.
    if (CollectionUtil.isNullOrEmpty(apps) || null == newApps
        || apps.size() != newApps.size()) {
      apps = newApps;
      listAdapter.setUiCallback(callbacks);
      listAdapter.setApps(newApps);
      listAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public AppQueryType getAppQueryType() {
    return AppQueryType.APP_LIST;
  }

  public void setController(AppListController.ItemActions controller) {
    this.callbacks = controller;
  }

  @Override
  public boolean isModal() {
    return false;
  }

  @Override
  public String getRequestParameter() {
    return categoryId;
  }

  @Override public void updateApp(WatchApp item) {
    if (null != listAdapter) {
      listAdapter.refreshAppStatus(item);
    }
  }

  @Override public void updateProgress(WatchApp item) {
    if (null != listAdapter) {
      listAdapter.refreshDownloadProgress(item);
    }
  }

  @Override public void showAppMessage(WatchApp item, String message) {
    if (null != listAdapter) {
      listAdapter.showMessageAndRefresh(item, message);
    }
  }

  /**
   * Returns the list itself, not the wrapper built in getHostView.
   */
  @Override public View getView() {
    return recyclerView;
  }
}
