/*
 * Sends the package names of the given WatchApps to checkAppsVersion. When the reply arrives, it
 * runs the returned AppInfos through the converter and notifies OBSERVER_APP_STATE observers with
 * onLocalListChanged. Loading is shown in start() and hidden either in the error handler or when
 * the observer message is delivered.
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
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests server data for the given apps by package name and converts the response.
 */
public class LocalAppsRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.AppsCallback {

  /**
   * Grows with each start() call and is never cleared.
   */
  private List<String> packageNames = new ArrayList<>();

  /**
   * Kept as the same list object and read only in start(), so entries added before start() are
   * included.
   */
  private List<WatchApp> entities;

  public LocalAppsRequest(List<WatchApp> entities, int loaderId, AppListManager listManager) {
    super(loaderId, listManager);
    this.entities = entities;
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    hideLoading();
    // hideLoading runs before onError, so the loading state ends whatever onError shows.
    onError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
  }

  public void start() {
    showLoading();
    // Each call appends to packageNames, so a second call sends the earlier names again as well.
    for (WatchApp entity : entities) {
      packageNames.add(entity.getPackageName());
    }
    // The same packageNames object is passed on every call.
    AppRequestManager.getInstance().checkAppsVersion(packageNames, this, this);
  }

  @Override  public void onAppListLoaded(final List<AppInfo> all) {
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        // A null or empty response skips conversion but still notifies the views below.
        if(!CollectionUtil.isNullOrEmpty(all)) {
          getConverter().convertAll(all);
        }
        // Loading is hidden when the OBSERVER_APP_STATE message is delivered.
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE,
            new MessageManager.MessageObserver<AppListView>() {
          @Override public void onMessage() {
            observer.onLocalListChanged();
            hideLoading();
          }
        });
      }
    });
  }
}
