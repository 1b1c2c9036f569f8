/*
 * Shared fixture for the account tests. The field initialisers start a StoreServer and wrap it in
 * AccountEndpoints. The constructor stores the server's host under ApiConfig.SERVER_HOST, applies
 * it, ends the last process and re-initialises the app's services. Tests create one in @Before and
 * call close in @After, and they use waitFor to poll for the results of asynchronous requests
 * while running the main looper.
 */
package com.torsazo.appstore.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.assistant.account.data.AccountManager;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.stub.server.AccountEndpoints;
import com.torsazo.stub.server.StoreServer;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The stand-in server with the app pointed at it, logged out, and a wait on the main looper.
 */
public class AccountTestServer {
    public final StoreServer server = StoreServer.start();
    public final AccountEndpoints accounts = AccountEndpoints.of(server);
    public final TorsazoStoreApp app = (TorsazoStoreApp) RuntimeEnvironment.getApplication();

    public AccountTestServer() throws Exception {
        // commit writes synchronously. applyServerHost, called next, is given only the app, so the
        // host must already be stored when it runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiConfig.SERVER_HOST, server.host()).commit();
        ApiConfig.applyServerHost(app);
        AppStart.endLastProcess();
        app.initServices();
        // Robolectric keeps static state between tests: end an earlier test's session and drop
        // the listeners of earlier tests' applications (this one registered itself last).
        AccountStore.getInstance(app).write(new AccountInfo());
        Field field = AccountManager.class.getDeclaredField("changeListeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(AccountManager.getInstance());
        // Keeps only the last entry: with three listeners, subList(0, 2) is cleared and one
        // remains. An empty list would make subList(0, -1) throw, so at least one listener must be
        // present here.
        listeners.subList(0, listeners.size() - 1).clear();
    }

    /** Stops the server and ends the session, so later tests start logged out. */
    public void close() {
        server.stop();
        AccountStore.getInstance(app).write(new AccountInfo());
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The ten-second deadline is measured from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after the condition is false, so a condition that is
            // already true returns at once without sleeping or idling.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // After each 20 ms pause, the loop calls wakeMainThread and runs everything queued on
            // the main looper. That way callbacks posted from other threads run before the
            // condition is checked again.
            AppStart.wakeMainThread();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
