/*
 * Tests the update prompt that UpgradeManagerImpl shows at startup. Each launch sets the class's
 * static instance field to null by reflection and starts the app in a new process, so no manager
 * from a previous start is reused, while default preferences carry over between launches within
 * one test. The tests check how often a dismissed prompt returns, whether a prompt that came due
 * while home was closed shows on the next opening, and where the update's DownloadManager request
 * puts the APK.
 */
package com.torsazo.appstore.module.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.webkit.MimeTypeMap;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.module.download.DownloadsTestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerImplTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        t.server.stop();
    }

    /** Starts the app in a new process; returns the update prompt it shows, or null. */
    private AlertDialog launch() throws Exception {
        Field instance = UpgradeManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        t.start();
        // Two seconds of looper time let the startup check finish and any dialog appear; a dialog
        // that exists but is not showing counts as no prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void newerVersionIsPromptedAtMostThreeTimes() throws Exception {
        int prompts = 0;
        // Five launches, each prompt dismissed with the negative button; exactly three prompts
        // must be counted, whichever launches showed them.
        for (int i = 0; i < 5; i++) {
            AlertDialog prompt = launch();
            if (prompt != null) {
                prompts++;
                prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            }
        }
        assertEquals(3, prompts);
    }

    @Test
    public void promptDueAfterTheHomeScreenClosedComesWithItsNextOpening() throws Exception {
        AlertDialog prompt = launch();
        if (prompt != null) {
            prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        }
        // Waits until upgrade_info_version_code in default preferences is above 0, meaning the
        // first launch stored the newer version.
        DownloadsTestApp.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(t.app)
                .getInt("upgrade_info_version_code", 0) > 0);
        // the next start knows the newer version, and the user leaves home as it opens
        Field instance = UpgradeManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        AppStart.newProcess(t.app, t.server);
        Intent home = AppStart.runSplash(t.app, AppStart.launcherIntent(t.app));
        // This home screen is set up, paused, stopped and destroyed in one chain before the looper
        // idles, so no home screen is open while the prompt comes due.
        Robolectric.buildActivity(MainActivity.class, home).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // A second MainActivity built from the same intent must now show the prompt.
        Robolectric.buildActivity(MainActivity.class, home).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }

    @Test
    public void updateEnqueuesTheApkIntoThePublicDownloadsFolder() throws Exception {
        // Robolectric's MimeTypeMap maps only extensions added to it; the MIME type assertion
        // below depends on this apk mapping.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk", "application/vnd.android.package-archive");
        AlertDialog prompt = launch();
        // A second launch is tried when the first shows no prompt; if that one shows none either,
        // the click below throws a NullPointerException.
        prompt = prompt != null ? prompt : launch();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManager manager = (DownloadManager) t.app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The downloadId held by the manager's receiver names the request that the shadow
        // DownloadManager recorded.
        long id = UpgradeManagerImpl.getInstance().downloadReceiver.downloadId;
        DownloadManager.Request request = shadowOf(manager).getRequest(id);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "appstore_2.apk");
        assertEquals(apk.getPath(), shadowOf(request).getDestination().getPath());
        assertEquals("application/vnd.android.package-archive", shadowOf(request).getMimeType());
    }
}
