/*
 * Requests the user's app list through loadUserPaidApps, converts it and stores it with
 * setPaidApps, then notifies OBSERVER_APP_STATE observers with onPaidListLoaded. Loading starts in
 * start() and stops after the stored response or after a failure.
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
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.List;

/**
 * Fetches the apps that have updates and stores them as the list manager's pending apps.
 */
public class PaidAppsRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppListCallback {

    /**
     * blockIndex becomes the loader's type.
     */
    public PaidAppsRequest(int blockIndex, AppListManager listManager) {
        super(blockIndex, listManager);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        stopLoading();
        // A failure only shows the error. The held paid list stays as it was.
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        startLoading();
        AppRequestManager.getInstance().loadUserPaidApps(this, this);
    }

    @Override
    public void onAppsLoaded(final List<AppInfo> apps) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // The whole response replaces the paid list; earlier entries are not merged in.
                listManager.setPaidApps(getConverter().convertAll(apps));
                // The message is posted before stopLoading runs, inside the same posted task.
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        observer.onPaidListLoaded();
                    }
                });
                stopLoading();
            }
        });
    }
}
