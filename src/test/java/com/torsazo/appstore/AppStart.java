/*
 * Drives the app through its launch screens under Robolectric and resets per-process static state
 * by reflection. newProcess must run before the first screen is built: it ends the earlier app's
 * work, clears singletons and listener lists, points the settings at the given server and
 * registers the service binders. The screen helpers follow the launch order (runSplash,
 * pickVersion when the splash leads there, then openHome), each returning the intent of the next
 * screen. waitFor drives the main looper and its clock until a condition holds, and the reading
 * helpers poll the view tree through it.
 */
package com.torsazo.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.util.SparseArray;
import android.widget.TextView;

import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.activity.VersionSelectActivity;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.activity.WelcomeActivity;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.module.applist.AppsDataModel;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.service.download.DownloadService;
import com.torsazo.appstore.service.download.LocalService;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.stub.server.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as a user does, from its launcher, under Robolectric: used by the start command
 * (StartApp) and the start tests. Robolectric keeps static state between tests of one run, so
 * each start first resets what the app keeps per process.
 */
public final class AppStart {

    private AppStart() {
    }

    /**
     * A new process: the splash has not run, the settings and the session are read afresh, only
     * this test's application hears account changes and the download service is not bound yet.
     */
    public static void newProcess(Application app, StoreServer server) throws Exception {
        // Runs first, while the earlier app's managers are still reachable, so its controllers and
        // loader are dealt with before the singletons are replaced.
        endLastProcess();
        WelcomeActivity.mainLaunched = false;
        setStatic(AppSettings.class, "instance", null);
        // Clearing the field and calling getInstance straight away rebuilds the store for this
        // test's application before any screen asks for it.
        setStatic(AccountStore.class, "instance", null);
        AccountStore.getInstance(app);
        // The listener list is private, so it is reached by reflection and emptied in place; an
        // earlier test's application would otherwise keep hearing account changes.
        Field listeners = AccountManager.class.getDeclaredField("changeListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(AccountManager.getInstance())).clear();
        // The cast requires the test application to be a TorsazoStoreApp, or it throws
        // ClassCastException.
        AccountManager.getInstance().addAccountChangeListener((TorsazoStoreApp) app);
        // Two classes named DownloadServiceConnection live in different packages; this one is
        // reset field by field, the other by a new instance.
        Class<?> local = com.torsazo.appstore.service.download.DownloadServiceConnection.class;
        // The first declared constant of the field's own enum type is the reset value, found by
        // reflection so the enum need not be visible here.
        setStatic(local, "state", local.getDeclaredField("state").getType().getEnumConstants()[0]);
        setStatic(local, "connectCallback", null);
        // A new empty list, so one still held by earlier code is left untouched.
        setStatic(local, "waitingCallbacks", new ArrayList<>());
        setStatic(com.torsazo.appstore.service.connection.DownloadServiceConnection.class, "instance",
                new com.torsazo.appstore.service.connection.DownloadServiceConnection());
        useServer(app, server);
        // Robolectric creates no service on bindService: the host's part is done here.
        for (Class<? extends Service> type : new Class[]{DownloadService.class, LocalService.class}) {
            // Each service is built and created once per process, and its binder is registered so
            // a later bindService for that component receives it.
            Service service = Robolectric.buildService(type).create().get();
            Intent intent = new Intent(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Ends what an earlier test's app left running in this JVM, as the end of its process would:
     * its request manager goes (with its request queue, where a request whose answer came after
     * that test would hold back the same request of this one), its controllers stop hearing the
     * messages of this one, and a load of the installed apps that waits for its screens, which are
     * gone, on the loader thread that all tests share, is cancelled.
     */
    public static void endLastProcess() throws Exception {
        // With the instance gone, a fresh manager and queue are built when the app next asks for
        // one.
        setStatic(AppRequestManager.class, "instance", null);
        Field groups = MessageManager.class.getDeclaredField("groups");
        groups.setAccessible(true);
        // Only the OBSERVER_APP_STATE group is searched for controllers; a group that was never
        // registered gives null.
        Object listeners = ((SparseArray<?>) groups.get(MessageManager.getInstance()))
                .get(MessageID.OBSERVER_APP_STATE);
        // Copied first, because unregister may change the group's list while it is being walked;
        // null becomes an empty list.
        List<?> controllers = listeners == null ? new ArrayList<Object>() : new ArrayList<Object>((List<?>) listeners);
        Field receiver = AppListController.class.getDeclaredField("packageReceiver");
        Field loader = AppsDataModel.class.getDeclaredField("loaderTask");
        receiver.setAccessible(true);
        loader.setAccessible(true);
        for (Object controller : controllers) {
            if (!(controller instanceof AppListController)) {
                continue;
            }
            MessageManager.getInstance().unregister(MessageID.OBSERVER_APP_STATE, (AppListController) controller);
            MessageManager.getInstance().unregister(MessageID.OBSERVER_DOWNLOAD, (AppListController) controller);
            // The task is reached as controller.packageReceiver.loaderTask through the two
            // reflected fields; null means no load is pending.
            Object task = loader.get(receiver.get(controller));
            if (task != null) {
                // getDeclaredMethod finds cancel only when the task's own class declares it, and
                // setAccessible lets a non-public one be called.
                Method cancel = task.getClass().getDeclaredMethod("cancel");
                cancel.setAccessible(true);
                cancel.invoke(task);
            }
        }
    }

    /**
     * Writes a static field by name, whatever its access; a wrong name throws
     * NoSuchFieldException.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Points the app's "server_host" setting at the stand-in server. */
    public static void useServer(Application app, StoreServer server) {
        // commit writes before returning, unlike apply, so the new host is stored when
        // applyServerHost runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ApiConfig.SERVER_HOST, server.host()).commit();
        ApiConfig.applyServerHost(app);
    }

    public static Intent launcherIntent(Application app) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Runs the splash, granting its permissions, and returns the intent of the screen it opens. */
    public static Intent runSplash(Application app, Intent intent) throws Exception {
        // setup runs create, start and resume, so a permission request made then is already
        // recorded.
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(welcome).getLastRequestedPermission();
        if (request != null) {
            // Every requested permission is granted, and the results array stays zero-filled,
            // which is PERMISSION_GRANTED for each entry.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            welcome.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        waitFor("the splash to open the next screen", new Callable<Boolean>() {
            public Boolean call() {
                // The splash finishes itself when it moves on, so finishing marks that the next
                // screen was started.
                return welcome.isFinishing();
            }
        });
        return shadowOf(app).getNextStartedActivity();
    }

    /** Picks a watch system on the first-run screen and returns the intent of the screen it opens. */
    public static Intent pickVersion(Application app, Intent intent, int optionId) {
        VersionSelectActivity select = Robolectric.buildActivity(VersionSelectActivity.class, intent).setup().get();
        select.findViewById(optionId).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Opens the main screen and waits until home shows its tabs. */
    public static MainActivity openHome(Intent intent) throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor("the home tabs", new Callable<Boolean>() {
            public Boolean call() {
                return !tabTitles(main).isEmpty();
            }
        });
        return main;
    }

    public static List<String> tabTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Before the layout holds a tabs view, the loop adds nothing and the list stays empty.
        for (int i = 0; tabs != null && i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /** The names of the apps the home screen lists, once its first tab has them. */
    public static List<String> listedApps(final MainActivity main) throws Exception {
        final List<String> names = new ArrayList<>();
        waitFor("the listed apps", new Callable<Boolean>() {
            public Boolean call() {
                // Cleared on each poll, so the result reflects only the views of the latest pass.
                names.clear();
                collectNames(main.findViewById(R.id.viewpager), names);
                return !names.isEmpty();
            }
        });
        return names;
    }

    private static void collectNames(View view, List<String> names) {
        if (view instanceof TextView && (view.getId() == R.id.item_name || view.getId() == R.id.tv_main_list_title)) {
            String name = ((TextView) view).getText().toString();
            // Empty names and repeats are skipped, so names keep first-seen order with no
            // duplicates.
            if (!name.isEmpty() && !names.contains(name)) {
                names.add(name);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectNames(group.getChildAt(i), names);
            }
        }
    }

    /** Runs the main looper (and its clock) while the app's threads answer, for up to 20 s. */
    public static void waitFor(String what, Callable<Boolean> done) throws Exception {
        // The 20 s limit is wall-clock time, while the looper's own clock moves 100 ms per pass.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Posted before idling, so idleFor always has a message to run.
            wakeMainThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real pause lets the app's worker threads post their results before the next check.
            Thread.sleep(20);
        }
    }

    /**
     * A device's main thread wakes for each frame, and its idle handlers (such as the installed
     * apps' loader waits for) run then; Robolectric's runs them only after a message.
     */
    public static void wakeMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
            }
        });
    }
}
