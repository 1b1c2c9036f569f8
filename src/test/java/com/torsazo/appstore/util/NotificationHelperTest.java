/*
 * Runs the update notification end to end on a DownloadsTestApp. Version 6 of a watch app is
 * installed, and after the timed sync a notification with id 292 opens the nav_mine entry. Tapping
 * its update button must install the version 7 APK served by the test server.
 */
package com.torsazo.appstore.util;

import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.torsazo.appstore.R;
import com.torsazo.appstore.module.download.DownloadsTestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void updateNotificationOfTheTimedSyncDownloadsFromItsButton() throws Exception {
        // Auto update is off so the newer version is installed only through the notification's
        // button and not by itself.
        AppSettings.getInstance(t.app).setWifiAutoUpdate(false);
        t.install("com.example.watch.heartrate", 6);
        t.start();
        // Advances the main looper's clock five minutes, so delayed work posted after start runs
        // without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        NotificationManager manager = (NotificationManager) t.app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getNotification(292) != null);
        Notification notification = shadowOf(manager).getNotification(292);
        assertEquals("nav_mine", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("entry_key"));

        // contentView is a RemoteViews, so it is applied into a throwaway FrameLayout to get a
        // real button that can be clicked.
        notification.contentView.apply(t.app, new FrameLayout(t.app)).findViewById(R.id.btn_update).performClick();
        assertArrayEquals(t.server.data().apk(104, 7), t.installedApk());
    }
}
