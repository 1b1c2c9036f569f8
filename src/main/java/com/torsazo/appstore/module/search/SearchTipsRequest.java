/*
 * Sends the typed text to the suggestion service and hands the answer to every view observing the
 * app-state message. Unlike the other search loaders, it never enters or leaves a loading state.
 * Both callbacks end in the same post, so observers are reached on success and on failure alike.
 */
package com.torsazo.appstore.module.search;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the suggestions for the text typed so far; with none, or on an error, the tips are
 * cleared.
 */
public class SearchTipsRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.SuggestionCallback {

    /**
     * The text typed so far, sent unchanged.
     */
    private final String query;

    public SearchTipsRequest(int type, String query, AppListManager listManager) {
        super(type, listManager);
        this.query = query;
    }

    public void start() {
        AppRequestManager.getInstance().loadSuggestions(query, this, this);
    }

    @Override
    public void onSuggestionsLoaded(final List<String> list) {
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                // The list the request callback received, passed on as it is.
                observer.onSearchTipsLoaded(list);
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The error becomes an empty list, which reuses the success path.
        onSuggestionsLoaded(new ArrayList<String>());
    }
}
