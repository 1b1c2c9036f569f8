/*
 * Builds the fixture and the helpers the browsing fragment tests share. Construction starts a
 * StoreServer, writes its host into the default shared preferences and applies it through
 * ApiConfig. It then restarts the app's services and sets up MainActivity, returning only once the
 * tabbed browse page is current. Tests drive pages through nav and poll with waitFor, which also
 * runs the main looper. They locate lists and texts by a depth-first search of the view tree,
 * simulate drags and pulls, and read back the server's request log.
 */
package com.torsazo.appstore.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.activity.MainActivity;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.stub.server.StoreServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The stand-in server, the app pointed at it and MainActivity on its home screen.
 */
class BrowseTestApp {
    /**
     * Field initializers run before the constructor body, so the server is already started when
     * the constructor reads its host.
     */
    final StoreServer server = StoreServer.start();
    final TorsazoStoreApp app = (TorsazoStoreApp) RuntimeEnvironment.getApplication();
    final MainActivity activity;
    final NavigationManager nav;

    BrowseTestApp() throws Exception {
        // commit() writes synchronously, so the host is stored before applyServerHost is called
        // with the app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(ApiConfig.SERVER_HOST, server.host()).commit();
        ApiConfig.applyServerHost(app);
        AppStart.endLastProcess();
        app.initServices();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        nav = activity.getNavigationManager();
        waitFor(() -> nav.currentFragment() instanceof TabbedBrowseFragment);
    }

    /**
     * Polls until the condition returns true, failing with "timed out" after about 10 s. Each
     * round sleeps 20 ms of real time, calls AppStart.wakeMainThread and advances the Robolectric
     * main looper by 20 ms. That lets work posted to the main thread run between checks.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The deadline is checked only after a failed condition, so a condition that already
            // holds passes without any wait.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            AppStart.wakeMainThread();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits for the current page to be of the given type and resumed. */
    <T> T page(Class<T> type) throws Exception {
        waitFor(() -> type.isInstance(nav.currentFragment()) && nav.currentFragment().isResumed());
        return type.cast(nav.currentFragment());
    }

    /** The first shown list in the view whose adapter is of the given type, once it has count items (any, if negative). */
    static RecyclerView list(View root, Class<?> adapterType, int count) throws Exception {
        // A one-element array lets the lambda hand back what it found, since locals captured by a
        // lambda must be effectively final.
        RecyclerView[] found = new RecyclerView[1];
        waitFor(() -> {
            found[0] = find(root, adapterType);
            // The tree is searched again each round, so a list that is created or replaced later
            // is still found. A negative count accepts any non-empty list; otherwise the count
            // must match exactly. For example, a count of 7 keeps polling while the adapter holds
            // 6 or 8 items.
            return found[0] != null && (count < 0 ? found[0].getAdapter().getItemCount() > 0 : found[0].getAdapter().getItemCount() == count);
        });
        return found[0];
    }

    /**
     * Searches depth-first with children in index order and returns the first match. A subclass of
     * the adapter type matches, a null adapter never does, and a list hidden by itself or any
     * ancestor is skipped because isShown checks the whole chain.
     */
    private static RecyclerView find(View v, Class<?> adapterType) {
        if (v instanceof RecyclerView && v.isShown() && adapterType.isInstance(((RecyclerView) v).getAdapter())) {
            return (RecyclerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = find(((ViewGroup) v).getChildAt(i), adapterType);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The shown TextView with this text, or null. */
    static TextView text(View v, String text) {
        // contentEquals compares characters only, so a styled CharSequence still matches plain
        // text. The search order is the same as in find.
        if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** A finger drag upwards over the view, as a user scrolls a list to its end. */
    static void drag(View v) {
        // Starts at three quarters of the height and moves up 40 px in each of five steps, then
        // lifts 200 px above the start. For a 400 px tall view: down at y 300, moves at 260, 220,
        // 180, 140 and 100, up at 100.
        float x = v.getWidth() / 2f;
        float y = v.getHeight() * 3 / 4f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y - i * 40, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y - 200, 0));
    }

    /** A pull to refresh: what the layout does when a pull is released far enough. */
    static void pull(SwipeRefreshLayout swipe) throws Exception {
        // The layout's listener field is not public, so reflection reads it; no touch gesture is
        // replayed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The layout is set refreshing before the listener runs, as with a released pull, so the
        // listener finds a refresh already in progress.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Whether the server was asked for a path that matches this pattern. */
    boolean requested(String path) {
        // String.matches needs the whole path to match, so a pattern must cover the path end to
        // end. The request log is scanned in order and the first hit wins.
        for (StoreServer.Request r : server.requests()) {
            if (r.path.matches(path)) {
                return true;
            }
        }
        return false;
    }
}
