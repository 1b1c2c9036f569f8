/*
 * Tests that the download list survives a restart and a package replacement, using
 * DownloadsTestApp. The first test confirms an empty list, downloads Compass from the hot list and
 * starts the app again, then expects Compass's row in the download list. The second installs two
 * apps, runs update all, then replaces one package through removed and added broadcasts. It
 * expects only the other app's row and APK file to remain.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.module.download.DownloadsTestApp.shows;
import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.stats.StatsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
        // Waiting for the empty text first shows that Compass was not already listed before its
        // download.
        waitFor(() -> shows(t.main.getWindow().getDecorView(), "No downloads"));
        t.nav.openAppList("Hot", "hot_download", null, new StatsTracker.ListPage("test", "test"));
        t.row("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        t.installedApk();

        t.start();
        t.nav.openDownloadList();
        waitFor(() -> t.nav.currentFragment() instanceof DownloadListFragment);
        t.row("Compass");
    }

    @Test
    public void otherFinishedDownloadsStayWhenAnAppIsReplaced() throws Exception {
        t.install("com.example.watch.heartrate", 6);
        t.install("com.example.watch.snake", 8);
        t.start();
        t.nav.openMine();
        waitFor(() -> shows(t.row("Snake"), "Update"));
        t.nav.currentFragment().getView().findViewById(R.id.update_all).performClick();
        // The wait uses at least two rather than exactly two, so it does not depend on how many
        // installer starts have happened by the time it checks.
        waitFor(() -> t.installs().size() >= 2);

        t.install("com.example.watch.heartrate", 7);
        // Removed then added, both with EXTRA_REPLACING true, is the pair of broadcasts the
        // platform sends for an in-place update of a package.
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            t.app.sendBroadcast(new Intent(action, Uri.parse("package:com.example.watch.heartrate"))
                    .putExtra(Intent.EXTRA_REPLACING, true));
        }
        t.nav.openDownloadList();
        waitFor(() -> t.nav.currentFragment() instanceof DownloadListFragment
                && !shows(t.nav.currentFragment().getView(), "Heart Rate")
                && shows(t.nav.currentFragment().getView(), "Snake"));
        // The Snake APK for 2.2.0 must still be on disk, so replacing Heart Rate may drop only
        // Heart Rate's own finished download.
        assertTrue(new File(WatchApp.getApkFilePath("com.example.watch.snake", "2.2.0")).exists());
    }
}
