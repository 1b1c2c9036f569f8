/*
 * Tests the home page built from the HomeListAdapter list and the pages it opens. setUp waits for
 * exactly four home items. The tests open a special topic from the topic strip and push crafted
 * group lists straight into HomePageFragment and SpecialTopicFragment through reflection and their
 * setters. They also follow a group's more link, compare a row's size text with the server's file
 * size, and open the recommend list. Fragments are found through the tag on an ancestor of their
 * list.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.ui.fragment.BrowseTestApp.list;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.ui.adapter.AppListAdapter;
import com.torsazo.appstore.ui.adapter.HomeListAdapter;
import com.torsazo.appstore.ui.adapter.SpecialTopicListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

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
        // The first child of the topic panel is the first topic card; its icon panel is the
        // clickable part.
        View topic = ((ViewGroup) home.findViewById(R.id.special_topic_panel)).getChildAt(0);
        topic.findViewById(R.id.item_icon_panel).performClick();

        SpecialTopicFragment page = t.page(SpecialTopicFragment.class);
        assertEquals("1", page.getRequestParameter());
        waitFor(() -> text(page.getView(), "Track runs, sleep and rounds of golf.") != null
                && text(page.getView(), "Health") != null);
    }

    @Test
    public void topicStripShowsOnlyTheTopicsOfTheLatestResult() throws Exception {
        waitFor(() -> home.findViewById(R.id.special_topic_panel) != null);
        View v = home;
        // Climbs parents until one carries the HomePageFragment as its tag; the walk relies on
        // such an ancestor existing.
        while (!(v.getTag() instanceof HomePageFragment)) {
            v = (View) v.getParent();
        }
        HomePageFragment page = (HomePageFragment) v.getTag();
        Field shown = HomePageFragment.class.getDeclaredField("items");
        shown.setAccessible(true);
        // A copy, so the edits below change only what is passed to setGroups and not the list the
        // fragment holds.
        List<AppGroup> groups = new ArrayList<>((List<AppGroup>) shown.get(page));
        // Index 1 is the topic strip, in the order noted in setUp.
        AppGroup topic = groups.get(1);
        // Runs with two topics and then one, so the second round checks that a shorter result
        // hides the card left from the longer one.
        for (int n : new int[] {2, 1}) {
            AppGroup strip = new AppGroup();
            strip.setId(topic.getId());
            strip.setType(topic.getType());
            strip.setGroupTitle(topic.getGroupTitle());
            for (int i = 0; i < n; i++) {
                // The same first topic is added n times; only the number of visible cards is
                // checked.
                strip.addChild(topic.getChildren().get(0));
            }
            groups.set(1, strip);
            // an error, then a result whose topic strip holds n topics
            page.showError("");
            page.setGroups(groups);
            // shownTopics counts only VISIBLE cards, so a leftover hidden card does not count
            // toward n.
            waitFor(() -> shownTopics() == n);
        }
    }

    @Test
    public void topicCardsScrolledToShowOnlyTheirOwnAppsStatus() throws Exception {
        waitFor(() -> shownTopics() > 0);
        ((ViewGroup) home.findViewById(R.id.special_topic_panel)).getChildAt(0)
                .findViewById(R.id.item_icon_panel).performClick();
        SpecialTopicFragment page = t.page(SpecialTopicFragment.class);
        RecyclerView rows = list(page.getView(), SpecialTopicListAdapter.class, 2);
        Field shown = SpecialTopicFragment.class.getDeclaredField("specialTopic");
        shown.setAccessible(true);
        AppDetail topic = (AppDetail) shown.get(page);
        AppGroup health = (AppGroup) topic.getChildren().get(0);
        WatchApp heartRate = (WatchApp) health.getChildren().get(0);
        WatchApp sleep = (WatchApp) health.getChildren().get(1);
        // a topic of more groups than the screen holds: Heart Rate in each but the last
        topic.clearChildren();
        // Groups 0 to 10 hold Heart Rate and group 11 holds Sleep, giving twelve rows whose last
        // shows a different app.
        for (int i = 0; i < 12; i++) {
            AppGroup group = new AppGroup();
            group.setId("Group " + i);
            group.addChild(i < 11 ? heartRate : sleep);
            topic.addChild(group);
        }
        page.setSpecialTopic(topic);
        // Scrolling row by row makes the list bind rows down to 11, reusing holders that showed
        // Heart Rate for later rows.
        for (int i = 1; i < 12; i++) {
            int row = i;
            rows.scrollToPosition(row);
            waitFor(() -> rows.findViewHolderForAdapterPosition(row) != null);
        }

        // The update is for Heart Rate alone, so row 11, which holds Sleep, must not take the
        // installed label.
        WatchApp installed = new WatchApp(heartRate.appInfo);
        installed.loadState = 1;
        page.updateApp(installed);
        TextView last = rows.findViewHolderForAdapterPosition(11).itemView
                .findViewById(R.id.home_list_card_item_1).findViewById(R.id.item_opt);
        assertNotEquals(t.app.getString(R.string.app_installed), last.getText().toString());
    }

    /**
     * Returns 0 while the panel is not bound, since the null check ends the loop at once.
     */
    private int shownTopics() {
        ViewGroup panel = home.findViewById(R.id.special_topic_panel);
        int shown = 0;
        for (int i = 0; panel != null && i < panel.getChildCount(); i++) {
            shown += panel.getChildAt(i).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        return shown;
    }

    @Test
    public void groupMoreListsTheGroupsAppsWithNameAndSize() throws Exception {
        // Position 2 is the first app card; scrolling gets it bound before the search, which finds
        // only shown views.
        home.scrollToPosition(2);
        waitFor(() -> text(home, "Top downloads") != null);
        // The title's parent is taken as the card that holds the more button.
        View card = (View) text(home, "Top downloads").getParent();
        card.findViewById(R.id.item_title_more).performClick();

        AppListFragment page = t.page(AppListFragment.class);
        assertEquals("hot_download", page.getRequestParameter());
        RecyclerView rows = list(page.getView(), AppListAdapter.class, 6);
        waitFor(() -> text(rows, "Snake") != null);
        // Two levels above the name text is taken as the row that holds the size view.
        View row = (View) text(rows, "Snake").getParent().getParent();
        // The expected size is the file_size of version 0 of app 107 in the server's data,
        // formatted with the same platform Formatter.
        long size = t.server.data().version(t.server.data().app(107), 0).getLongValue("file_size");
        assertEquals(Formatter.formatFileSize(t.app, size),
                ((TextView) row.findViewById(R.id.tv_app_size)).getText().toString());
    }

    @Test
    public void recommendListFromDetailShowsSimilarAppsAndCanRefresh() throws Exception {
        // as the detail page opens it: group title, group type, app id
        t.nav.openRecommendList("Similar apps", "similar", "104");
        RecommendListFragment page = t.page(RecommendListFragment.class);
        // A negative count accepts any non-empty list, since the test asserts no particular number
        // of similar apps.
        list(page.getView(), AppListAdapter.class, -1);
        assertTrue(page.getView().findViewById(R.id.content_swipe).isEnabled());
    }
}
