/*
 * Shows one special topic: a header colored from the topic's data, an intro text and a vertical
 * list of app groups. newInstance stores the id as a string and the title. onActivityCreated reads
 * them, sets the action bar and builds the views. The controller reads the query type and the id,
 * then calls showLoadingProgress and either setSpecialTopic or showError. setSpecialTopic fills
 * the adapter from the topic's child nodes, colors the header through bindTopic and sets a layout
 * animation on the list. bindCallbacks forwards the callbacks to the adapter at once, so it needs
 * initViews to have run.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.SpecialTopicListAdapter;
import com.torsazo.appstore.ui.image.BannerFifeImageView;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class SpecialTopicFragment extends SwipeBackFragment implements
		AppListController.SpecialTopicView, ContentStateManager.ContentStateListener {

	/**
	 * Set by setSpecialTopic and read only by bindTopic.
	 */
	AppDetail specialTopic;
	protected String id;
	protected String title;
	private AppListController.ItemActions callbacks;

	private ViewGroup rootView;
	private PlayRecyclerView recyclerView;
	private SpecialTopicListAdapter adapter;
	private List<AppGroup> items;
	private ContentStateManager stateLayout;
	private TextView emptyText;
	private TextView introText;
	private BannerFifeImageView bannerImage;
	private View dividerView;

	@Override
	public void setCallbacks(Object callback) {
		this.bindCallbacks((AppListController.ItemActions) callback);
	}

	// 创建SpecialTopicFragment实例方法
	public static SpecialTopicFragment newInstance(int _id, String title) {
		SpecialTopicFragment fragment = new SpecialTopicFragment();
		// The int id is stored as text, so 42 becomes "42", which is what getRequestParameter
		// hands to the controller.
		fragment.putArgument("_id", String.valueOf(_id));
		fragment.putArgument("title", title);
		return fragment;
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.special_topic_detail,
				container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		id = getArguments().getString("_id");
		title = getArguments().getString("title");
		// updateActionBar needs title, so the arguments are read first. initViews must run before any
		// show* call, since those use stateLayout and adapter.
		updateActionBar();
		initViews();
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
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		// create a loading & error state manager for content
		stateLayout = new ContentStateManager(rootView, R.id.data_view,
				R.id.main_error_indicator, R.id.lists_loading_indicator, this,
				0);
		emptyText = (TextView) rootView.findViewById(R.id.no_results_textview);
		recyclerView = (PlayRecyclerView) rootView
				.findViewById(R.id.tab_recycler_view);
		// The empty view is attached once here, unlike the sub-list page, which reattaches it on
		// each empty result.
		recyclerView.setEmptyView(rootView.findViewById(R.id.no_results_view));
		recyclerView.setSaveEnabled(false);
		emptyText.setVisibility(View.GONE);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(linearLayoutManager);
		adapter = new SpecialTopicListAdapter(getActivity(),
				navigationManager, this);
		recyclerView.setAdapter(adapter);
		
		introText = (TextView) rootView.findViewById(R.id.topic_intro);
		bannerImage = (BannerFifeImageView) rootView
				.findViewById(R.id.gallery_image);
		dividerView = rootView
				.findViewById(R.id.line);
	}

	
	/**
	 * Needs a non-null specialTopic, which setSpecialTopic ensures by calling this only in its
	 * non-null branch. Colors come from strings of getApp(): getName for the page background and
	 * getUrl for the intro text.
	 */
	private void bindTopic() {
		// parse and apply title category color
		rootView.setBackgroundColor(ColorUtils.parseColor(specialTopic.getApp()
				.getName()));
		bannerImage.setImage(specialTopic.getShareUrl(), true);
		// intro
		introText.setTextColor(ColorUtils.parseColor(specialTopic.getApp()
				.getUrl()));
		introText.setText(specialTopic.getName());
		// The divider color is derived from the same background color parsed from getName.
		int backgroundColor = ColorUtils.parseColor(specialTopic.getApp()
				.getName());
		dividerView.setBackgroundColor(ColorUtils.deriveColor(backgroundColor));
	}

	@Override
	public void onResume() {
		super.onResume();
		// set callbacks
		register();
	}

	@Override
	public void onPause() {
		unregister();
		super.onPause();
	}

	/**
	 * Needs callbacks to be bound, or this throws NullPointerException.
	 */
	@Override
	public void onRetry() {
		// try to get the list data again
		callbacks.reload();
		super.onRetry();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The id and title are written only after onActivityCreated has set id.
		if (id != null) {
			outState.putString("_id", id);
			outState.putString("title", title);
		}
	}

	@Override
	public void showError(String errorMessage) {
		emptyText.setVisibility(View.GONE);
		stateLayout.showErrorView(errorMessage);
		items = null;
		adapter.setItems(items);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void showLoadingProgress(boolean show) {
		// false switches back to the content view.
		if (show) {
			stateLayout.showLoadingIndicator();
		} else {
			stateLayout.showContentView();
		}
	}

	@Override
	public void showSecondaryLoadingProgress(boolean show) {
		
	}

	@Override
	public AppQueryType getAppQueryType() {
		return AppQueryType.SPECIAL_TOPIC;
	}

	@Override
	public void bindCallbacks(AppListController.ItemActions uiCallBack) {
		this.callbacks = uiCallBack;
		// adapter must already exist, so this must not run before initViews.
		adapter.setUiCallBack(this.callbacks);
	}

	@Override
	public boolean isModal() {
		return false;
	}

	@Override
	public String getRequestParameter() {
		return id;
	}

	@Override
	public void setSpecialTopic(AppDetail iaps) {
		this.specialTopic = iaps;
		// The content view is shown first; a null topic then switches to the error view with an
		// empty message.
		stateLayout.showContentView();
		emptyText.setVisibility(View.GONE);

		if (iaps == null) {
			showError("");
		} else {
			items = new ArrayList<AppGroup>();
			// Every child must be an AppGroup, or the cast throws ClassCastException; the list
			// keeps the children's order.
			for (Node n : iaps.getChildren()) {
				items.add((AppGroup) n);
			}
			adapter.setItems(items);
			adapter.notifyDataSetChanged();
			bindTopic();
			// The animation runs only on Jelly Bean and later. With a 300 ms duration and a 0.1
			// delay, each row starts 0.1 × 300 = 30 ms after the one before.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				Animation animation = AnimationUtils.loadAnimation(
						recyclerView.getContext(),
						R.anim.design_snackbar_in);
				animation
						.setInterpolator(new FastOutSlowInInterpolator());
				animation.setDuration(300);
				@SuppressWarnings("deprecation")
				LayoutAnimationController controller = new LayoutAnimationController(
						animation);
				controller.setDelay(0.1f);
				recyclerView.setLayoutAnimation(controller);
			}
		}
	}

	@Override
	public void updateApp(WatchApp app) {
		// There is no null check on the adapter, so this and the next two updates need initViews
		// to have run.
		adapter.updateAppStatus(app);

	}

	@Override
	public void updateProgress(WatchApp app) {
		adapter.updateDownloadProgress(app);
	}

	@Override
	public void showAppMessage(WatchApp app, String message) {
		adapter.showToastAndRefresh(app, message);
	}
}
