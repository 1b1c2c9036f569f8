/*
 * Searches through the BrowseTestApp navigation and checks the SearchFragment in two steps. A
 * query that matches fills the result list with an app named Snake. A second query with no match
 * empties that same list and shows the no-result text, all on the same fragment.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.waitFor;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.adapter.SearchResultAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private BrowseTestApp t;

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void searchShowsResultsThenTheEmptyStateForNoMatch() throws Exception {
        t = new BrowseTestApp();
        t.nav.search("snake");
        SearchFragment page = t.page(SearchFragment.class);
        // the toolbar spacer and one app
        RecyclerView rows = list(page.getView(), SearchResultAdapter.class, 2);
        waitFor(() -> text(rows, "Snake") != null);

        t.nav.search("zzz");
        // The second search must reuse the fragment already shown, so the rows list captured above
        // is still the one on screen.
        assertSame(page, t.nav.currentFragment());
        String none = t.app.getString(R.string.search_result_null);
        // The empty adapter and the no-result text are polled in one condition, so the test passes
        // only once both hold at the same time.
        waitFor(() -> rows.getAdapter().getItemCount() == 0 && text(page.getView(), none) != null);
    }
}
