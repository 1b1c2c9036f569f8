/*
 * Builds the home tab page: getHostView inflates a list wrapper once and shows app groups as cards
 * in a HomeListAdapter. updateApp, updateProgress and showAppMessage pass each app's status,
 * progress and messages on to that adapter. register attaches the controller when the view is
 * first built, and unregister detaches it from saveState or onLegacyUpdate. onLegacyUpdate also
 * drops container, so the next getHostView builds a fresh view. setGroups fills the cards only
 * while items is null or empty, so refresh and showError clear items to let the next result
 * through. The scroll listener copies the visible row range into the adapter.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.HomeListAdapter;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.adapter.ViewProvider;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;
import com.torsazo.appstore.ui.layout.PlayRecyclerView;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;
import com.torsazo.appstore.stats.StatsTracker;

import java.util.ArrayList;
import java.util.List;

public class HomePageFragment extends AbstractTabFragment implements AppListController.HomeView,ViewProvider,
        ContentStateManager.ContentStateListener {

    /**
     * Page root, null until getHostView builds it and again after onLegacyUpdate; register will
     * not attach while it is null.
     */
    private ViewGroup container;
    private AppListController.ItemActions callbacks;
    /**
     * True between controller.attach and controller.detach; register and unregister check it, so
     * neither call repeats.
     */
    private boolean registered;
    /**
     * Written by setActive; unlike in ParameterizedListFragment, register does not read it.
     */
    private boolean visible;
    private ContentStateManager stateManager;
    private TextView noResultsTextView;
    private PlayRecyclerView recyclerView;
    private HomeListAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * This is null or empty until the first usable result. While it holds cards, setGroups
     * ignores new results.
     */
    private List<AppGroup> items;

    @Override
    public void setCallbacks(Object callbacks) {
        // An object that is not an ItemActions fails here with a ClassCastException.
        this.setDataCallbacks((AppListController.ItemActions) callbacks);
    }

    private AppListRecyclerViewScrollerListener scrollListener = new AppListRecyclerViewScrollerListener() {

        @Override
        protected boolean loadMore() {
            // Starts no request, so the home list has no paging on scroll.
            return false;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The range is copied only after the base listener has handled the scroll.
            super.onScrolled(recyclerView, dx, dy);

            // pass the visible range on to the adapter
            if (adapter != null) {
                adapter.rangeStart = firstVisiblePosition;
                adapter.rangeEnd = lastVisiblePosition;
            }
        }
    };

    /**
     * Only passes everything to AbstractTabFragment; the view is built on the first getHostView.
     */
    public HomePageFragment(final Context context,
            final NavigationManager navigationManager,
            final LayoutInflater inflater,
            final TabPagerAdapter.PageInfo pageInfo,
            final ActionBarHost actionBar,
            final TabPagerAdapter.PageListener listener,
            final ListLayoutConfig layoutParams){
        super(context,navigationManager,inflater,pageInfo,actionBar,listener,layoutParams);
    }


    /**
     * reload data
     */
    @Override
    public void onRetry() {
        // This uses reloadHome, unlike the parameterized tab's reload. It does nothing until
        // callbacks are bound.
        if (callbacks != null){
            callbacks.reloadHome(this);
        }
    }

    @Override
    public void onLegacyUpdate() {
        // Detaches before the view is dropped; the next getHostView inflates a new one and
        // registers again. items is kept as it is.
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

        // The view is built once per container; later calls return the same view and do not
        // register again.
        if (container == null) {
            // Inflated with no parent, so the layout root is returned unattached and the pager can
            // place it.
            container = (ViewGroup) inflater.inflate(R.layout
                    .list_tab_wrapper, null);
            stateManager = new ContentStateManager(container, R.id.tab_recycler_view, R.id.main_error_indicator,
                    R.id.lists_loading_indicator, this, 2);
            noResultsTextView = (TextView) container.findViewById(R.id.no_results_textview);
            recyclerView = (PlayRecyclerView)container.findViewById(R.id.tab_recycler_view);
            recyclerView.addOnScrollListener(scrollListener);
            recyclerView.setSaveEnabled(false);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this.context);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            swipeRefreshLayout = (SwipeRefreshLayout) container.findViewById(R.id.content_swipe);
            swipeRefreshLayout.setColorSchemeColors(this.context.getResources().getColor(R.color.titlebar_bg));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (callbacks != null) {
                        // Clearing items first lets the next setGroups rebuild the cards instead
                        // of ignoring them.
                        items = null;
                        UsageTracker.logRefreshHome(HomePageFragment.this.context.getApplicationContext());
                        callbacks.reloadHome(HomePageFragment.this);
                    }
                }
            });
            // The adapter also receives this fragment.
            adapter = new HomeListAdapter(this.context,this.navigationManager,this);
            recyclerView.setAdapter(adapter);
            // Attaches now that container is set, since register needs it.
            this.register();
        }
        return container;

    }

    /**
     * May run before or after getHostView.
     */
    public void setDataCallbacks(AppListController.ItemActions callbacks){
        this.callbacks = callbacks;
        // If the adapter does not exist yet, setGroups sets the listener later.
        if (adapter != null){
            adapter.setListener(this.callbacks);
        }
    }

    /**
     * show empty view, when data is null
     */
    private void showEmptyView() {
        // Makes the no-results view visible and hands it to the recycler view as its empty view.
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
        // Only records visibility and logs a page view; unlike the parameterized tab, it neither
        // attaches nor detaches the controller.
        visible = active;

        if (visible) {
            // Logged with "home" as both names each time the page becomes active, repeated
            // activations included.
            StatsTracker.getInstance().trackPage(new StatsTracker.ListPage("home", "home"), null);
        }
    }

    /**
     * register with the controller
     */
    public void register() {
        // Attaches at most once, and only after the view exists, whether or not the page is
        // active.
        if (!registered && container != null) {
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
     * This and the next two methods forward to the adapter, which exists only after getHostView.
     */
    @Override
    public void updateApp(WatchApp watchApp) {
        adapter.refreshAppStatus(watchApp);
    }

    @Override
    public void updateProgress(WatchApp watchApp) {
        adapter.updateProgress(watchApp);
    }

    @Override
    public void showAppMessage(WatchApp watchApp, String message){
        adapter.onAppMessage(watchApp, message);
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_HOME_PAGE;
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public void showError(String publicErrorMessage) {
        stateManager.showErrorView(publicErrorMessage);
        container.findViewById(R.id.no_results_view).setVisibility(View.GONE);
        // Clearing items empties the list behind the error view and lets the next setGroups build
        // the cards again.
        items = null;
        adapter.setCards(items);
        adapter.notifyDataSetChanged();
        if (swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void showLoadingProgress(boolean isContentRefreshable) {
        // Hides the no-results view while loading; the spinner starts only when the content is
        // refreshable.
        container.findViewById(R.id.no_results_view).setVisibility(View.GONE);
        if (isContentRefreshable && this.swipeRefreshLayout != null){
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    /**
     * This page has no secondary progress view wired up, so this does nothing.
     */
    @Override
    public void showSecondaryLoadingProgress(boolean visible) {
    }

    @Override
    public void setGroups(final List<AppGroup> appGroups) {
        // Set on every result, which covers callbacks bound before the adapter existed.
        adapter.setListener(this.callbacks);
        AppGroup specialTopic = null;

        // The spinner stops even when the result is then ignored because cards are already shown.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // While cards are shown, everything below is skipped and appGroups is dropped.
        if (CollectionUtil.isNullOrEmpty(this.items)) {
            this.items = new ArrayList<>();
            if (CollectionUtil.isNullOrEmpty(appGroups)) {
                showEmptyView();
                noResultsTextView.setText(context.getString(R.string.no_reslut));
            } else {
                // banners are skipped; the last special topic is shown second
                for (AppGroup itemTemp : appGroups) {
                    if ("special_topic".equals(itemTemp.getType())) {
                        specialTopic = itemTemp;
                    } else if (!"banner".equals(itemTemp.getType())){
                        this.items.add(itemTemp);
                    }
                }

                if (specialTopic != null) {
                    // For example, groups [banner, A, special_topic, B, C] give items [A, B, C]
                    // and then [A, special_topic, B, C]. With fewer than three other groups, such
                    // as [A, B], the special topic is left out.
                    if (this.items.size() >= 3) {
                        this.items.add(1, specialTopic);
                    }
                }
            }

            // The content state is shown for an empty result too, so the no-results view replaces
            // the loading indicator.
            stateManager.showContentView();
            adapter.setCards(items);
            adapter.notifyDataSetChanged();
            // Rows slide in with the snackbar-in animation over 300 ms. A delay of 0.1 of that
            // duration staggers them by 30 ms each.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final Animation animationDown = AnimationUtils.loadAnimation(recyclerView.getContext(), R.anim.design_snackbar_in);
            animationDown.setInterpolator(new FastOutSlowInInterpolator());
            animationDown.setDuration(300);
            LayoutAnimationController layoutAnimationController = new LayoutAnimationController(animationDown);
            layoutAnimationController.setDelay(.1f);
                recyclerView.setLayoutAnimation(layoutAnimationController);
            }

        }
    }

    /**
     * Returns the recycler view, not the page root, and is null before getHostView.
     */
    @Override
    public View getView() {
        return this.recyclerView;
    }

}
