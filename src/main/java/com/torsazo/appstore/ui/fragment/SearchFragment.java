/*
 * Shows app search results in a vertical list for a query taken from the fragment arguments.
 * Searches go through the bound AppListController.ItemActions: binding the callbacks queues one
 * search on the main thread, the refresh listener repeats it, and reaching the end of the list
 * asks for more results for the same query. Results and state changes come back through the
 * SearchResultView methods, which update the adapter, the content-state views, and the refresh and
 * progress indicators. While the list scrolls, the listener slides the action-bar header by up to
 * toolbarSpace pixels and passes the visible range to the adapter.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.actionbar.ActionBarController;
import com.torsazo.appstore.ui.adapter.SearchResultAdapter;
import com.torsazo.appstore.ui.headerlist.HeaderListAdapter;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.util.ScreenDimens;

import java.util.List;

public class SearchFragment extends SwipeBackFragment implements AppListController.SearchResultView {

    private TextView noResultsText;
    /**
     * Bound to the main looper, so the queued search and the delayed result display run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ContentStateManager stateManager;
    private SearchResultAdapter adapter;
    boolean initialized = false;

    private ProgressBar progressBar;
    private HeaderListAdapter headerController;

    /**
     * Non-null while a search posted by bindCallbacks is waiting to run, which stops a second one
     * from being queued.
     */
    private Runnable pendingRefresh;

    private String query;
    private ViewGroup rootView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Distance in pixels the header can slide away, read from R.dimen.toolbar_space in
     * onActivityCreated.
     */
    private int toolbarSpace;
    /**
     * Current header offset in pixels, kept between -toolbarSpace (hidden) and 0 (fully shown) by
     * the scroll listener.
     */
    private int headerOffset;
    private PlayRecyclerView recyclerView;
    private AppListController.ItemActions callbacks;
    private List<WatchApp> results;

    @Override
    public void setCallbacks(Object callbacks) {
        // The argument must be an AppListController.ItemActions; any other type throws
        // ClassCastException at the cast.
        bindCallbacks((AppListController.ItemActions) callbacks);

    }

    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        // Stored under "search_query", which onActivityCreated reads back into the query field.
        args.putString("search_query", query);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {

    }

    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
        @Override
        protected boolean loadMore() {
            // Returns true only when callbacks are bound; without them no request is made.
            boolean isMore = callbacks != null;
            if (callbacks != null) {
                callbacks.loadMoreSearchResults(query, SearchFragment.this);
                isMore = true;
            }
            return isMore;
        }

        @Override                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            Log.d("search","dy="+dy);
            // Moves the header with the list, between fully shown (0) and hidden (-toolbarSpace)
            if (headerOffset > 0) {
                headerOffset = 0;
            }
            // Example with toolbarSpace 100: from 0, dy 30 gives -30 and dy 90 then gives -120,
            // which is clamped to -100; dy -40 then moves it back to -60.
            if (dy < 0) {
                headerOffset = headerOffset - dy;
                if (headerOffset > 0) {
                    headerOffset = 0;
                }
                // When the header already sits at 0 it is fully shown, so scrolling up needs no
                // update.
                if (headerController.getOffset() != 0) {
                    headerController.setOffset(headerOffset);
                }
            } else {
                headerOffset = headerOffset - dy;
                if (headerOffset < -toolbarSpace) {
                    headerOffset = -toolbarSpace;

                }
                if (headerController.getOffset() != headerOffset) {
                    headerController.setOffset(headerOffset);
                }
            }

            // Gives the adapter the range the base class cached in super.onScrolled.
            if (adapter != null) {
                adapter.visibleStart = firstVisiblePosition;
                adapter.visibleEnd = lastVisiblePosition;
            }
        }
    };

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Kept in a field because setupViews looks up every child view through it.
        rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before setupViews and updateActionBar, because the action bar title and the search
        // field both show the query.
        query = getArguments().getString("search_query");
        setupViews();

        updateActionBar();
        actionBar.refresh();
        toolbarSpace = getResources().getDimensionPixelSize(R.dimen.toolbar_space);
        // Created after setupViews has registered the scroll listener, which calls getOffset and
        // setOffset on it.
        headerController = new HeaderListAdapter(getView().findViewById(R.id.action_bar_container));
    }

    private void setupViews() {
        // Pads the top by the status bar height so the content starts below it.
        ViewCompat.setPaddingRelative(rootView,
                ViewCompat.getPaddingStart(rootView),
                ScreenDimens.getStatusBarHeight(getContext()),
                ViewCompat.getPaddingEnd(rootView),
                rootView.getPaddingBottom());
        stateManager = new ContentStateManager(rootView,
                R.id.tab_recycler_view,
                R.id.main_error_indicator,
                R.id.lists_loading_indicator,
                this,
                2
        );
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        noResultsText = (TextView) rootView.findViewById(R.id.no_results_textview);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        recyclerView = (PlayRecyclerView) rootView.findViewById(R.id.tab_recycler_view);
        recyclerView.addOnScrollListener(scrollListener);
        // Turns off the view's own state saving, so its scroll position is not restored on
        // recreation.
        recyclerView.setSaveEnabled(false);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SearchResultAdapter(getActivity(), this, navigationManager);
        recyclerView.setAdapter(adapter);
        int distance;
        // From KitKat on, the status bar height is added to the toolbar height: for example, a
        // toolbar of 112 px and a status bar of 48 px give 160.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            distance = PlaySearchToolbar.getToolbarHeight(
                    getContext()) + ScreenDimens.getStatusBarHeight(
                    getContext());
        } else {
            distance = PlaySearchToolbar.getToolbarHeight(
                    getContext());
        }

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.content_swipe);
        // The swipe gesture starts disabled; the spinner is still driven through setRefreshing by
        // showLoadingProgress, showResults and showError.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.titlebar_bg);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (callbacks != null) {
                    performSearch(query);
                }
            }
        });

        // Place the refresh indicator below the toolbar
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The spinner travels 64 dp past the start point: at a density of 2.0 that is 128 px, so
        // with distance 160 it ends at 288.
        swipeRefresh.setProgressViewOffset(true, distance, distance + (int) (displayMetrics.density * 64));
    }

    @Override
    public final void updateActionBar() {
        // Assumes the host is a MainActivity; any other host throws ClassCastException.
        final ActionBarController actionBarController = ((MainActivity) host).getActionBarController();

        host.setTitle(query);
        actionBar.reset();
        host.setProgressVisible(true);
        host.setSelectedTab(2);
        actionBarController.setSearchQuery(query);
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_SEARCH_RESULT;
    }

    public void performSearch(String query) {
        // Stored even when no callbacks are bound, so later loadMore and refresh calls use the new
        // query.
        this.query = query;
        if (callbacks != null) {
            callbacks.search(query, this);
        }
    }

    @Override
    public void setApps(final List<WatchApp> results) {

        // If the fragment is not attached, the display is retried once after 50 ms, and the
        // results are shown only if it is attached by then.
        if (isAdded()) {
            showResults(results);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (SearchFragment.this.isAdded()) {
                        showResults(results);
                    }
                }
            }, 50);
        }
    }

    private void showResults(List<WatchApp> results) {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        stateManager.showContentView();
        // A null list and an empty list are handled the same way: both show the no-results view
        // and log an empty search.
        if (results == null || results.size() == 0) {
            recyclerView.setEmptyView(rootView.findViewById(R.id.no_results_view));
            showEmptyMessage(getString(R.string.search_result_null));
            UsageTracker.logNoSearchResults(getContext().getApplicationContext());
        } else {
            UsageTracker.logOneMoreSearchResults(getContext().getApplicationContext());
        }

        this.results = results;

        // The callbacks go to the adapter before the new list, so item actions in the redrawn rows
        // reach the current ItemActions.
        adapter.setUiCallback(callbacks);
        adapter.setApps(results);
        adapter.notifyDataSetChanged();
    }

    private void showEmptyMessage(String message) {
        noResultsText.setText(message);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so registration lasts only while the fragment is
        // resumed.
        register();
    }

    @Override
    public void onPause() {
        unregister();
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void showError(String errorMessage) {
        // Clears the list along with showing the error, so stale results do not remain under the
        // error view.
        stateManager.showErrorView(errorMessage);
        results = null;
        adapter.setApps(results);
        adapter.notifyDataSetChanged();

        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    @Override
    public void showLoadingProgress(boolean isPrimaryLoading) {
        // Only a primary load starts the spinner; false leaves it alone, and showResults or
        // showError stops it.
        if (isPrimaryLoading) {
            swipeRefresh.setRefreshing(true);
        }
    }

    @Override
    public void showSecondaryLoadingProgress(boolean loading) {
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindCallbacks(AppListController.ItemActions callbacks) {
        this.callbacks = callbacks;
        // The pendingRefresh guard means repeated bindings before the posted search runs still
        // queue only one search.
        if (pendingRefresh == null && callbacks != null) {
            pendingRefresh = new Runnable() {
                @Override
                public void run() {
                    performSearch(query);
                    // Cleared after running so that a later binding can queue another search.
                    pendingRefresh = null;
                }
            };
            handler.post(pendingRefresh);
        }
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public String getRequestParameter() {
        return query;
    }

    @Override
    public void updateApp(WatchApp item) {

        // The adapter is null until setupViews runs, so updates that arrive before that are
        // dropped.
        if (adapter != null) {
            adapter.refreshAppStatus(item);
        }
    }

    @Override
    public void updateProgress(WatchApp item) {
        if (adapter != null) {
            adapter.refreshDownloadProgress(item);
        }
    }

    @Override
    public void showAppMessage(final WatchApp item, final String message) {
        if (adapter != null) {
            adapter.showMessageAndRefresh(item, message);
        }
    }
}
