/*
 * Checks AppLocalListItemVIew, the local_app_list_item row, when it is rebuilt for another app. A
 * row first built for a waiting download and then for an app with no download state must hide its
 * cancel button. A paused download must restart through appOpt1. The row's ItemActions callback is
 * a proxy that appends each called method's name to calls.
 */
package com.torsazo.appstore.ui.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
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
public class AppLocalListItemVIewTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    private final List<String> calls = new ArrayList<>();

    /**
     * loadState is set as a raw int; this test uses 4 together with a download state, and 1 with
     * none.
     */
    private static WatchApp app(int loadState, DownloadState state) {
        WatchApp app = new WatchApp(new AppInfo());
        app.loadState = loadState;
        app.downloadState = state;
        return app;
    }

    @Test
    public void reboundRowHidesCancelAndAPausedDownloadResumesFromItsButton() {
        AppLocalListItemVIew row = (AppLocalListItemVIew) LayoutInflater.from(activity).inflate(R.layout.local_app_list_item, null);
        row.setUiCallback((AppListController.ItemActions) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{AppListController.ItemActions.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        // The same row is built twice, so the check below proves that the rebuild itself hides
        // cancel.
        row.buildView(app(4, DownloadState.Waiting));
        row.buildView(app(1, null));
        assertEquals(View.GONE, row.cancelBtn.getVisibility());

        row.buildView(app(4, DownloadState.Paused));
        // calls is never cleared, so the expected "[download]" also requires that none of the
        // earlier buildView calls recorded anything.
        row.appOpt1.performClick();
        assertEquals("[download]", calls.toString());
    }
}
