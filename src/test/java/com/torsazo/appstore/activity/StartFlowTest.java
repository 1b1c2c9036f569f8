/*
 * Tests the launch path of the app against a StoreServer by handing intents from screen to screen
 * through AppStart. runSplash turns a start intent into the intent the splash starts next,
 * pickVersion answers the version screen, and openHome builds MainActivity from the result. setUp
 * starts a new server and resets the process for every test, and chooseSystemBefore stores
 * ms_version so a test can skip the first-run pick. Several tests reach into the main screen's
 * navigation manager, drawer and the user controller's query list to check which fragment is on
 * top and what is still attached.
 */
package com.torsazo.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.controllers.QueryControllerBase;
import com.torsazo.appstore.ui.drawer.FinskyDrawerLayout;
import com.torsazo.appstore.ui.drawer.PlayDrawerLayout;
import com.torsazo.appstore.ui.fragment.MineFragment;
import com.torsazo.appstore.ui.fragment.SearchFragment;
import com.torsazo.appstore.ui.fragment.TabbedBrowseFragment;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The start of the app from its launcher, against the stand-in store server: splash, first-run
 * version pick, main screen, drawer, search box and intents into the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    private StoreServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        AppStart.newProcess(app, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * commit writes the choice synchronously, so it is stored before the splash decides where to
     * go.
     */
    private void chooseSystemBefore(String msVersion) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ms_version", msVersion).commit();
    }

    /**
     * Chooses a system first, so the splash leads straight to MainActivity without the version
     * screen.
     */
    private MainActivity laterRunHome() throws Exception {
        chooseSystemBefore("wear_version_mms");
        return AppStart.openHome(AppStart.runSplash(app, AppStart.launcherIntent(app)));
    }

    /**
     * Reads currentFragment afresh on each call, so the same callable can be polled while a
     * navigation is still under way.
     */
    private static Callable<Boolean> topIs(final MainActivity main, final Class<?> type) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return type.isInstance(main.navigationManager.currentFragment());
            }
        };
    }

    @Test
    public void firstRunPicksTheSystemThenShowsHome() throws Exception {
        Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
        // No ms_version is stored yet, so the splash sends the first run to the version picker.
        assertEquals(VersionSelectActivity.class.getName(), next.getComponent().getClassName());

        next = AppStart.pickVersion(app, next, R.id.tv_android_wear);
        // Choosing R.id.tv_android_wear stores "wear_version_gms".
        assertEquals("wear_version_gms", AppSettings.getInstance(app).getMsVersion());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = AppStart.openHome(next);
        assertTrue(main.navigationManager.currentFragment() instanceof TabbedBrowseFragment);
        // containsAll is used, so the server may serve other tabs besides these three.
        assertTrue(AppStart.tabTitles(main).containsAll(Arrays.asList("Tools", "Health", "Games")));
    }

    @Test
    public void laterRunGoesStraightHome() throws Exception {
        chooseSystemBefore("wear_version_mms");
        Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = AppStart.openHome(next);
        assertFalse(AppStart.listedApps(main).isEmpty());
    }

    @Test
    public void deniedPermissionClosesTheSplashWithoutServices() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, AppStart.launcherIntent(app)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        // Only the first permission is denied. The rest stay 0, which is PERMISSION_GRANTED, so a
        // single denial is enough to close the splash.
        int[] results = new int[request.requestedPermissions.length];
        results[0] = android.content.pm.PackageManager.PERMISSION_DENIED;
        welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        assertTrue(welcome.isFinishing());
        // only the permission request was started, no screen of the app
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Each started intent is removed as it is read; one with a component would be a screen
            // of the app.
            assertNull(started.getComponent());
        }
    }

    @Test
    public void navExtraOnAFreshStartReachesItsScreenThroughTheSplash() throws Exception {
        chooseSystemBefore("wear_version_mms");
        Intent push = new Intent(app, MainActivity.class).putExtra("entry_key", "nav_mine");
        // Only create is run. On a fresh start, MainActivity finishes itself at once and passes
        // its extras on to WelcomeActivity.
        MainActivity redirected = Robolectric.buildActivity(MainActivity.class, push).create().get();
        assertTrue(redirected.isFinishing());
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals("nav_mine", splash.getStringExtra("entry_key"));

        Intent next = AppStart.runSplash(app, splash);
        // The extra also survives the splash, and the home screen then brings MineFragment to the
        // top for "nav_mine".
        assertEquals("nav_mine", next.getStringExtra("entry_key"));
        MainActivity main = AppStart.openHome(next);
        AppStart.waitFor("My apps", topIs(main, MineFragment.class));
    }

    @Test
    public void startFromTheCompanionAppWithAndroidWearChosenOffersTheSwitch() throws Exception {
        // A package named as the companion app is installed with empty metadata. Together with the
        // "source" extra and "wear_version_gms", this is the case in which the home screen offers
        // the switch.
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.torsazo.companion";
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = companion.packageName;
        companion.applicationInfo.metaData = new Bundle();
        shadowOf(app.getPackageManager()).installPackage(companion);
        chooseSystemBefore("wear_version_gms");

        Intent launch = AppStart.launcherIntent(app).putExtra("source", "ticwear_companion");
        MainActivity main = AppStart.openHome(AppStart.runSplash(app, launch));
        AlertDialog tip = null;
        // Picks the AlertDialog whose message equals companion_dialog_message. If none matches,
        // tip stays null and the next line fails with a NullPointerException.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && main.getString(R.string.companion_dialog_message)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                tip = (AlertDialog) dialog;
            }
        }
        assertTrue(tip.isShowing());
        tip.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work posted by the click before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative answer turns the tip off and leaves ms_version as it was.
        assertFalse(AppSettings.getInstance(app).isSystemTipDialogShow());
        assertEquals("wear_version_gms", AppSettings.getInstance(app).getMsVersion());
    }

    @Test
    public void drawerEntryOpensItsScreenAndBackReturnsHome() throws Exception {
        MainActivity main = laterRunHome();
        ListView list = (ListView) main.findViewById(R.id.play_drawer_list);
        ListAdapter adapter = list.getAdapter();
        String mine = main.getString(R.string.app_store_tab_mine);
        // Finds the drawer row titled like the Mine tab. The adapter builds that row with no
        // recycled view, and the row is clicked directly without opening the drawer.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PlayDrawerLayout.DrawerItem && mine.equals(((PlayDrawerLayout.DrawerItem) item).title)) {
                adapter.getView(i, null, list).performClick();
            }
        }
        AppStart.waitFor("My apps", topIs(main, MineFragment.class));

        // The first back pops MineFragment to the tabbed home. A second back, with only home left,
        // finishes the activity.
        main.onBackPressed();
        AppStart.waitFor("home again", topIs(main, TabbedBrowseFragment.class));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void goBackOnASinglePageKeepsIt() throws Exception {
        MainActivity main = laterRunHome();
        // With the stack cleared, MineFragment is the only page, and goBack must leave it in place
        // instead of emptying the screen.
        main.navigationManager.clearStack();
        main.navigationManager.openMine();
        // Lets the transaction posted by openMine run, so the page is current before goBack.
        shadowOf(Looper.getMainLooper()).idle();
        main.navigationManager.goBack();
        assertTrue(main.navigationManager.currentFragment() instanceof MineFragment);
    }

    @Test
    public void drawerLeftOpenIsLetGoWhenTheScreenCloses() throws Exception {
        chooseSystemBefore("wear_version_mms");
        // Kept as an ActivityController so the test can later drive pause, stop and destroy
        // itself.
        final ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                AppStart.runSplash(app, AppStart.launcherIntent(app))).setup();
        AppStart.waitFor("the home tabs", new Callable<Boolean>() {
            public Boolean call() {
                return !AppStart.tabTitles(screen.get()).isEmpty();
            }
        });
        FinskyDrawerLayout drawer = screen.get().drawerLayout;
        // Opening the drawer without animation must attach it to the user controller's queries.
        drawer.openDrawer(drawer.mDrawerRoot, false);
        // The private queries list is read by reflection once, and the same list object is checked
        // after destroy, so the drawer must be removed from it in place.
        Field queries = QueryControllerBase.class.getDeclaredField("queries");
        queries.setAccessible(true);
        List<?> attached = (List<?>) queries.get(((TorsazoStoreApp) app).getUserController());
        assertTrue(attached.contains(drawer));
        screen.pause().stop().destroy();
        assertFalse(attached.contains(drawer));
    }

    @Test
    public void homeThatFailsToLoadShowsTheErrorWhoseRetryLoadsIt() throws Exception {
        chooseSystemBefore("wear_version_mms");
        // Stopped before the splash runs, so the home screen's load fails and shows the error
        // placeholder.
        server.stop();
        Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final View error = main.findViewById(R.id.placeholder_error);
        AppStart.waitFor("the error placeholder", new Callable<Boolean>() {
            public Boolean call() {
                return error.getVisibility() == View.VISIBLE;
            }
        });

        // A new server is started, and useServer points the app at it before retry is clicked.
        server = StoreServer.start();
        AppStart.useServer(app, server);
        error.findViewById(R.id.retry_button).performClick();
        AppStart.waitFor("the home tabs", new Callable<Boolean>() {
            public Boolean call() {
                return !AppStart.tabTitles(main).isEmpty();
            }
        });
        // Once the tabs load, the placeholder is hidden again.
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void searchBoxQueryOpensTheSearchPage() throws Exception {
        MainActivity main = laterRunHome();
        EditText box = (EditText) main.findViewById(R.id.search_box_text);
        box.setText("compass");
        // Fires the search action as the keyboard would, without any key event.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppStart.waitFor("the search page", topIs(main, SearchFragment.class));
    }
}
