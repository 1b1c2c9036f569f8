/*
 * Download list screen that fills a non-paging list from the controller and keeps rows updated in
 * place. onActivityCreated sets the action bar and builds the list and its adapter. Scrolling
 * records the visible row range in the adapter. setApps fills the list, retrying once after a
 * short delay if the fragment is not yet added. updateApp, updateProgress and showAppMessage
 * forward single-app changes to the adapter once it exists. The fragment registers for updates
 * only between onResume and onPause. Errors and loading states are ignored.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;

import java.util.List;

/**
 * Downloads screen; updates come from the controller through setApps, updateApp, updateProgress and
 * showAppMessage.
 */
public class DownloadListFragment extends SwipeBackFragment  implements
        AppListController.DownloadListView  {

    /**
     * Passed to the adapter as its identifier.
     */
    public static final String TAG = DownloadListFragment.class.getName();

    // -- UI part.
    private ViewGroup rootView;

    private PlayRecyclerView recyclerView;

    private AppListAdapter adapter;

    private TextView noResultsView;

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * The last list passed to the adapter.
     */
    private List<WatchApp> downloadedApps;

    private AppListController.ItemActions callbacks;

    /**
     * Never pages; each scroll copies the first and last visible positions into the adapter's
     * visibleStart and visibleEnd.
     */
    private AppListRecyclerViewScrollerListener scrollListener =
            new AppListRecyclerViewScrollerListener() {

                @Override
                protected boolean loadMore() {
                    return false;
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (DownloadListFragment.this.adapter != null) {
                        DownloadListFragment.this.adapter.visibleStart = firstVisiblePosition;
                        DownloadListFragment.this.adapter.visibleEnd = lastVisiblePosition;
                    }
                }
            };

    @Override
    public void setCallbacks(Object callback) {
        bindCallbacks((AppListController.ItemActions) callback);
    }

    @Override
    public void showError(String errorMessage) {
    }

    @Override
    public void showLoadingProgress(boolean isLoading) {
    }
    
    @Override
    public void showSecondaryLoadingProgress(boolean isLoading) {
      }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_DOWNLOAD_LIST;
    }

    /**
     * The download list needs no request parameter.
     */
    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(
                R.layout.list_tab_wrapper, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        updateActionBar();
        initViews();
    }

    @Override
    public final void updateActionBar() {
        actionBar.reset();
        actionBar.refresh();
        host.setProgressVisible(false);
        host.setTitle(getResources().getString(R.string.app_store_tab_download));
        host.showContent();
    }

    private void initViews() {
        noResultsView = (TextView) rootView.findViewById(R.id.no_results_textview);

        recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setSaveEnabled(false);
        
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The StatsTracker page uses "download_list" for both of its names.
        adapter = new AppListAdapter(getActivity(), this, 
        		navigationManager, TAG, 
        		new StatsTracker.ListPage("download_list", 
        				"download_list"));
        recyclerView.setAdapter(adapter);
      swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
      swipeRefreshLayout.setColorSchemeResources(R.color.titlebar_bg);
      // Wired to refresh through the callbacks, but the layout is disabled below, so a pull does
      // not start it.
      swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          if (callbacks != null) {
            callbacks.refresh(DownloadListFragment.this);

          }

        }
      });
        swipeRefreshLayout.setEnabled(false);
    }
    
    /**
     * Attaches the empty view only if the layout has one; it is called when an update brings no
     * apps.
     */
    private void initEmptyView(){
        View emptyView = rootView.findViewById(R.id.no_results_view);
        if (emptyView != null) {
          recyclerView.setEmptyView(emptyView);
        }
        
    }

    @Override
    public void onResume() {
        super.onResume();
        register();
    }

    @Override
    public void onPause() {
        unregister();
        super.onPause();
    }
    
    @Override
    public void setApps(final List<WatchApp> item) {
      // isAdded is false before the fragment is attached, when getResources and the views are not
      // ready.
      if (isAdded()) {
        updateList(item);
      } else {
        // Not attached yet; try once more shortly.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // After 50 ms the list is filled only if the fragment is attached by then; otherwise
            // the update is dropped.
            if (isAdded()) {
              updateList(item);
            }
          }
        }, 50);
      }
    }
    
    private void updateList(List<WatchApp> item){
      // For null or zero apps, it sets the empty view and the "no downloads" text. The list is
      // still passed on, so the adapter clears its rows.
      if (item == null || item.size() == 0) {
        initEmptyView();
        noResultsView.setText(getResources().getString(R.string.download_null));
    }
        downloadedApps = item;
        // Callbacks are set before the apps, so rows bind with their actions in place.
        adapter.setUiCallback(callbacks);
        adapter.setApps(item);
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void bindCallbacks(AppListController.ItemActions itemActions) {
        callbacks = itemActions;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void updateApp(WatchApp app) {
        // Null before initViews, so updates that come early are skipped.
        if(adapter != null)
        adapter.refreshAppStatus(app);
    }

    @Override
    public void updateProgress(WatchApp app) {
        if(adapter != null)
        adapter.refreshDownloadProgress(app);
    }

    @Override
    public void showAppMessage(WatchApp app, String status) {
        if(adapter != null){
            adapter.showMessageAndRefresh(app, status);
        }
    }

}
