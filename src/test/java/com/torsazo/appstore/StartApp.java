/*
 * Runs one full start of the app as a JUnit test under Robolectric. It starts a StoreServer and
 * prepares the application for it through AppStart, then turns the launcher intent into the intent
 * the splash starts next. It answers the version picker only when the splash sent there, and
 * finally opens the home screen and prints its tabs and listed apps.
 */
package com.torsazo.appstore;

import android.app.Application;
import android.content.Intent;

import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.activity.VersionSelectActivity;
import com.torsazo.stub.server.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (README): mvn test -Dtest=StartApp
 * Starts the stand-in store server, points the app's "server_host" setting at it, opens the app
 * from its launcher under Robolectric, picks a watch system on the first run, reaches the home
 * screen and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before the try block, so the finally block always has a running server to stop.
        // If start itself throws, there is nothing to stop.
        StoreServer server = StoreServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppStart.newProcess(app, server);
            System.out.println("Store server: " + server.host());
            Intent next = AppStart.runSplash(app, AppStart.launcherIntent(app));
            // The splash's next intent decides the path. It names VersionSelectActivity only when
            // no system has been chosen yet; otherwise it already points at the home screen.
            if (next.getComponent().getClassName().equals(VersionSelectActivity.class.getName())) {
                System.out.println("First run: picking the Ticwear system");
                next = AppStart.pickVersion(app, next, R.id.tv_ticwear);
            }
            MainActivity main = AppStart.openHome(next);
            System.out.println("Home tabs: " + AppStart.tabTitles(main));
            System.out.println("Apps listed: " + AppStart.listedApps(main));
        } finally {
            // The server is stopped even when a step above throws, so it never outlives a failed
            // run.
            server.stop();
        }
    }
}
