/*
 * Fetches the hot search words and hands them to every view observing the app-state message. start
 * enters the loader's loading state before sending the request. On success the list is posted to
 * the observers and loading ends; on failure loading ends and the get_fail text is shown.
 */
package com.torsazo.appstore.module.search;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.Option;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.List;

/**
 * Loads the hot words shown on the search page.
 */
public class SearchMainRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.HotQueryCallback {

    public SearchMainRequest(int type, AppListManager listManager) {
        super(type, listManager);
    }

    public void start() {
        // Entered first, so the stopLoading in either callback always pairs with it.
        startLoading();
        AppRequestManager.getInstance().loadHotQueries(this, this);
    }

    @Override
    public void onHotQueriesLoaded(final List<Option> list) {
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                // Runs once for each observer registered under OBSERVER_APP_STATE, with observer
                // set to the one being notified.
                observer.onHotwordsLoaded(list);
            }
        });
        stopLoading();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        stopLoading();
        // The message shown is the get_fail string resource.
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }
}
