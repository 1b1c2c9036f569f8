/*
 * Finds the browse tab whose Category group name is "1" and selects it in the pager. It waits for
 * that tab's TabListFragment, checks that its first page was requested and that the app Compass is
 * listed. Dragging the list then must request the next page, whose path differs from the first
 * only in that segment, 1 becoming 2.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.ui.fragment.BrowseTestApp.drag;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.ui.adapter.AppListAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TabListFragmentTest {
    private BrowseTestApp t;

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void categoryTabListsItsAppsByIdAndPagesAtTheEnd() throws Exception {
        t = new BrowseTestApp();
        TabbedBrowseFragment browse = t.page(TabbedBrowseFragment.class);
        // A one-element array lets the lambda, which can only capture effectively final locals,
        // report the index it found; -1 means not found yet.
        int[] tab = {-1};
        waitFor(() -> {
            // The null check lets the poll return false and retry while the pager has no adapter
            // yet.
            for (int i = 0; browse.pagerAdapter != null && i < browse.pagerAdapter.pages.size(); i++) {
                if ("1".equals(((Category) browse.pagerAdapter.pages.get(i).item).getGroupName())) {
                    tab[0] = i;
                }
            }
            return tab[0] >= 0;
        });
        browse.viewPager.setCurrentItem(tab[0]);
        // The selected tab's fragment is not there at once, so the test waits until it is a
        // TabListFragment before casting it.
        waitFor(() -> browse.pagerAdapter.pages.get(tab[0]).fragment instanceof TabListFragment);
        TabListFragment page = (TabListFragment) browse.pagerAdapter.pages.get(tab[0]).fragment;

        RecyclerView rows = list(page.getView(), AppListAdapter.class, 3);
        // The pattern accepts both the applist and the sublist endpoint, and an optional trailing
        // slash.
        assertTrue(t.requested("/api/(app|sub)list/1/1/20/?"));
        waitFor(() -> text(rows, "Compass") != null);
        drag(rows);
        waitFor(() -> t.requested("/api/(app|sub)list/1/2/20/?"));
    }
}
