/*
 * Checks how the app's Umeng message handler turns custom push messages into notifications. setUp
 * stores a watch system in the settings before initPush, so the handler is built with it. Each
 * test then feeds a message whose "version_select" extra names a system and inspects what the
 * shadow NotificationManager holds, or builds a notification directly.
 */
package com.torsazo.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.util.AppSettings;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.entity.UMessage;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private TorsazoStoreApp app;
    private UmengMessageHandler handler;

    @Before
    public void setUp() {
        app = (TorsazoStoreApp) RuntimeEnvironment.getApplication();
        // Set before initPush so the handler built there sees this system; the tests expect
        // messages for "ticwear" to match it and those for "android_wear" not to.
        AppSettings.getInstance(app).setMsVersion("wear_version_mms");
        app.initPush();
        handler = PushAgent.getInstance(app).getMessageHandler();
    }

    /**
     * Builds a custom message whose extras carry the system, the title and the entry key; text and
     * custom hold the same body.
     */
    private static UMessage message(String system) {
        UMessage message = new UMessage();
        message.extra = new HashMap<>();
        message.extra.put("version_select", system);
        message.extra.put("title", "New watch faces");
        message.extra.put("entry_key", "nav_mine");
        message.text = "Ten new faces";
        message.custom = "Ten new faces";
        return message;
    }

    private List<Notification> posted() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void messageForTheChosenSystemIsShownAndOpensTheStore() throws Exception {
        handler.dealWithCustomMessage(app, message("ticwear"));
        // Runs the posted main-thread work, so a notification made through the looper is in the
        // manager before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("New watch faces", shadowOf(notification).getContentTitle().toString());
        // The content intent is read back through its shadow to check the target screen and that
        // entry_key is passed on.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("nav_mine", open.getStringExtra("entry_key"));
    }

    @Test
    public void messageForTheOtherSystemOrWithoutExtrasIsDropped() {
        handler.dealWithCustomMessage(app, message("android_wear"));
        UMessage bare = message("ticwear");
        // With extra set to null, the handler posts nothing, the same as for a message meant for
        // the other system.
        bare.extra = null;
        handler.dealWithCustomMessage(app, bare);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());
    }

    @Test
    public void builderOneUsesTheCustomLayout() {
        UMessage message = message("ticwear");
        // builder_id 1 selects the custom layout; getNotification is called directly, so nothing
        // is posted.
        message.builder_id = 1;
        message.title = "New watch faces";
        Notification notification = handler.getNotification(app, message);
        assertNotNull(notification.contentView);
        assertEquals(R.layout.notification_view, notification.contentView.getLayoutId());
    }
}
