package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.module.download.DownloadsTestApp.shows;
import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;

import com.torsazo.appstore.R;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.stats.StatsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadListFragmentTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void finishedDownloadIsListedAgainAfterARestart() throws Exception {
        t.start();
        t.nav.openDownloadList();
        waitFor(() -> shows(t.main.getWindow().getDecorView(), "No downloads"));
        t.nav.openAppList("Hot", "hot_download", null, new StatsTracker.ListPage("test", "test"));
        t.row("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        t.installedApk();

        t.start();
        t.nav.openDownloadList();
        waitFor(() -> t.nav.currentFragment() instanceof DownloadListFragment);
        t.row("Compass");
    }
}
