/*
 * Exercises downloads end to end through DownloadsTestApp, which holds the app, its navigation and
 * a StoreServer. A tap on a list row's button downloads the apk and hands it to the installer,
 * while a bad md5 fails after retries and is then removed from the downloads screen. An unmounted
 * card fails before any request, service connections recover after a restart or a stop, and a
 * partial cache file resumes from the offset its info file records. Server data is changed before
 * t.start so the app sees it from the start.
 */
package com.torsazo.appstore.module.download;

import static com.torsazo.appstore.module.download.DownloadsTestApp.shows;
import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.service.download.DownloadCache;
import com.torsazo.appstore.service.download.DownloadClient;
import com.torsazo.appstore.service.download.DownloadDelegate;
import com.torsazo.appstore.service.download.DownloadFiles;
import com.torsazo.appstore.service.download.DownloadProxy.DownGroup;
import com.torsazo.appstore.service.download.DownloadProxy.DownType;
import com.torsazo.appstore.service.download.DownloadServiceConnection;
import com.torsazo.appstore.service.download.LocalInterfaceImpl;
import com.torsazo.appstore.service.download.LocalService;
import com.torsazo.appstore.stats.StatsTracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppDownloadManagerTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own helper and server,
     * stopped in tearDown.
     */
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        t.server.stop();
    }

    private View hotListRow(String name) throws Exception {
        // Opens the hot list and returns the row view of the named app.
        t.nav.openAppList("Hot", "hot_download", null, new StatsTracker.ListPage("test", "test"));
        return t.row(name);
    }

    @Test
    public void listRowDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        t.start();
        hotListRow("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        // The installer must receive exactly the bytes the server serves for app 101's first
        // version.
        assertArrayEquals(t.server.data().apk(101, 0), t.installedApk());
    }

    @Test
    public void apkWithWrongMd5FailsAfterTwoRetriesAndIsCancelledFromTheDownloadsScreen() throws Exception {
        // The md5 is set to a value the served apk does not match.
        t.server.data().version(t.server.data().app(101), 0).put("apk_md5", "0123456789abcdef0123456789abcdef");
        t.start();
        hotListRow("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // Three requests are expected: the first try and two retries.
        assertEquals(3, t.downloads());
        t.nav.openDownloadList();
        waitFor(() -> shows(t.row("Compass"), "Retry"));
        // Pressing the failed row's button on the downloads screen must leave the screen empty.
        t.row("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        waitFor(() -> shows(t.nav.currentFragment().getView(), "No downloads"));
    }

    @Test
    public void downloadFailsWithoutARequestWhenTheCardIsRemoved() throws Exception {
        t.start();
        // Both the storage state and the broadcast are set, so the app sees the card as removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        t.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        hotListRow("Compass").findViewById(R.id.app_list_item_opt2).performClick();
        waitFor(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        // No request may reach the server.
        assertEquals(0, t.downloads());
    }

    @Test
    public void serviceConnectionsAnswerEachConnectAndBindAgainAfterARestartOrAStop() throws Exception {
        t.start();
        // An array lets the lambda set the flag.
        final boolean[] ready = {false};
        DownloadClient.connect(() -> ready[0] = true);
        // LocalService's resume call, which the test host leaves out: it binds LocalServiceConnection
        // to no service when a JVM's first test starts
        new LocalInterfaceImpl().resumeDownloads();
        waitFor(() -> ready[0]);
        // the system restarts the local service and binds it again
        ComponentName local = new ComponentName(t.app, LocalService.class);
        // Disconnecting and then connecting the local service must leave it connected again.
        DownloadServiceConnection.getInstance().onServiceDisconnected(local);
        DownloadServiceConnection.getInstance().onServiceConnected(local, null);
        assertTrue(DownloadServiceConnection.isConnected());
        // the download service, stopped with the local one, is bound again on the next connect
        com.torsazo.appstore.service.connection.DownloadServiceConnection remote =
                com.torsazo.appstore.service.connection.DownloadServiceConnection.getInstance();
        // After disconnect, connect must bind the remote connection again, as Robolectric's list
        // of bound connections shows.
        remote.disconnect();
        remote.connect(null);
        assertTrue(shadowOf(t.app).getBoundServiceConnections().contains(remote));
    }

    @Test
    public void unfinishedDownloadResumesFromWhatItsInfoFileSays() throws Exception {
        t.start();
        // The download URL for app 104, version code 7.
        String url = "http://" + t.server.host() + "/api/download/104/3/?apk_version_code=7";
        byte[] apk = t.server.data().apk(104, 7);
        String cache = DownloadFiles.Paths.toCachePath(url);
        new File(cache).getParentFile().mkdirs();
        // The cache file, at the path derived from the URL, holds the first 1000 bytes of the apk.
        Files.write(new File(cache).toPath(), Arrays.copyOf(apk, 1000));
        // The info file records the full length and 1000 bytes done.
        DownloadCache.writeInfoFile(DownloadCache.createInfoFile(cache, DownType.FILE, apk.length), DownType.FILE, 1000);

        final File target = new File(t.app.getExternalFilesDir(null), "heartrate.apk");
        final int[] startedAt = {-1};
        final DownloadDelegate.ErrorCode[] result = new DownloadDelegate.ErrorCode[1];
        // The delegate only stores the start offset and the final code. onError also receives
        // SUCCESS when the download completes.
        DownloadServiceConnection.getProxy().startDownload(DownGroup.APP, url, target.getPath(), "", DownType.FILE,
                new DownloadDelegate() {
                    public void onStart(int id, String url, String file, int totalSize, int startPos) {
                        startedAt[0] = startPos;
                    }

                    public void onProgress(int id, int finished, int total, float speed) {
                    }

                    public void onError(int id, ErrorCode error, String path) {
                        result[0] = error;
                    }
                });
        waitFor(() -> result[0] != null);
        assertEquals(DownloadDelegate.ErrorCode.SUCCESS, result[0]);
        // A start position of 1000 shows the download resumed, and the target must still hold the
        // whole apk.
        assertEquals(1000, startedAt[0]);
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
    }
}
