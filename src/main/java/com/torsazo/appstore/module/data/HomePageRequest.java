/*
 * Requests the homepage groups, stores them in the list manager and tells OBSERVER_APP_STATE
 * observers through onHomePageLoaded. It never fetches categories and never touches a banner
 * entry. Loading starts in start() and stops both after a stored response and after a failure.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.List;

/**
 * Reloads the homepage groups into the list manager for the recommendation view.
 */
public class HomePageRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.HomepageCallback {

    /**
     * blockIndex becomes the loader's type.
     */
    public HomePageRequest(int blockIndex, AppListManager listManager) {
        super(blockIndex, listManager);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On failure, stopLoading comes before showError.
        stopLoading();
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        startLoading();
        AppRequestManager.getInstance().loadHomepage(this, this);
    }

    @Override
    public void onHomepageLoaded(final List<AppGroup> groups) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // The groups and the converter go to setGroups together. This class does no
                // conversion of its own.
                listManager.setGroups(groups, getConverter());
                // The view is notified before stopLoading is called, both inside the same posted
                // task.
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        observer.onHomePageLoaded();
                    }
                });
                stopLoading();
            }
        });
    }
}
