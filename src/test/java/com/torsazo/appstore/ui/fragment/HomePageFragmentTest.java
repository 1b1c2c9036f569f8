package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.adapter.HomeListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {
    private BrowseTestApp t;
    private RecyclerView home;

    @Before
    public void setUp() throws Exception {
        t = new BrowseTestApp();
        // week-recommend head, topic strip (second, as there are three other groups), two app cards
        home = list(t.activity.getWindow().getDecorView(), HomeListAdapter.class, 4);
    }

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void homeShowsGroupsAndTopicTapOpensTopic() throws Exception {
        waitFor(() -> text(home, "Weekly picks") != null && text(home, "Heart Rate") != null);
        View topic = ((ViewGroup) home.findViewById(R.id.special_topic_panel)).getChildAt(0);
        topic.findViewById(R.id.item_icon_panel).performClick();

        SpecialTopicFragment page = t.page(SpecialTopicFragment.class);
        assertEquals("1", page.getRequestParameter());
        waitFor(() -> text(page.getView(), "Track runs, sleep and rounds of golf.") != null
                && text(page.getView(), "Health") != null);
    }

    @Test
    public void groupMoreListsTheGroupsAppsWithNameAndSize() throws Exception {
        home.scrollToPosition(2);
        waitFor(() -> text(home, "Top downloads") != null);
        View card = (View) text(home, "Top downloads").getParent();
        card.findViewById(R.id.item_title_more).performClick();

        AppListFragment page = t.page(AppListFragment.class);
        assertEquals("hot_download", page.getRequestParameter());
        RecyclerView rows = list(page.getView(), AppListAdapter.class, 6);
        waitFor(() -> text(rows, "Snake") != null);
        View row = (View) text(rows, "Snake").getParent().getParent();
        long size = t.server.data().version(t.server.data().app(107), 0).getLongValue("file_size");
        assertEquals(Formatter.formatFileSize(t.app, size),
                ((TextView) row.findViewById(R.id.tv_app_size)).getText().toString());
    }

    @Test
    public void recommendListFromDetailShowsSimilarAppsAndCanRefresh() throws Exception {
        // as the detail page opens it: group title, group type, app id
        t.nav.openRecommendList("Similar apps", "similar", "104");
        RecommendListFragment page = t.page(RecommendListFragment.class);
        list(page.getView(), AppListAdapter.class, -1);
        assertTrue(page.getView().findViewById(R.id.content_swipe).isEnabled());
    }
}
