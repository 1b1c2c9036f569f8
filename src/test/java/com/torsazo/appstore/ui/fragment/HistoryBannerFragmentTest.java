/*
 * Tests the history banner page that the navigation manager opens. setUp waits for exactly seven
 * banners in the page's RecommendGalleryAdapter list. One test taps banners of each type and
 * checks where each leads, going back to the banner page between taps. The other two route the
 * banner path or the banner sub-list path to an empty data array, trigger a pull and expect the
 * list emptied with the no-results view shown.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.pull;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.base.BrowserActivity;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.adapter.RecommendGalleryAdapter;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryBannerFragmentTest {
    private BrowseTestApp t;
    private HistoryBannerFragment page;
    private RecyclerView banners;

    @Before
    public void setUp() throws Exception {
        t = new BrowseTestApp();
        // as the drawer's recommend entry opens it
        t.nav.openHistoryBanner();
        page = t.page(HistoryBannerFragment.class);
        // The count must equal the number of banners the server returns; otherwise setUp fails
        // after waitFor's ten seconds.
        banners = list(page.getView(), RecommendGalleryAdapter.class, 7);
    }

    @After
    public void tearDown() {
        t.server.stop();
    }

    /** Taps the banner at this position of the stand-in's history banners. */
    private void tap(int position) throws Exception {
        // Scrolling makes the list bind a holder for the position.
        // findViewHolderForAdapterPosition returns null for rows not laid out, so without the wait
        // a banner off screen could not be clicked.
        banners.scrollToPosition(position);
        waitFor(() -> banners.findViewHolderForAdapterPosition(position) != null);
        banners.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.gallery_image).performClick();
    }

    /**
     * Goes back, then waits until the banner page is current and resumed again, so the next tap
     * does not act on a page that is leaving.
     */
    private void backToBanners() throws Exception {
        t.nav.back();
        t.page(HistoryBannerFragment.class);
    }

    @Test
    public void bannerTapGoesWhereItsTypeSays() throws Exception {
        tap(0); // banner_app of app 104
        assertEquals("104", t.page(AppDetailFragment.class).getRequestParameter());
        backToBanners();

        tap(1); // banner_list with apps 107 and 108
        AppSubListFragment sub = t.page(AppSubListFragment.class);
        list(sub.getView(), AppListAdapter.class, 2);
        backToBanners();

        tap(2); // more_rec: the week-recommend list
        assertEquals("weekrecommend", t.page(AppListFragment.class).getRequestParameter());
        backToBanners();

        tap(3); // banner_jump: its link in the browser
        // This tap starts an activity instead of changing the fragment, so no back step follows.
        // The intent read from the shadow activity must name BrowserActivity and carry a URL on
        // the server's host.
        Intent browser = shadowOf(t.activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://" + t.server.host() + "/page/4", browser.getStringExtra("url"));

        tap(4); // week_rec of app 106
        assertEquals("106", t.page(AppDetailFragment.class).getRequestParameter());
    }

    @Test
    public void reloadWithNoBannersClearsTheOldOnes() throws Exception {
        // From here the banner path answers status 0 with an empty data array, so the pull reloads
        // nothing.
        t.server.route("/api/history_banner/", ex -> StoreServer.json(ex, JSON.parseObject("{\"status\":0,\"data\":[]}")));
        SwipeRefreshLayout swipe = page.getView().findViewById(R.id.content_swipe);
        pull(swipe);
        View none = page.getView().findViewById(R.id.no_results_view);
        // The wait ends only when both hold: old banners left in the adapter or a hidden
        // no_results_view keep it polling.
        waitFor(() -> banners.getAdapter().getItemCount() == 0 && none.isShown());
    }

    @Test
    public void bannerListReloadedEmptyDropsItsOldRows() throws Exception {
        tap(1); // banner_list with apps 107 and 108
        AppSubListFragment sub = t.page(AppSubListFragment.class);
        RecyclerView rows = list(sub.getView(), AppListAdapter.class, 2);
        // The route is set only after the sub-list has shown its two rows, so the first load still
        // used the server's normal data.
        t.server.route("/api/sublist/banner/", ex -> StoreServer.json(ex, JSON.parseObject("{\"status\":0,\"data\":[]}")));
        pull(sub.getView().findViewById(R.id.content_swipe));
        View none = sub.getView().findViewById(R.id.no_results_view);
        waitFor(() -> rows.getAdapter().getItemCount() == 0 && none.isShown());
    }
}
