/*
 * Runs one page of an app search and stores the outcome in the list manager as its current
 * SearchQuery. Page 0 uses the loader's loading state, while later pages are bracketed by flags
 * posted to the list manager. Each answer builds a fresh AppPage, putting the held items first
 * when the answer continues the same query.
 */
package com.torsazo.appstore.module.search;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches apps by a query, 20 per page from page 0; later pages of the same query are appended to
 * the held result.
 */
public class SearchRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppsCallback {

    /**
     * Number of apps requested per page.
     */
    private static final int PAGE_SIZE = 20;

    private final String query;
    private final int page;

    public SearchRequest(int type, String query, int page, AppListManager listManager) {
        super(type, listManager);
        this.query = query;
        this.page = page;
    }

    public void start() {
        // Later pages report through flags posted to the list manager instead of the full loading
        // state.
        if (page > 0) {
            listManager.postFlags(new ListManagerBase.ActionFlags(type, true, true));
        } else {
            startLoading();
        }
        AppRequestManager.getInstance().searchApps(query, page, PAGE_SIZE, this, this);
    }

    @Override
    public void onAppListLoaded(List<AppInfo> apps) {
        List<WatchApp> items = new ArrayList<>();
        AppListManager.SearchQuery held = listManager.getQuery();
        // Earlier items are kept only for a later page of the same query that still has results
        // held; page 0 or a new query starts empty. Example: page 0 of "chat" holds 20 apps, and
        // page 1 adds 20 more, giving 40 with page set to 1.
        if (page > 0 && held != null && query.equals(held.query) && held.results != null) {
            items.addAll(held.results.items);
        }
        // A null app list adds nothing, so the held items are still saved under the new page
        // number.
        if (apps != null) {
            items.addAll(getConverter().convertAll(apps));
        }
        AppListManager.AppPage results = new AppListManager.AppPage();
        results.items = items;
        results.page = page;
        // The held query is replaced with a new object, not updated in place.
        AppListManager.SearchQuery result = new AppListManager.SearchQuery(query, type);
        result.results = results;
        listManager.setQuery(result);
        // Mirrors start: later pages post the closing flags, and page 0 calls stopLoading.
        if (page > 0) {
            listManager.postFlags(new ListManagerBase.ActionFlags(type, false, true));
        } else {
            stopLoading();
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // On an error, loading ends and get_fail is shown, whatever the page number.
        stopLoading();
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }
}
