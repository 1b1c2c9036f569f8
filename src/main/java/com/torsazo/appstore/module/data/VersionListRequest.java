/*
 * Fetches the version list for one app and stores it on the app's AppInfo. start turns loading on
 * and requests by the app id as a string. On success, a MessageManager task calls setVersions,
 * turns loading off and tells the AppListView observer with the app. A Volley error shows the
 * get_fail string for this loader's id.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.List;

/**
 * Loads the apps related to one app and attaches them to that app's info.
 */
public class VersionListRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppsCallback {

    /**
     * The same WatchApp the caller passed in; the version list is written into its appInfo.
     */
    private WatchApp app;

    public VersionListRequest(int blockIndex, WatchApp app, AppListManager listManager) {
        super(blockIndex, listManager);
        this.app = app;
    }

    @Override
    public void onAppListLoaded(final List<AppInfo> apps) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // app.appInfo must be non-null, both here and in start().
                VersionListRequest.this.app.appInfo.setVersions(apps);
                // Loading stops before the view is told to show the app with its new version list.
                stopLoading();
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        // Qualified with VersionListRequest.this so this loader's app field is
                        // named from inside the nested anonymous classes.
                        observer.onVersionListLoaded(VersionListRequest.this.app);
                    }
                });
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only the message is posted here; the loading flag set in start is not changed.
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        startLoading();
        AppRequestManager.getInstance().loadListVersion(String.valueOf(this.app.appInfo.getAppId()), this, this);
    }

}
