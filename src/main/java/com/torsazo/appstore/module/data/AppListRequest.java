/*
 * Fetches one page of 20 search results for a keyword and merges it into the AppPage the list
 * manager caches under that keyword. start() uses loadSublist for digits-only keywords and
 * loadAppList otherwise. The posted response handler either starts a fresh page (page 1, or
 * nothing cached) or appends to the cached one, then stores it and ends the progress signal. First
 * pages use startLoading and stopLoading, while later pages raise and clear ActionFlags.
 */
package com.torsazo.appstore.module.data;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results for one keyword, 20 per page, cached in the list manager under the keyword.
 */
public class AppListRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppsCallback {

    /**
     * Used both as the request parameter and as the cache key, so all pages of one keyword share
     * one AppPage.
     */
    protected String keyword;
    /**
     * A value of 1 resets the cached page, and any value above 1 appends to it and reports
     * progress through flags.
     */
    protected final int page;

    public AppListRequest(int type, String search, int page, AppListManager listManager) {
        super(type, listManager);
        keyword = search;
        this.page = page;
    }

    @Override
    public void onAppListLoaded(final List<AppInfo> apps) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // A missing cache entry or a first page starts an empty page. Later pages build on
                // what the keyword already holds.
                AppListManager.AppPage page = listManager.getPage(keyword);
                if (page == null || AppListRequest.this.page == 1) {
                    page = new AppListManager.AppPage();
                    page.items = new ArrayList<>();
                }
                // An empty response leaves items and the page number as they were, but the page is
                // still stored.
                if (apps != null && apps.size() > 0) {
                    // Records the last page that returned results. For example, it is 3 after the
                    // third page loads.
                    page.page = AppListRequest.this.page;
                    // Results go into a new list rather than the cached one. For example, 40 held
                    // items plus 20 new ones gives 60.
                    List<WatchApp> items = new ArrayList<>();
                    items.addAll(page.items);
                    items.addAll(getConverter().convertAll(apps));
                    page.items = items;
                }
                listManager.putPage(keyword, page);
                // This mirrors start(): later pages clear the flags they raised, while the first
                // page ends with stopLoading.
                if (AppListRequest.this.page > 1) {
                    listManager.postFlags(new ListManagerBase.ActionFlags(type, false, true));
                } else {
                    stopLoading();
                }
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Only later pages clear their flags here. A failed first page goes straight to showError.
        if (this.page > 1) {
            listManager.postFlags(new ListManagerBase.ActionFlags(type, false, true));
        }
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        if (this.page > 1) {
            listManager.postFlags(new ListManagerBase.ActionFlags(type, true, true));
        } else {
            startLoading();
        }
        // A digits-only keyword is sent through the id search instead of the text search.
        if (TextUtils.isDigitsOnly(keyword)){
            // Both requests take the keyword, the page number and a page size of 20.
            AppRequestManager.getInstance().loadSublist(keyword, this.page, 20, this, this);
        }else {
            AppRequestManager.getInstance().loadAppList(keyword, this.page, 20, this, this);
        }
    }
}
