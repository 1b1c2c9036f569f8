/*
 * Hosts the store app under Robolectric for the download, detail, upgrade and payment tests. The
 * constructor fakes mounted external storage with free space and a connected Wi-Fi network.
 * install() registers older packages. start() launches the app through its splash into
 * MainActivity, sets main and nav, and waits for the installed-app scan to settle, so row(),
 * installs() and nav are used only after it. waitFor() is the shared polling loop, driving the
 * main looper between checks. installs() drains started activities into a list kept across calls,
 * so installedApk() can tell a new installer start by the list's size.
 */
package com.torsazo.appstore.module.download;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.module.applist.AppsDataModel;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.util.TaskQueue;
import com.torsazo.stub.server.StoreServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stand-in server and the app started from its launcher (Ticwear system), on a device with
 * mounted storage that has room, and Wi-Fi.
 */
public class DownloadsTestApp {
    /**
     * Started at construction, so every instance owns its own server; the tests stop it in their
     * tearDown.
     */
    public final StoreServer server = StoreServer.start();
    public final TorsazoStoreApp app = (TorsazoStoreApp) RuntimeEnvironment.getApplication();
    public MainActivity main;
    public NavigationManager nav;
    /**
     * Kept across calls because getNextStartedActivity hands each intent out once, so a path seen
     * by one installs() call must be stored for later ones.
     */
    private final List<String> installs = new ArrayList<>();

    public DownloadsTestApp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Total, free and available block counts are all equal, so any free-space check on the
        // storage root sees the whole disk as free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the SD card receiver takes the mounted state from the system's broadcast
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The same connected Wi-Fi info is registered by type and also made the active network, so
        // lookups either way report a connection.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /** Puts a store app's older version on the device, as a user installed it before. */
    public void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // The version name is just the code as text, so installing version 6 shows "6".
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.torsazo.ticwear.app", 1);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    public DownloadsTestApp start() throws Exception {
        AppStart.newProcess(app, server);
        Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
        // When the splash leads anywhere but MainActivity, the version picker is answered with the
        // R.id.tv_ticwear choice, and the intent it returns opens home.
        if (!next.getComponent().getClassName().equals(MainActivity.class.getName())) {
            next = AppStart.pickVersion(app, next, R.id.tv_ticwear);
        }
        main = AppStart.openHome(next);
        nav = main.getNavigationManager();
        waitForInstalledApps();
        return this;
    }

    /**
     * Waits until the app's scan of the installed apps is handed to the controller, as it is long
     * before a user gets to a screen, so that no test races the scan's thread.
     */
    private void waitForInstalledApps() throws Exception {
        // Reads private fields by reflection: packageReceiver of the user controller is the
        // AppsDataModel, and the uiQueue's pendingTasks list holds results not yet run on the main
        // thread; the wait ends only when loaderTask is null and that list is empty.
        final AppsDataModel model = (AppsDataModel) field(AppListController.class, "packageReceiver")
                .get(app.getUserController());
        final Field task = field(AppsDataModel.class, "loaderTask");
        final List<?> binds = (List<?>) field(TaskQueue.class, "pendingTasks")
                .get(field(AppsDataModel.class, "uiQueue").get(model));
        waitFor(() -> task.get(model) == null && binds.isEmpty());
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 20 s: once the deadline passes with the condition still false,
        // assertTrue fails with "timed out". Each round sleeps 20 ms of real time for background
        // threads, calls AppStart.wakeMainThread, then advances the main looper by 50 ms so posted
        // and delayed tasks run.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppStart.wakeMainThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The shown list row of the app, once the current page shows it. */
    public View row(final String title) throws Exception {
        // The one-element array lets the lambda pass the found row out; the fragment and its view
        // are checked every round because the page may not exist yet.
        final View[] row = new View[1];
        waitFor(() -> nav.currentFragment() != null && nav.currentFragment().getView() != null
                && (row[0] = find(nav.currentFragment().getView(), title)) != null);
        return row[0];
    }

    private static View find(View v, String title) {
        // Hidden subtrees are skipped, so a row on a page behind the current one never matches.
        if (!v.isShown()) {
            return null;
        }
        // A direct child of a RecyclerView counts as a list row: only its tv_main_list_title text
        // is compared, and the search never goes deeper into the row.
        if (v.getParent() instanceof RecyclerView) {
            TextView t = (TextView) v.findViewById(R.id.tv_main_list_title);
            return t != null && title.contentEquals(t.getText()) ? v : null;
        }
        // The instanceof test in the loop condition skips leaves; the walk is depth-first and the
        // first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), title);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Whether the view or one below it shows the text. */
    public static boolean shows(View v, String text) {
        // Matches only a shown TextView whose characters equal the text exactly; contentEquals
        // compares content, not the CharSequence type.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return true;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the package installer to be started and returns the bytes of the APK it got. */
    public byte[] installedApk() throws Exception {
        // The count is taken before waiting, so only an installer start after this call ends the
        // wait; the APK is read from the last recorded path.
        final int before = installs.size();
        waitFor(() -> installs().size() > before);
        return Files.readAllBytes(new File(installs.get(installs.size() - 1)).toPath());
    }

    /** The APK paths that the package installer was started with so far, in order. */
    public List<String> installs() {
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            // Only intents with the APK MIME type are kept; every other started activity is
            // consumed and dropped, so later getNextStartedActivity calls no longer see it.
            if ("application/vnd.android.package-archive".equals(i.getType())) {
                installs.add(i.getData().getPath());
            }
        }
        return installs;
    }

    /** The download requests the server got so far. */
    public int downloads() {
        int n = 0;
        for (StoreServer.Request r : server.requests()) {
            // Counts every request under "/api/download/", so a repeated download counts twice.
            n += r.path.startsWith("/api/download/") ? 1 : 0;
        }
        return n;
    }
}
