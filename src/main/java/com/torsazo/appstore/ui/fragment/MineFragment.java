/*
 * Two-tab screen whose ViewPager pages come from a TabPagerAdapter built over two fixed Category
 * nodes: local apps at index 0 and paid apps at index 1. newInstance stores the page to open under
 * "page_index". onActivityCreated runs after BaseFragment has filled in host, actionBar and
 * navigationManager, then reads that argument, builds the tabs and sets the action bar. Tab label
 * clicks move the pager, and pager events move the tab strip indicator and swap the two label
 * colours. The fragment is attached to the controller only while resumed.
 */
package com.torsazo.appstore.ui.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;
import com.torsazo.appstore.ui.view.PageTabStrip;
import com.torsazo.appstore.util.ExtraStore;

import java.util.ArrayList;

public class MineFragment extends SwipeBackFragment implements AppListController.MineView, TabPagerAdapter.PageListener {
    private ViewGroup rootView;
    private TextView localTab;
    private TextView paidTab;
    private ViewPager viewPager;
    private PageTabStrip tabStrip;

    private AppListController.ItemActions callbacks;
    /**
     * The adapter that incarnates page contents.
     */
    TabPagerAdapter pagerAdapter;

    /**
     * Tab shown first: "paid" selects the paid apps tab, any other value the local one.
     */
    private String pageIndex = "paid";

    /**
     * Maps the two tab labels to pager indices 0 and 1, the same order as the nodes built in
     * setupTabs.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tab_local_app:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tab_paid_app:
                    viewPager.setCurrentItem(1);
                    break;
                default:
                    break;
            }
        }
    };
    private ExtraStore adapterState = new ExtraStore();

    @Override
    public void setCallbacks(Object listener) {
        bindCallbacks((AppListController.ItemActions) listener);
    }

    /**
     * The page is passed through the arguments bundle that BaseFragment creates, so it is read
     * again in onActivityCreated.
     */
    public static MineFragment newInstance(String pageIndex) {
        MineFragment fragment = new MineFragment();
        fragment.putArgument("page_index", pageIndex);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // super must run first, because setupTabs and updateActionBar use host, actionBar, context
        // and navigationManager, which it assigns. rootView must already have been set by
        // createContentView.
        super.onActivityCreated(savedInstanceState);
        // This replaces the "paid" default; a missing argument gives null, which setupTabs treats
        // as the local tab.
        this.pageIndex = getArguments().getString("page_index");
        setupTabs(rootView);
        updateActionBar();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.app_store_mine, container, false);
        ((FragmentHost) getActivity()).getActionBarHost().show();
        return rootView;
    }

    @Override
    public final void updateActionBar() {
        actionBar.reset();
        actionBar.show();
        String underScreenTitle = getResources().getString(R.string.app_store_tab_mine);
        host.setProgressVisible(false);
        host.setTitle(underScreenTitle);
        host.showContent();
    }

    private void setupTabs(ViewGroup root) {
        localTab = (TextView) root.findViewById(R.id.tab_local_app_text);
        paidTab = (TextView) root.findViewById(R.id.tab_paid_app_text);
        root.findViewById(R.id.tab_local_app).setOnClickListener(tabClickListener);
        root.findViewById(R.id.tab_paid_app).setOnClickListener(tabClickListener);

        tabStrip = (PageTabStrip) root.findViewById(R.id.tab_panel);
        tabStrip.setSelectedIndicatorColor(getResources().getColor(R.color.white));
        // Converts 2 dp to pixels for the indicator height; at a display density of 3 this is 6
        // px, truncated by the int cast.
        tabStrip.setSelectedIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        tabStrip.setDividerColor(getResources().getColor(R.color.transparent));

        viewPager = (ViewPager) root.findViewById(R.id.viewpager);

        // The list order sets the page indices: "My Apps" at 0 and "Paid Apps" at 1, the indices
        // that tabClickListener and onPageSelected expect.
        ArrayList<Node> nodes = new ArrayList<Node>(2);
        nodes.add(new Category(2147483646, "My Apps"));
        nodes.add(new Category(2147483641, "Paid Apps"));

        pagerAdapter = new TabPagerAdapter(context, getActivity().getLayoutInflater(),
                navigationManager, nodes, (ExtraStore) adapterState.get("TabbedBrowseFragment.AdapterState"), actionBar, this);
        viewPager.setAdapter(pagerAdapter);

        // These colours mark page 0 as selected. The page change listener must be set before the
        // setCurrentItem call below, so that opening on page 1 swaps them.
        localTab.setTextColor(getResources().getColor(R.color.text_white));
        paidTab.setTextColor(getResources().getColor(R.color.app_store_mine_tab_select_text));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The strip indicator follows the drag offset between pages while the user swipes.
                tabStrip.onViewPagerPageChanged(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                tabStrip.onViewPagerPageChanged(position, 0.0f);
                if (position == 0) {
                    localTab.setTextColor(getResources().getColor(R.color.text_white));
                    paidTab.setTextColor(getResources().getColor(R.color.app_store_mine_tab_select_text));
                } else {
                    localTab.setTextColor(getResources().getColor(R.color.app_store_mine_tab_select_text));
                    paidTab.setTextColor(getResources().getColor(R.color.text_white));
                }
            }
        });

        // Only the exact string "paid" opens index 1; any other value, null included, opens index
        // 0.
        if ("paid".equals(pageIndex)) {
            viewPager.setCurrentItem(1);
        } else {
            viewPager.setCurrentItem(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches in onResume and detaches in onPause before super, so controller updates reach
        // this screen only while it is in the foreground.
        register();
    }

    @Override
    public void onPause() {
        unregister();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Asks each page fragment the adapter has built to save its state; for the list pages in
        // this package that also detaches them from the controller.
        for (TabPagerAdapter.PageInfo page : pagerAdapter.pages) {
            if (page.fragment != null) {
                page.fragment.saveState();
            }
        }
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public void showLoadingProgress(boolean show) {

    }

    @Override
    public void showSecondaryLoadingProgress(boolean show) {

    }

    @Override
    public void showError(String message) {
    }

    @Override
    public void bindCallbacks(AppListController.ItemActions listener) {
        callbacks = listener;
    }

    @Override
    public boolean isModal() {
        return false;
    }

    @Override
    public AppQueryType getAppQueryType() {
        return AppQueryType.APP_MINE;
    }

    @Override
    public void setLocalListCount(int count) {

    }

    @Override
    public void setDownloadListCount(int count) {

    }

}
