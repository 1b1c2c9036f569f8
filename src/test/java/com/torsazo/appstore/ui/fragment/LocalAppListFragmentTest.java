/*
 * Tests the My apps page using DownloadsTestApp. setUp installs Heart Rate and opens the page once
 * its row offers an update. The tests update from the row and compare the installed bytes with the
 * server's version 7 APK, and run update all, checking each APK reaches the installer once. They
 * also check the uninstall intent, remove the package and expect a redraw, and drive the
 * watch-must card both by its all link and by feeding the fragment section and app lists in a set
 * order.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.module.download.DownloadsTestApp.shows;
import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static com.torsazo.appstore.ui.fragment.BrowseTestApp.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.ui.adapter.LocalAppListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalAppListFragmentTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @Before
    public void setUp() throws Exception {
        t.install("com.example.watch.heartrate", 6);
        // The install must come before the start, so the app sees Heart Rate already present on
        // launch.
        startAndOpenMine("Heart Rate");
    }

    /** Starts the app and opens My apps, once it offers the app's update. */
    private void startAndOpenMine(String title) throws Exception {
        t.start();
        t.nav.openMine();
        // Waiting for the Update label ensures the update check has finished before a test acts on
        // the row.
        waitFor(() -> shows(t.row(title), "Update"));
    }

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void installedAppWithAnUpdateIsUpdatedFromItsRow() throws Exception {
        t.row("Heart Rate").findViewById(R.id.app_list_item_opt1).performClick();
        assertArrayEquals(t.server.data().apk(104, 7), t.installedApk());
    }

    @Test
    public void updateAllStartsTheInstallerOnceForEachApp() throws Exception {
        t.install("com.example.watch.snake", 8);
        startAndOpenMine("Snake");
        // Cleared after the second start, so only installer starts caused by the update-all click
        // are counted.
        t.installs().clear();
        t.nav.currentFragment().getView().findViewById(R.id.update_all).performClick();
        // After this wait, the wait for Snake's Install label gives any extra installer starts
        // time to arrive. A duplicate start would make the list longer than two and fail
        // assertEquals.
        waitFor(() -> t.installs().size() >= 2);
        t.nav.openMine();
        waitFor(() -> shows(t.row("Snake"), "Install"));
        // Sorted because the two updates may reach the installer in either order.
        Collections.sort(t.installs());
        assertEquals(Arrays.asList(WatchApp.getApkFilePath("com.example.watch.heartrate", "3.1.0"),
                WatchApp.getApkFilePath("com.example.watch.snake", "2.2.0")), t.installs());
    }

    @Test
    public void uninstallAsksThePlatformToDeleteThePackage() throws Exception {
        // Drains activities started earlier, so the next one read is the one the uninstall click
        // starts.
        while (shadowOf(t.app).getNextStartedActivity() != null) {
        }
        t.row("Heart Rate").findViewById(R.id.app_list_item_opt2).performClick();
        Intent delete = shadowOf(t.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.watch.heartrate", delete.getDataString());
    }

    @Test
    public void listIsRedrawnWhenTheAppIsRemoved() throws Exception {
        // The package is removed from the shadow package manager before the broadcast, as the
        // platform removes a package before announcing it.
        shadowOf(t.app.getPackageManager()).deletePackage("com.example.watch.heartrate");
        t.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.watch.heartrate")));
        // The Update all text going away is taken as the redraw, since Heart Rate was the only app
        // with an update.
        waitFor(() -> !shows(t.nav.currentFragment().getView(), "Update all"));
    }

    @Test
    public void watchMustCardOpensItsWholeList() throws Exception {
        View root = t.main.getWindow().getDecorView();
        // The all link is found by its string resource text, so rewording the resource does not
        // break the search.
        String all = t.app.getString(R.string.app_local_list_section_all);
        waitFor(() -> text(root, all) != null);
        text(root, all).performClick();
        waitFor(() -> t.nav.currentFragment() instanceof AppListFragment);
        t.row("Flashlight");
    }

    @Test
    public void watchMustCardShowsTheLatestSectionWithApps() throws Exception {
        View root = t.main.getWindow().getDecorView();
        waitFor(() -> text(root, t.app.getString(R.string.app_local_list_section_all)) != null);
        // Any non-empty list is enough here; only its ancestor chain is used to reach the
        // fragment.
        View v = BrowseTestApp.list(root, LocalAppListAdapter.class, -1);
        while (!(v.getTag() instanceof LocalAppListFragment)) {
            v = (View) v.getParent();
        }
        LocalAppListFragment page = (LocalAppListFragment) v.getTag();
        Field shown = LocalAppListFragment.class.getDeclaredField("apps");
        shown.setAccessible(true);
        // The fragment's own app list is read, so the same installed apps are handed back to
        // setApps below.
        List<WatchApp> apps = (List<WatchApp>) shown.get(page);
        // detached, so a watch-must answer still on its way binds nothing over the sections below
        page.unregister();

        // as the controller hands them: sections before the installed apps, then newer sections
        // (an empty one first), then the installed apps again
        page.setApps(new ArrayList<>());
        page.setRecommendedGroups(Arrays.asList(section("Old pick")));
        page.setApps(apps);
        page.setRecommendedGroups(Arrays.asList(section(), section("New pick")));
        page.setApps(apps);
        // Passes only if the empty section placed first still lets the card show the newer
        // section's item.
        waitFor(() -> text(root, "New pick") != null);
    }

    /**
     * Builds a watchmust group with one app per name, storing the name as release notes, which is
     * the text the test searches for. Passing no names gives an empty section.
     */
    private static AppGroup section(String... names) {
        AppGroup group = new AppGroup();
        group.setType("watchmust");
        for (String name : names) {
            AppInfo info = new AppInfo();
            info.setReleaseNotes(name);
            group.addChild(new WatchApp(info));
        }
        return group;
    }
}
