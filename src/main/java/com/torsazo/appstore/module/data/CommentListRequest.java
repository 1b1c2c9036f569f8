/*
 * Fetches one page of 20 entries for an app's block through loadCommentSummary and stores it in
 * the list manager's single held comment result. Page 1 replaces that result, and later pages
 * append their slots to it. The held ListRequest is stamped with this app id and page, so it
 * always reflects the last page stored.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of a block, 20 entries per request. Pages after the first are appended to the
 * slots already held by the list manager.
 */
public class CommentListRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.CommentSummaryCallback {
    /**
     * Page 1 replaces the held ListRequest. Any higher page merges into it.
     */
    private final int page;
    /**
     * Sent as the request's app id and copied onto the stored ListRequest.
     */
    int appId;

    /**
     * blockIndex becomes the loader's type, which also tags the ListRequest and the ActionFlags.
     */
    public CommentListRequest(int appId, int blockIndex, int page, AppListManager listManager) {
        super(blockIndex, listManager);
        this.appId = appId;
        this.page = page;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // stopLoading runs on every failure, for later pages too, before their flags are cleared.
        stopLoading();
        if (this.page > 1) {
            listManager.postFlags(new ListManagerBase.ActionFlags(type, false, true));
        }
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        // For later pages, flags are raised before the request and cleared in onCommentSummaryLoaded
        // or onErrorResponse. The first page instead ends with stopLoading.
        if (this.page > 1){
            listManager.postFlags(new ListManagerBase.ActionFlags(type, true, true));
        }
        AppRequestManager.getInstance().loadCommentSummary(appId, this.page, 20, this, this);
    }

    @Override
    public void onCommentSummaryLoaded(final Ranking ranking) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // getComments takes no key, so a later page merges with whatever result is held,
                // whatever its appId.
                AppListManager.ListRequest request = listManager.getComments();
                // A first page, or one with no earlier request, replaces any held result instead
                // of merging.
                if (request == null || page == 1){
                    request = new AppListManager.ListRequest(type, ranking);
                } else {
                    // append the new page to the slots already loaded
                    Ranking oldRanking = request.item;
                    // Old slots come before new ones. For example, 20 held slots plus 20 new ones
                    // gives 40 in page order. A null or empty side adds nothing.
                    List slot = new ArrayList<>();
                    if (oldRanking != null && !CollectionUtil.isNullOrEmpty(oldRanking.getSlots())){
                        slot.addAll(oldRanking.getSlots());
                    }
                    if (!CollectionUtil.isNullOrEmpty(ranking.getSlots())){
                        slot.addAll(ranking.getSlots());
                    }
                    // The fresh ranking carries the merged list, so the held request ends up
                    // pointing at it.
                    ranking.setSlots(slot);
                    request.item = ranking;
                }
                // Set after both branches, so a merged result carries the latest page and app id.
                request.appId = CommentListRequest.this.appId;
                request.page = page;
                listManager.setComments(request);
                if (page > 1){
                    listManager.postFlags(new ListManagerBase.ActionFlags(type, false, true));
                } else {
                    stopLoading();
                }
            }
        });
    }
}
