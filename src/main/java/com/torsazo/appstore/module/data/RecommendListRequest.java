/*
 * Fetches one page of 20 recommended apps for a package name and a recommendation type, and keeps
 * a growing AppPage in the list manager keyed by that pair. start() raises either the loading
 * screen (first page) or ActionFlags (later pages), then calls loadRecommendation. The posted
 * response handler resets or extends the cached page, stores it back and ends whichever progress
 * signal start() raised. The flags carry the base loader's id rather than a type field.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase.ActionFlags;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads one page of 20 apps recommended for a package and type, and appends it to the page cached
 * under those keys.
 */
public class RecommendListRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.AppsCallback {
  /**
   * A value of 1 resets the cached page. Higher values append to it.
   */
  protected final int page;
  /**
   * First half of the cache key, and sent as the request's package.
   */
  protected String packageName;
  /**
   * Second half of the cache key, and sent as the recommendation type.
   */
  private String recommendType;

  public RecommendListRequest(String recommendType, int loaderId, String packageName, int page,
      AppListManager listManager) {
    super(loaderId, listManager);
    this.recommendType = recommendType;
    this.packageName = packageName;
    this.page = page;
  }

  @Override public void onAppListLoaded(final List<AppInfo> all) {
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        AppListManager.AppPage targetPage =
            listManager.getPageForKeys(packageName, recommendType);
        // Page 1 always starts from an empty list, so a reload drops cached items instead of
        // appending to them.
        if (targetPage == null || page == 1) {
          targetPage = new AppListManager.AppPage();
          targetPage.items = new ArrayList<>();
        }
        // page holds the number of the last page that returned data, not an item count. For
        // example, after page 3 loads, page is 3. An empty response leaves items and page
        // unchanged.
        if (all != null && all.size() > 0) {
          targetPage.page = page;
          // A new list replaces items rather than growing the old one, so the previously stored
          // list object is left unchanged.
          List<WatchApp> alls = new ArrayList<>();
          alls.addAll(targetPage.items);
          targetPage.items = alls;
          // alls is already assigned to items, so this addAll still lands there. For example, 20
          // held items plus 20 converted ones leave 40.
          alls.addAll(getConverter().convertAll(all));
        }
        listManager.putPageForKeys(packageName, recommendType, targetPage);
        // Later pages report progress through flags rather than the loading screen. This call
        // repeats the flags of start() with the second argument cleared.
        if (page > 1) {
          listManager.postFlags(new ActionFlags(id, false, true));
        } else {
          hideLoading();
        }
      }
    });
  }

  @Override public void onErrorResponse(VolleyError error) {
    // Every page number reports failure through onError with the same string.
    onError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
  }

  public void start() {
    // Only the first page shows the loading screen.
    if (page > 1) {
      listManager.postFlags(new ActionFlags(id, true, true));
    } else {
      showLoading();
    }
    // This loader is passed as both the success callback and the error callback.
    AppRequestManager.getInstance()
        .loadRecommendation(packageName, recommendType, page, 20, this, this);
  }
}
