/*
 * Inflates the app_list_item layout and checks what AppListItemVIew shows and which listener
 * methods it calls. Both listeners the row needs are dynamic proxies that append each called
 * method's name to calls, so a click is checked by the names it produced. The item listener also
 * answers getAppQueryType with the list type under test, which selects how the row behaves.
 */
package com.torsazo.appstore.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppListItemVIewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> calls = new ArrayList<>();

    /**
     * getAppQueryType answers the given type and is not recorded. Every other call is recorded and
     * answers false for boolean methods and null otherwise. A method returning any other primitive
     * would throw on that null.
     */
    private <T> T record(Class<T> type, Object queryType) {
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("getAppQueryType")) {
                        return queryType;
                    }
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    private AppListItemVIew row(AppQueryType type) {
        AppListItemVIew row = (AppListItemVIew) LayoutInflater.from(activity).inflate(R.layout.app_list_item, null);
        // Only the item listener carries a query type; the actions proxy gets null and reports
        // only what it is asked.
        row.init(record(AppListController.AppItemListener.class, type), record(AppListController.ItemActions.class, null), "new", null);
        return row;
    }

    /** Whether the row shows its button instead of cancel in this state, its label, and what a tap calls. */
    private String tap(AppListItemVIew row, WatchApp app, DownloadState state) {
        app.downloadState = state;
        row.refreshAppStatus(app);
        // This is true only when the option button is visible and cancel is gone; the label
        // follows after a space, as in "true Download".
        String shown = (row.appOpt2.getVisibility() == View.VISIBLE && row.cancelBtn.getVisibility() == View.GONE)
                + " " + row.appOpt2.getText();
        // Cleared here so the result holds only the calls made by this one click, not those made
        // while building or refreshing the row.
        calls.clear();
        row.appOpt2.performClick();
        return shown + " -> " + calls;
    }

    @Test
    public void rowOfAnAppWithoutDetailsShowsItsLabel() {
        // This WatchApp is built without an AppInfo, yet its label alone must still reach
        // appDesc1.
        WatchApp app = new WatchApp();
        app.label = "Compass";
        AppListItemVIew row = row(AppQueryType.APP_LIST);
        row.buildView(app);
        assertEquals("Compass", row.appDesc1.getText().toString());
    }

    @Test
    public void pausedOrFailedDownloadInRecommendAndPaidListsRestartsFromTheShownButton() {
        for (AppQueryType type : new AppQueryType[]{AppQueryType.RECOMMEND_LIST, AppQueryType.APP_PAID}) {
            // Each row is first built with a running download, so every tap checks that a later
            // pause or failure brings the option button back in place of cancel.
            WatchApp app = new WatchApp(new AppInfo());
            app.downloadState = DownloadState.Downloading;
            AppListItemVIew row = row(type);
            row.buildView(app);
            assertEquals("true Download -> [download]", tap(row, app, DownloadState.Paused));
            assertEquals("true Download -> [download]", tap(row, app, DownloadState.Failed));
        }
    }
}
