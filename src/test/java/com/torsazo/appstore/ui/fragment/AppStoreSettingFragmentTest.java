/*
 * Checks that flipping the auto-delete switch on the settings page outlasts the AppSettings object
 * that saw the click. The test opens settings through the navigation manager and waits until that
 * fragment is current and resumed. It clicks the switch, drops the cached singleton and reads the
 * flag again from a new instance.
 */
package com.torsazo.appstore.ui.fragment;

import static com.torsazo.appstore.module.download.DownloadsTestApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.torsazo.appstore.R;
import com.torsazo.appstore.module.download.DownloadsTestApp;
import com.torsazo.appstore.util.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class AppStoreSettingFragmentTest {
    private final DownloadsTestApp t = new DownloadsTestApp();

    @After
    public void tearDown() {
        t.server.stop();
    }

    @Test
    public void switchIsStoredForTheNextStart() throws Exception {
        t.start();
        t.nav.openSettings();
        waitFor(() -> t.nav.currentFragment() instanceof AppStoreSettingFragment && t.nav.currentFragment().isResumed());
        boolean before = AppSettings.getInstance(t.app).isDeleteApkWhenInstalled();
        t.nav.currentFragment().getView().findViewById(R.id.switch_auto_delete).performClick();

        // The static instance field is nulled by reflection, so the next getInstance cannot return
        // the object that saw the click. With the cached object still in place, the assertion
        // would only show in-memory state.
        Field instance = AppSettings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertEquals(!before, AppSettings.getInstance(t.app).isDeleteApkWhenInstalled());
    }
}
