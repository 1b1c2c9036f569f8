/*
 * Shows a browse screen with a banner slider in a collapsing header above a scrollable set of
 * category tabs backed by a ViewPager. The presenter delivers categories through setCategories,
 * which posts showContent to the main thread; showContent and onActivityCreated both lead to
 * setupTabsAndPager, which builds the pager once per view. The first category feeds the slider and
 * the rest become tabs. App bar scroll offsets reach the current page through onOffsetChanged
 * while the fragment is resumed and current. onDestroyView tears the pager down so the retained
 * instance rebuilds it for its next view.
 */
package com.torsazo.appstore.ui.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.daimajia.slider.library.SliderLayout;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.ui.actionbar.FinskySearchToolbar;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.headerlist.HeaderListAdapter;
import com.torsazo.appstore.ui.layout.ContentStateManager;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ExtraStore;
import com.torsazo.appstore.util.ScreenDimens;
import com.torsazo.appstore.util.ViewHelper;
import com.torsazo.assistant.account.data.model.Account;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabbedBrowseFragment extends BaseFragment implements
        AppBarLayout.OnOffsetChangedListener, ViewPager.OnPageChangeListener,
        AppListController.DiscoverView, TabPagerAdapter.PageListener {

    /**
     * Key under which stateStore keeps the pager adapter's state across view recreation;
     * setupTabsAndPager reads it back when building the adapter, getting null if nothing was
     * stored.
     */
    private static final String STATE_ADAPTER_STATE = "TabbedBrowseFragment.AdapterState";
    /**
     * The fragment must be created with an arguments bundle, because onCreate reads this key from
     * getArguments() without a null check.
     */
    private static final String USE_FIXED_TABS = "TabbedBrowseFragment.UseFixedTabs";
    /**
     * Lets setCategories hand showContent to the UI thread whichever thread delivers the
     * categories.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    public ContentStateManager placeholderController;
    /**
     * Pixel threshold that onOffsetChanged compares against the app bar offset; computed in
     * onActivityCreated from the header height minus the toolbars above the tabs.
     */
    int contentHeight;
    private ExtraStore stateStore = new ExtraStore();
    private boolean hasHighlights;
    private boolean hasEntries;
    /**
     * Makes setupTabsAndPager run at most once per view; onDestroyView clears it so the next view
     * gets a fresh pager.
     */
    private boolean pagesInitialized;
    /**
     * The categories shown as tabs, which are all of pages except the first; findInitialTabIndex
     * searches this list.
     */
    private ArrayList<Node> tabEntries;
    /**
     * Style index handed to SharedElementTransition by createSharedTransition.
     */
    public int indexOfTransitionStyle;
    private String category;
    private ViewGroup rootView;
    private boolean useFixedTabs;
    private TabLayout tabLayout;
    List<Category> pages;
    private SliderLayout slider;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;
    AppListController.ItemActions presenter;
    private AppBarLayout appBarLayout;
    private Toolbar toolbar;
    private HeaderListAdapter headerShadow;
    private int searchToolbarHeight;

    @Override
    public void setCallbacks(Object callbacks) {
        setPresenter((AppListController.ItemActions) callbacks);
    }

    @Override
    public void setAccount(Account account) {
    }

    @Override
    public void setCategories(List<Category> pages) {
        // Both flags follow the same emptiness check, so they are always true or false together; a
        // null or empty list leaves the pager unbuilt.
        this.pages = pages;
        if (CollectionUtil.isNullOrEmpty(pages)) {
            this.hasHighlights = false;
            this.hasEntries = false;
        } else {
            this.hasHighlights = true;
            this.hasEntries = true;
        }
        // Posting defers the work to the main looper. showContent does nothing while the fragment
        // is not added, and in that case onActivityCreated builds the pager later through
        // hasEntries.
        handler.post(new Runnable() {
            @Override
            public void run() {
                showContent();
            }
        });
    }

    @Override
    public void setHasDownloads(boolean active) {
    }

    @Override
    public void showError(String message) {
        // When pages are already loaded, an error keeps the existing content on screen; the error
        // placeholder appears only when there are no pages at all.
        if (pages != null && pages.size() != 0) {
            if (hasEntries) {
                showContent();
            }
        } else {
            showErrorPlaceholder(message);
        }
    }

    public void showErrorPlaceholder(String message) {
        if (isAlive()) {
            placeholderController.showErrorView(message);
        }
    }

    @Override
    public void showLoadingProgress(boolean show) {
        if (show) {
            placeholderController.showLoadingIndicator();
        } else {
            placeholderController.showContentView();
        }
    }

    @Override
    public final void onRetry() {
        // Retry only works after a presenter has been supplied through setCallbacks or
        // setPresenter.
        presenter.reload();
    }

    @Override
    public void showSecondaryLoadingProgress(boolean show) {
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_DISCOVER;
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    public void setPresenter(AppListController.ItemActions presenter) {
        this.presenter = presenter;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    /**
     * Always true, so updateActionBar always selects host tab 1 and never calls host.showContent.
     */
    private boolean shouldShowTabs() {
        return true;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps pages, flags and stateStore through configuration changes,
        // while its views are rebuilt through onCreateView and onActivityCreated.
        setRetainInstance(true);
        useFixedTabs = getArguments().getBoolean(USE_FIXED_TABS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);
        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Create placeholder for loading and error cases.
        placeholderController = new ContentStateManager(
                this.getActivity().getWindow().findViewById(R.id.outer_content_frame),
                R.id.viewpager, R.id.placeholder_error,
                R.id.placeholder_loading, this, 2);

        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.appbar);
        headerShadow = new HeaderListAdapter(rootView.findViewById(R.id.header_shadow));
        toolbar = (Toolbar) rootView.findViewById(R.id.action_bar);
        searchToolbarHeight = getResources().getDimensionPixelSize(R.dimen.play_search_toolbar_height);
        int[] location = new int[2];
        getActivity().getWindow().findViewById(R.id.action_bar_container).getLocationOnScreen(location);
        // For example, with a header height of 600, the action bar container at y=50, a search
        // toolbar of 56 and a tab toolbar of 48, the result is 600 − (50 + 56) − 48 = 446.
        // Subtracting a status bar of 24 below gives 422.
        contentHeight = ScreenDimens.getHeaderHeight(getActivity()) - (location[1] + searchToolbarHeight)
                - getResources().getDimensionPixelSize(R.dimen.tab_toolbar_height);
        // On Lollipop and later the status bar height is removed as well, which matches the top
        // padding added to the action bar container further down.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            contentHeight -= ScreenDimens.getStatusBarHeight(getActivity());
        }
        if (toolbar instanceof FinskySearchToolbar) {
            ((FinskySearchToolbar)toolbar).configure(new FinskySearchToolbar.Configurator(context));
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final View content = rootView.findViewById(R.id.action_bar_container);
            ViewCompat.setPaddingRelative(content, ViewCompat.getPaddingStart(content),
                    ScreenDimens.getStatusBarHeight(context),
                    ViewCompat.getPaddingEnd(content),
                    content.getPaddingBottom());
        }
        // The host receives the inflated root as its content frame and the action bar container as
        // extra content, so both must come after the view lookups above.
        host.setContentFrame(rootView);
        host.addContentView((ViewGroup) rootView.findViewById(R.id.action_bar_container));

        // Paired with unregister at the start of onDestroyView.
        register();

        // If categories arrived before the view existed, the pager is built now; otherwise loading
        // shows until setCategories leads to showContent.
        if (hasEntries) {
            setupTabsAndPager();
        } else {
            placeholderController.showLoadingIndicator();
        }

        updateActionBar();
        actionBar.refresh();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    @Override
    public final Transition createSharedTransition() {
        return new com.torsazo.appstore.ui.transition.SharedElementTransition(indexOfTransitionStyle);
    }

    public final int getLayoutResId() {
        return R.layout.include_list_viewpager;
    }

    @Override
    public ViewGroup getListContainer() {
        return rootView;
    }

    @Override
    public ViewGroup getErrorContainer() {
        return (ViewGroup) rootView.findViewById(R.id.action_bar_container);
    }

    @Override
    public final void updateActionBar() {
        host.setTitle(category);
        actionBar.reset();
        host.setProgressVisible(true);
        if (shouldShowTabs()) {
            host.setSelectedTab(1);
        } else {
            host.showContent();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The offset listener is attached only when this fragment is the navigation manager's
        // current one, while onPause removes it unconditionally.
        if (navigationManager.currentFragment() == this) {
            if (appBarLayout != null) {
                appBarLayout.addOnOffsetChangedListener(this);
            }
        }
        // Same deep-link jump as at the end of setupTabsAndPager. Removing the "target" extra
        // makes the jump happen once, so later resumes keep the user's chosen tab.
        if (isWatchfaceDownloadIntent() && viewPager != null && !CollectionUtil.isNullOrEmpty(tabEntries)) {
            int selectIndex = findInitialTabIndex();
            getActivity().getIntent().removeExtra("target");
            viewPager.setCurrentItem(selectIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (appBarLayout != null) {
            appBarLayout.removeOnOffsetChangedListener(this);
        }
    }

    @Override
    public final void onDestroyView() {
        unregister();
        // Cleared so the retained instance builds a new pager on its next onActivityCreated or
        // showContent.
        pagesInitialized = false;
        if (hasEntries && viewPager != null) {
            final ExtraStore state = new ExtraStore();
            final TabPagerAdapter adapter = pagerAdapter;
            adapter.saveStateEnabled = true;
            if (adapter.pages != null && !adapter.pages.isEmpty()) {
                final ArrayList adapterState = new ArrayList<>();
                Iterator<TabPagerAdapter.PageInfo> iterator = adapter.pages.iterator();
                while (iterator.hasNext()) {
                    TabPagerAdapter.PageInfo element = iterator.next();
                    if (element.fragment != null) {
                        adapterState.add(element.fragment.saveState());
                    } else {
                        adapterState.add(element.savedState);
                    }
                }
            }
            stateStore.put(STATE_ADAPTER_STATE, state);
        }

        // Detaching the adapter and nulling these fields keeps later callbacks such as
        // onOffsetChanged, which checks pagerAdapter for null, from touching objects of the
        // destroyed view.
        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }
        pagerAdapter = null;
        placeholderController = null;
        super.onDestroyView();
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset,
                                     int positionOffsetPixels) {
    }

    /**
     * Tells the adapter which page the pager settled on.
     */
    @Override
    public final void onPageSelected(int position) {
        //set selected position
        pagerAdapter.selectPage(position);
    }

    @Override
    public final void onHidden() {
        // Visibility is forwarded to the base class only when the pager has exactly one page; with
        // none, several, or no adapter yet, nothing happens. The same rule holds in onShown.
        if (pagerAdapter != null && pagerAdapter.getCount() == 1) {
            super.onHidden();
        }
    }

    @Override
    public final void onShown() {
        if (pagerAdapter != null && pagerAdapter.getCount() == 1) {
            super.onShown();
        }
    }

    @Override
    public final boolean isBackAllowed() {
        // While attached, back always finishes the hosting activity and reports true; the base
        // behaviour applies only once the fragment has no activity.
        if (getActivity() != null) {
            getActivity().finish();
            return true;
        }
        return super.isBackAllowed();
    }

    public final void showContent() {
        // Does nothing with no pages or when not added.
        if (hasEntries && isAdded()) {
            placeholderController.showContentView();
            setupTabsAndPager();
        }
    }

    public final void setupTabsAndPager() {
        // Guard against a second build when both onActivityCreated and a posted showContent reach
        // here for the same view.
        if (pagesInitialized) {
            return;
        }
        pagesInitialized = true;
        Resources resources = getResources();
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) getActivity().getWindow().findViewById(R.id.collapsing_toolbar);
        toolbarLayout.setTitle(" ");
        toolbarLayout.setTitleEnabled(false);
        toolbarLayout.setStatusBarScrimColor(getResources().getColor(android.R.color.transparent));
        toolbarLayout.setExpandedTitleColor(getResources().getColor(android.R.color.transparent));
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setVisibility(View.VISIBLE);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Copying keeps pages intact when the first item is removed, and pages is non-empty here
        // because callers require hasEntries. For example, [A, B, C] gives the slider A's children
        // and the tabs B and C.
        final ArrayList pagesBackendDocs = new ArrayList<Category>(pages);
        Category firstDoc = (Category) pagesBackendDocs.get(0);
        pagesBackendDocs.remove(0);

        tabEntries = pagesBackendDocs;

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);

        pagerAdapter = new TabPagerAdapter(context, inflater, navigationManager, pagesBackendDocs,
                (ExtraStore) stateStore.get(STATE_ADAPTER_STATE),
                actionBar, this);
        // Keeps up to three pages on each side of the current one alive in the ViewPager.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPageMargin(0);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setSelectedTabIndicatorHeight(resources.getDimensionPixelSize(R.dimen.indicator_height));
        // This creates the tab views from the adapter, so setupTabPadding must run after it to
        // find children in the tab strip.
        tabLayout.setupWithViewPager(viewPager);
        setupTabPadding(tabLayout);

        // The slider is filled only when the first category has children, with one banner view per
        // child and that child's index.
        if (hasHighlights && firstDoc.getChildCount() > 0) {
            slider = (SliderLayout) rootView.findViewById(R.id.slider);
            ArrayList sliderList = new ArrayList<>();
            for (int i = 0; i < firstDoc.getChildren().size(); i++) {
                RecommendBannerSlider customSliderView = new RecommendBannerSlider(TorsazoStoreApp.getInstance(), firstDoc.getChildren().get(i), navigationManager, i);
                sliderList.add(customSliderView);
            }
            slider.setSliderList(sliderList);
        }
        placeholderController.showContentView();
        // When the activity was opened with the watchface download target, jump to the matching
        // tab once the pager exists.
        if (isWatchfaceDownloadIntent() && viewPager != null && !CollectionUtil.isNullOrEmpty(tabEntries)) {
            int selectIndex = findInitialTabIndex();
            getActivity().getIntent().removeExtra("target");
            viewPager.setCurrentItem(selectIndex);
        }
    }

    // Reaches into the TabLayout's internal tab strip so all tabs share the width equally.
    private void setupTabPadding(TabLayout mTabLayout) {
        Field tabStrip = null;
        try {
            // Reads the TabLayout's private "mTabStrip" field by reflection to get at the
            // LinearLayout that holds one view per tab.
            tabStrip = mTabLayout.getClass().getDeclaredField("mTabStrip");
            tabStrip.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        try{
            LinearLayout linearLayout = (LinearLayout) tabStrip.get(mTabLayout);
            for(int i = 0 ; i < linearLayout.getChildCount();i++){
                View tabView = linearLayout.getChildAt(i);
                tabView.setPadding(0,0,0,0);
                // A width of 0 with weight 1 is what splits the strip evenly. On API 17 and later
                // each tab also gets 18dp start and end margins, since setMarginStart and
                // setMarginEnd only exist there.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.setMarginStart(ViewHelper.dpToPx(context, 18f));
                    params.setMarginEnd(ViewHelper.dpToPx(context, 18f));
                }
                tabView.setLayoutParams(params);
                tabView.invalidate();
            }
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }


    private int findInitialTabIndex() {
        for (int i = 0; i < tabEntries.size(); i++) {
            // Returns the first tab whose group name parses to 6, or 0 if none does.
            // Integer.valueOf throws NumberFormatException for a non-numeric group name.
            if (6 == Integer.valueOf(((Category) tabEntries.get(i)).getGroupName())) {
                return i;
            }
        }
        return 0;
    }

    private boolean isWatchfaceDownloadIntent() {
        Intent intent = null;
        if(getActivity() != null) {
            intent = getActivity().getIntent();
        }
        // True only when the launching intent has a "target" extra equal to "watchface_download";
        // a missing activity, intent or extras gives false.
        return intent != null &&
                intent.getExtras() != null &&
                intent.getExtras().containsKey("target") &&
                "watchface_download".equals(intent.getExtras().getString("target"));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (pagerAdapter != null) {
            headerShadow.updateForOffset(verticalOffset);

            TabbedPageHost currentFragment = pagerAdapter.getCurrentFragment();
            if (currentFragment != null) {
                // An offset of 0 means fully expanded and values go negative as the bar collapses.
                // With contentHeight 422, an offset of −450 passes 422 − 450 = −28 to the action
                // bar, while −300 leaves the header offset unchanged; both mark the page
                // collapsed.
                if (verticalOffset == 0) {
                    actionBar.setHeaderOffset(0);
                    currentFragment.setHeaderExpanded(true);
                } else {
                    if (verticalOffset < -contentHeight) {
                        int remaining = contentHeight + verticalOffset;
                        actionBar.setHeaderOffset(remaining);
                    }
                    currentFragment.setHeaderExpanded(false);
                }
            }
        }
    }
}
