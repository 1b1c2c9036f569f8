/*
 * Requests the banner list and stores it in the list manager through setBanners. Loading is shown
 * in start() and hidden when the response arrives, while a failure goes to onError with the
 * failure string.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

import java.util.List;

/**
 * Loads the banners and hands them to the list manager as its tag list.
 */
public class HistoryBannerRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.BannerCallback {
  public HistoryBannerRequest(int loaderId, AppListManager listManager) {
    super(loaderId, listManager);
  }

  @Override public void onErrorResponse(VolleyError error) {
    onError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
  }

  /**
   * Nothing stops repeated calls. Each start() shows loading and sends a new request.
   */
  public void start() {
    showLoading();
    // This loader is both the response listener and the error listener.
    AppRequestManager.getInstance().loadBanners(this, this);
  }

  @Override
  public void onBannersLoaded(final List<Badge> banners) {
    // Loading is hidden as soon as the response arrives, before the posted list update runs.
    hideLoading();
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        // The raw List cast passes the Badge list to setBanners as it is.
        listManager.setBanners((List) banners);
      }
    });
  }
}
