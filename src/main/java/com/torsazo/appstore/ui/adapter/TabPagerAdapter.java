/*
 * Builds the pages of a ViewPager, one per configuration Node, and creates a page host for each
 * position on demand from the Node's numeric group name. instantiateItem restores any saved state,
 * attaches the host's view and records the host in both the PageInfo list and a position-keyed
 * holder map. destroyItem detaches the view and clears the PageInfo's host. selectPage tracks the
 * current position and toggles the active flag on live hosts, which later instantiations read as
 * well.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.fragment.AppDetailView;
import com.torsazo.appstore.ui.fragment.CommentListFragment;
import com.torsazo.appstore.ui.fragment.HomePageFragment;
import com.torsazo.appstore.ui.fragment.LocalAppListFragment;
import com.torsazo.appstore.ui.fragment.PaidAppListFragment;
import com.torsazo.appstore.ui.fragment.ParameterizedListFragment;
import com.torsazo.appstore.ui.fragment.TabListFragment;
import com.torsazo.appstore.ui.fragment.TabbedPageHost;
import com.torsazo.appstore.util.ExtraStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabPagerAdapter extends PagerAdapter {

    private final NavigationManager navigator;
    private final ActionBarHost actionBar;
    private final PageListener pageListener;
    private final LayoutInflater inflater;
    /**
     * Starts at 0, so until selectPage is called the first page is treated as current and is the
     * one created active.
     */
    private int currentPosition;

    /**
     * Holds one entry per tab, in configuration order; getCount and every position lookup index
     * into this list.
     */
    public List<PageInfo> pages = new ArrayList<PageInfo>();

    Context context;

    public boolean saveStateEnabled;
    /**
     * Keyed by position, so a later instantiation at the same position replaces the earlier
     * holder.
     */
    private Map<Integer, PageHolder> positionHolders;

    @Override
    public CharSequence getPageTitle(int position) {
        return getPageTitleText(position);
    }

    /**
     * Returns null for a page whose host is not currently instantiated.
     */
    public View getPageView(int position) {
        return pages.get(position).fragment != null ? ((ViewProvider) pages.get(position).fragment)
                .getView() : null;
    }

    /**
     * Acts only when the page view is a RecyclerView, so the runnable is skipped for any other
     * view or an absent page.
     */
    public void scrollPageTo(int position, int y, final Runnable runnable) {
        View view = getPageView(position);
        if (view instanceof RecyclerView) {
            if (y == 0) {
                ((RecyclerView) view).scrollToPosition(0);
            } else {
                // Scrolls by the gap between the target and the current offset; a target of 500
                // with an offset of 200 scrolls down by 300.
                view.scrollBy(0, y - ((RecyclerView) view).computeVerticalScrollOffset());
            }
            if (runnable != null) {
                runnable.run();
            }
        }
    }

    public interface PageListener {

    }


    /**
     * Each Node becomes a PageInfo with no host yet; hosts are created later by instantiateItem.
     */
    public TabPagerAdapter(Context context, LayoutInflater inflater, NavigationManager navigator,
                           List<Node> contentConfiguration, ExtraStore extra,
                           ActionBarHost actionBar, PageListener pageListener) {
        this.context = context;
        this.inflater = inflater;
        this.navigator = navigator;
        this.actionBar = actionBar;
        this.pageListener = pageListener;
        this.positionHolders = new HashMap<>();
        for (Node item : contentConfiguration) {
            this.pages.add(new PageInfo(item, true));


        }
    }

    /**
     * Takes the host that instantiateItem returned as the page key and detaches its view from the
     * pager container.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        TabbedPageHost legacyView = (TabbedPageHost) object;
        container.removeView(legacyView.getHostView());
        PageInfo page = pages.get(position);
        // State is captured into the PageInfo only when saveStateEnabled is false, and
        // restoreState reads it back when the page is created again.
        if (!saveStateEnabled) {
            page.savedState = page.fragment.saveState();
        }
        // Clearing the reference makes getPageView and selectPage treat this page as not
        // instantiated.
        page.fragment = null;
        legacyView.onLegacyUpdate();
    }

    /**
     * The Node at this position must be a Category, or the cast throws.
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        PageInfo page = pages.get(position);
        Category module = (Category) page.item;
        if (getCount() > 1) {
        }
        TabbedPageHost legacyView = null;

        // The group name is parsed as an integer, so a non-numeric name throws
        // NumberFormatException. Each listed value chooses a particular host type.
        switch (Integer.valueOf(module.getGroupName())) {
            case 8:
                    legacyView = new ParameterizedListFragment(String.valueOf(module
                            .getGroupName()), context, navigator, inflater, page, actionBar,
                            pageListener, null);
                break;

            case 2147483641:
                legacyView = new PaidAppListFragment(module, context, navigator,
                            inflater, page, actionBar, pageListener, null);
                break;

            case 2147483642:
                legacyView = new CommentListFragment(module.getCategoryName(), context, navigator,
                        inflater, page, actionBar, pageListener, null);
                break;

            case 2147483643:
                legacyView = new AppDetailView(module.getCategoryName(), context, navigator, inflater,
                        page, actionBar, pageListener, null);
                break;

            case 2147483645:
                break;

            case 2147483646:
                legacyView = new LocalAppListFragment(context, navigator, inflater, page, actionBar,
                        pageListener, null);
                break;

            case 2147483647:
                legacyView = new HomePageFragment(context, navigator, inflater, page, actionBar,
                        pageListener, null);
                break;

            // Any group value not listed above gets a TabListFragment built from the Category.
            default:
                legacyView = new TabListFragment(module, context, navigator, inflater, page,
                        actionBar, pageListener, null);
                break;
        }

        // State is restored before the host is marked active and attached to the container.
        legacyView.restoreState(page.savedState);
        // Only the page at the tracked current position starts active; all others start inactive.
        legacyView.setActive(currentPosition == position);
        page.fragment = legacyView;
        View view = legacyView.getHostView();
        // Tagging the view with its host lets code that holds only the view get back to the host.
        view.setTag(legacyView);
        container.addView(view);
        PageHolder holder = new PageHolder(legacyView, position);
        positionHolders.put(position, holder);
        return legacyView;
    }


    /**
     * Does a linear scan of the holders and returns the first one whose host view is the same
     * instance as the given view, or null if none match.
     */
    public final PageHolder findHolderForView(View view) {
        if (positionHolders.size() > 0) {
            Iterator<Map.Entry<Integer, PageHolder>> iterator = positionHolders.entrySet()
                    .iterator();
            while (iterator.hasNext()) {
                PageHolder pageHolder = iterator.next().getValue();
                if (isViewFromObject(view, pageHolder.fragment)) {
                    return pageHolder;
                }
            }
        }
        return null;
    }

    /**
     * Pairs a host with the position it was created for.
     */
    public static class PageHolder {
        public PageHolder(TabbedPageHost fragment, int position) {
            this.fragment = fragment;
            this.position = position;
        }

        public TabbedPageHost fragment;
        public int position;
    }


    @Override
    public final int getCount() {
        return pages.size();
    }

    /**
     * Compares by identity with the host's view, which is the view instantiateItem added to the
     * container.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((TabbedPageHost) object).getHostView() == view;
    }

    @Override
    public final float getPageWidth(int position) {
        return 1.0f;
    }

    /**
     * Positions past the end give an empty title instead of throwing; any other title is the
     * Node's id.
     */
    public final String getPageTitleText(int position) {
        return (position >= pages.size()) ? "" : pages.get(position).item.getId();
    }

    /**
     * Deactivates every live host except the chosen one and then activates the chosen one if it
     * exists; a position outside the list throws.
     */
    public final void selectPage(int position) {
        for (int i = 0; i < pages.size(); i++) {
            PageInfo page = pages.get(i);
            if (page.fragment != null && i != position) {
                page.fragment.setActive(false);
            }
        }
        PageInfo page = pages.get(position);
        if (page.fragment != null) {
            page.fragment.setActive(true);
        }
        // Recording the position here means pages created later get the correct active flag in
        // instantiateItem.
        currentPosition = position;
    }

    public static class PageInfo {
        public final Node item;
        /**
         * The constructor in this adapter always passes true.
         */
        public final boolean selected;
        public TabbedPageHost fragment;
        public ExtraStore savedState;

        public PageInfo(Node item, boolean selected) {
            this.item = item;
            this.selected = selected;
        }
    }


    /**
     * Returns null if the current page has no live host, and throws if the list of pages is empty.
     */
    public TabbedPageHost getCurrentFragment() {
        return pages.get(currentPosition).fragment;
    }

}
