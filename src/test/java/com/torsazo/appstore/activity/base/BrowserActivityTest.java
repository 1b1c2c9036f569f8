/*
 * Checks how the app opens its in-app browser. One test runs the app from the splash screen to
 * MainActivity and feeds a jump banner to the navigation manager. It then builds the
 * BrowserActivity that was started and reads the URL its WebView last loaded. The other test
 * builds the activity straight from an intent and checks its title. A StoreServer runs for each
 * test so the banner link can point at its host.
 */
package com.torsazo.appstore.activity.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private StoreServer server;

    @Before
    public void setUp() {
        // A new server is started before every test and stopped after it, so each test builds its
        // URL from that run's host.
        server = StoreServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void jumpBannerOpensItsLinkInTheBrowser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.newProcess(app, server);
        Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
        // The splash can lead to the version picker instead of the home screen. Picking the
        // tv_ticwear entry there yields the intent that opens MainActivity.
        if (!MainActivity.class.getName().equals(next.getComponent().getClassName())) {
            next = AppStart.pickVersion(app, next, R.id.tv_ticwear);
        }
        MainActivity main = AppStart.openHome(next);
        // The link is built on the server's host so it can be compared exactly with the URL the
        // WebView loads.
        String url = "http://" + server.host() + "/page/contest";
        Badge badge = new Badge();
        badge.setType("banner_jump");
        badge.setLabel(url);
        main.getNavigationManager().openBanner(badge);

        // Robolectric records started activities instead of launching them, so this returns the
        // intent that openBanner started.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
        // The recorded intent is replayed through the full setup, so the activity reads its extras
        // as it would on a device.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, open).setup().get();
        ViewGroup content = (ViewGroup) browser.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the content view, so this check depends on
        // the browser putting it there.
        assertEquals(url, shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void titleComesFromTheExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
                .putExtra("url", "http://127.0.0.1/agreement")
                .putExtra("key_title", "User agreement");
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        // The title is expected to equal the "key_title" extra. The "url" extra is still passed so
        // the activity has a page to load.
        assertEquals("User agreement", browser.getTitle().toString());
    }
}
