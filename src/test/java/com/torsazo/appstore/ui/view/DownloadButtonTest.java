/*
 * Checks DownloadButton and NetAppButton against one table of app states. Each row gives the label
 * a button shows and the ItemActions method a click calls, recorded by name through a proxy.
 * Further tests draw NetAppButton on a Robolectric canvas and read back the round rects it paints.
 * Another measures DownloadButton to check that it takes only an exact height.
 */
package com.torsazo.appstore.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadButtonTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> calls = new ArrayList<>();
    /**
     * Shared by every button in this class; boolean methods answer false, and any other method's
     * return value is null.
     */
    private final AppListController.ItemActions actions = (AppListController.ItemActions) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{AppListController.ItemActions.class},
            (proxy, method, args) -> {
                calls.add(method.getName());
                return method.getReturnType() == boolean.class ? false : null;
            });

    /**
     * The expected labels show what these fields drive. The icon URL is the price shown after ¥,
     * so "6" gives "¥6". The banner URL is the pay status, and "not_paid" leads to purchase.
     */
    private static WatchApp app(int loadState, String payStatus, DownloadState state) {
        AppInfo info = new AppInfo();
        info.setIconUrl("6");
        info.setBannerUrl(payStatus);
        WatchApp app = new WatchApp(info);
        app.loadState = loadState;
        app.downloadState = state;
        return app;
    }

    /** The label the button shows for the app, and what a click on it calls. */
    private String click(TextView button, WatchApp app) {
        // The array holds both buttons only as TextView, so each is cast to its own class to set
        // its callback and bind the app.
        if (button instanceof DownloadButton) {
            ((DownloadButton) button).setUiCallBack(actions);
            ((DownloadButton) button).setUpAppStatus(app);
        } else {
            ((NetAppButton) button).setUiCallBack(actions);
            ((NetAppButton) button).setUpAppStatus(app);
        }
        calls.clear();
        button.performClick();
        return button.getText() + " -> " + calls;
    }

    @Test
    public void buttonsShowTheStateAndPriceAndActOnThem() {
        for (TextView button : new TextView[]{new DownloadButton(activity), new NetAppButton(activity, null)}) {
            // Not paid shows the price and buys. Paid and idle downloads; loadState 4 offers
            // Update. A running download cancels and a finished one installs. A failed or paused
            // one downloads again. loadState 1 with a finished download shows Installed and calls
            // nothing.
            assertEquals("¥6 -> [purchase]", click(button, app(0, "not_paid", null)));
            assertEquals("Download -> [download]", click(button, app(0, "paid", null)));
            assertEquals("Update -> [download]", click(button, app(4, "paid", null)));
            assertEquals("Cancel -> [cancelDownload]", click(button, app(0, "paid", DownloadState.Downloading)));
            assertEquals("Install -> [installApp]", click(button, app(0, "paid", DownloadState.Finished)));
            assertEquals("Download -> [download]", click(button, app(0, "paid", DownloadState.Failed)));
            assertEquals("Download -> [download]", click(button, app(0, "paid", DownloadState.Paused)));
            assertEquals("Installed -> []", click(button, app(1, "paid", DownloadState.Finished)));
            // The Installed state also leaves the button disabled.
            assertFalse(button.isEnabled());
        }
    }

    /** Right edges of the round rects the home button draws itself (its track, then its fill shape). */
    private static List<Integer> roundRects(NetAppButton button) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888));
        // onDraw is called directly here, so the pre-draw listeners that a real frame would run
        // first are dispatched by hand.
        button.getViewTreeObserver().dispatchOnPreDraw();
        button.onDraw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<Integer> rights = new ArrayList<>();
        for (int i = 0; i < drawn.getRoundRectPaintHistoryCount(); i++) {
            rights.add((int) drawn.getDrawnRoundRect(i).right);
        }
        return rights;
    }

    @Test
    public void homeButtonBoundBeforeLayoutDrawsItsProgressAndNoTrackOnceInstalled() {
        NetAppButton button = new NetAppButton(activity, null);
        button.setLayoutParams(new ViewGroup.LayoutParams(200, 40));
        // The app is bound before measure and layout, so the button must keep its state until it
        // has a size to draw at.
        button.setUpAppStatus(app(0, "paid", DownloadState.Downloading));
        button.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(40, MeasureSpec.EXACTLY));
        button.layout(0, 0, 200, 40);
        button.animProgress(0.5f, 0);
        assertEquals("[200, 200]", roundRects(button).toString());
        // Rebinding to an installed app must draw no round rect at all, so no track or progress
        // stays from the download.
        button.setUpAppStatus(app(1, "paid", null));
        assertEquals("[]", roundRects(button).toString());
    }

    @Test
    public void detailButtonTakesAnExactHeightAndRefusesWrapContent() {
        DownloadButton button = new DownloadButton(activity);
        // An EXACTLY spec of 80 must yield a measured height of exactly 80.
        button.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(80, button.getMeasuredHeight());
        try {
            // AT_MOST is the spec a wrap_content height gets inside a bounded parent; the button
            // must throw IllegalStateException for it.
            button.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(80, MeasureSpec.AT_MOST));
            fail("a wrap_content height must be refused");
        } catch (IllegalStateException expected) {
        }
    }
}
