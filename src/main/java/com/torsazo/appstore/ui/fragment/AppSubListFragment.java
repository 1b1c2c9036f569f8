/*
 * Shows one sub-list of watch apps as a vertical list with pull-to-refresh, on a swipe-back page.
 * newInstance packs the category, sub-list id, title and page type into the arguments under fixed
 * keys. onActivityCreated reads them back, and onSaveInstanceState and onCreate carry them across
 * recreation. A list controller drives the page through the SubListView methods: it reads the
 * query type and the sub-list id, then calls showLoadingProgress and either setGroup or showError,
 * and later sends per-app status, progress and message updates. The ItemActions callbacks bound
 * through setCallbacks serve pull-to-refresh and are handed to the adapter on every setGroup.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.List;

/**
 * 子列表数据列表
 */
public class AppSubListFragment extends SwipeBackFragment implements
                                                          AppListController.SubListView {
	protected String category;
	protected String sublistId;
	protected String title;
	private String pageType;
	private ViewGroup rootView;
	private PlayRecyclerView recyclerView;
	private AppListAdapter adapter;
	private List<WatchApp> items;
	private ContentStateManager stateLayout;
	private TextView emptyText;
	private AppListController.ItemActions callbacks;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ProgressBar progressBar;
	private LinearLayout headerLayout = null;

	/**
	 * loadMore always returns false. onScrolled copies the listener's first and last visible
	 * positions into the adapter's visibleStart and visibleEnd on every scroll.
	 */
	private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {
		@Override
		protected boolean loadMore() {
			return false;
		}

		@Override
		public void onScrolled(RecyclerView view, int dx, int dy) {
			super.onScrolled(view, dx, dy);
			// adapter stays null until initViews runs, so early scroll events are ignored.
			if (adapter != null) {
				adapter.visibleStart = this.firstVisiblePosition;
				adapter.visibleEnd = this.lastVisiblePosition;
			}
		}
	};

	@Override
	public void setCallbacks(Object callback) {
		// Any callback object that is not an ItemActions throws ClassCastException here.
		this.bindCallbacks((AppListController.ItemActions) callback);
	}

	// 创建AppSubListFragment实例方法
	public static AppSubListFragment newInstance(String title,
			String category, String sublistId, String pageType) {
		// 创建fragment实例
		AppSubListFragment fragment = new AppSubListFragment();
		// 构造参数
		Bundle args = new Bundle();
		// These keys must match the ones read in onActivityCreated and onCreate and written in
		// onSaveInstanceState.
		args.putString("category", category);
		args.putString("sublist_id", sublistId);
		args.putString("title", title);
		args.putString("page_type", pageType);
		// 添加参数到fragment中
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is not attached here because the caller attaches the returned view; rootView is
		// kept for the findViewById calls in initViews and setGroup.
		rootView = (ViewGroup) inflater.inflate(R.layout.list_tab_wrapper,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 获取参数
		category = getArguments().getString("category");
		sublistId = getArguments().getString("sublist_id");
		title = getArguments().getString("title");
		pageType = getArguments().getString("page_type");

		// updateActionBar needs title, and initViews needs category, pageType and title, so the
		// arguments are read first.
		updateActionBar();
		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// create a loading & error state manager for content
		stateLayout = new ContentStateManager(rootView, R.id.tab_recycler_view,
				R.id.main_error_indicator, R.id.lists_loading_indicator, this,
				2);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		emptyText = (TextView) rootView.findViewById(R.id.no_results_textview);
		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);
		recyclerView = (PlayRecyclerView) rootView
				.findViewById(R.id.tab_recycler_view);
		recyclerView.addOnScrollListener(scrollListener);
		// With saving disabled, the recycler view does not restore its own state after recreation,
		// and the rows come only from the next setGroup.
		recyclerView.setSaveEnabled(false);
		emptyText.setVisibility(View.GONE);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		// The adapter gets the category and a stats page built from pageType and title, so both
		// must already be read from the arguments.
		adapter = new AppListAdapter(getActivity(), this,
				navigationManager, category, new StatsTracker.ListPage(pageType, title));
		recyclerView.setAdapter(adapter);
		swipeRefreshLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.content_swipe);
		swipeRefreshLayout.setColorSchemeResources(R.color.titlebar_bg);
		// A pull asks the callbacks to reload this sub-list. With no callbacks bound, the pull
		// starts no reload, and only a later setGroup or showError turns the spinner off.
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (callbacks != null) {
							callbacks.reloadSubList(AppSubListFragment.this);
						}
					}
				});
	}

	// 设置标题栏相关信息
	@Override
	public final void updateActionBar() {
		// The bar is reset before it is shown, so settings from the previous page do not carry
		// over, and the host's title becomes this sub-list's title.
		actionBar.reset();
		actionBar.show();
		host.setProgressVisible(false);
		host.setTitle(title);
		host.showContent();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// category is null only on a fresh instance, so saved values are used only then;
		// onActivityCreated later overwrites all four from the arguments.
		if (category == null && savedInstanceState != null) {
			category = savedInstanceState.getString("category");
			sublistId = savedInstanceState.getString("sublist_id");
			title = savedInstanceState.getString("title");
			pageType = savedInstanceState.getString("page_type");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Nothing is written until category is set, so an empty bundle means the arguments were
		// never read.
		if (category != null) {
			outState.putString("category", category);
			outState.putString("sublist_id", sublistId);
			outState.putString("title", title);
			outState.putString("page_type", pageType);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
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
	public void showError(String errorMessage) {
		// The rows are cleared as well, so earlier apps do not remain in the adapter behind the
		// error view.
		stateLayout.showErrorView(errorMessage);
		this.emptyText.setVisibility(View.GONE);
		items = null;
		adapter.setApps(items);
		adapter.notifyDataSetChanged();
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void showLoadingProgress(boolean show) {
		// Only turns the spinner on. It is turned off in setGroup and showError, so false does
		// nothing here.
		if (show) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	public void showSecondaryLoadingProgress(boolean show) {
		// progress_bar is a second spinner, separate from the pull-to-refresh one.
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showEmptyMessage(String emptyMessage) {
		this.emptyText.setVisibility(View.VISIBLE);
		this.emptyText.setText(emptyMessage);
	}

	@Override
	public void setGroup(AppGroup appList) {
		// The spinner is stopped for both empty and non-empty results.
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
		stateLayout.showContentView();
		// A null group, null children and an empty list all count as empty. The empty view is
		// attached again, the "no results" text is shown and earlier rows are dropped.
		if (appList == null
				|| CollectionUtil.isNullOrEmpty(appList.getChildren())) {
			// reset empty view
			recyclerView.setEmptyView(rootView
					.findViewById(R.id.no_results_view));
			showEmptyMessage(getString(R.string.no_reslut));
			items = null;
		} else {
			items = appList.getWatchApps();
		}

		// The current callbacks are passed on every update, so a rebinding between loads reaches
		// the rows.
		adapter.setUiCallback(callbacks);
		adapter.setApps(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public AppQueryType getAppQueryType() {
		// The controller uses this type together with getRequestParameter, the sub-list id, to
		// pick what to load.
		return AppQueryType.APP_SUB_LIST;
	}

	@Override
	public void bindCallbacks(AppListController.ItemActions uiCallBack) {
		this.callbacks = uiCallBack;
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public String getRequestParameter() {
		return sublistId;
	}

	@Override
	public void updateApp(WatchApp app) {
		// The adapter checks here and below cover app events that arrive before initViews has
		// built the adapter.
		if (adapter != null) {
			adapter.refreshAppStatus(app);
		}
	}

	@Override
	public void updateProgress(WatchApp app) {
		if (adapter != null) {
			adapter.refreshDownloadProgress(app);
		}
	}

	@Override
	public void showAppMessage(WatchApp app, String message) {
		if (adapter != null) {
			adapter.showMessageAndRefresh(app, message);
		}
	}
}
