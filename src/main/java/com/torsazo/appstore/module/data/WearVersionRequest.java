/*
 * Builds the ticwear_version page from the apps the user has installed. start scans user packages
 * in a SimpleAsyncTask and keeps those whose meta-data passes the filter. onPostExecute takes each
 * app from the list manager's cache when it has an appInfo and queues the rest in pendingPackages.
 * If nothing is queued, the page is committed at once. Otherwise one checkAppsVersion request
 * fetches the queued packages, and onAppListLoaded adds them to apps before committing. commitApps
 * publishes a copy and may post a notification when the set changed.
 */
package com.torsazo.appstore.module.data;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;
import com.torsazo.appstore.util.ApkUtil;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.NotificationHelper;
import com.torsazo.appstore.util.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Builds the "ticwear_version" page from user-installed apps that pass the meta-data filter, using
 * cached entries where possible and fetching the rest by package name.
 */
public class WearVersionRequest extends BaseLoader
    implements Response.ErrorListener, AppRequestManager.AppsCallback {
  private Context context;
  /**
   * Collects apps from the cache first, then from the request; commitApps copies it into the page.
   */
  private ArrayList<WatchApp> apps = new ArrayList<>();
  /**
   * Packages with no cached appInfo; used as the request's package list.
   */
  private Stack<String> pendingPackages = new Stack<>();
  /**
   * True for a user-started refresh: loading is shown and hidden, and no notification is posted.
   */
  boolean refresh = false;
  private AppSettings appHelper;

  public WearVersionRequest(boolean refresh, int loaderId, Context context,
      AppListManager listManager) {
    super(loaderId, listManager);
    this.context = context;
    this.refresh = refresh;
    appHelper = AppSettings.getInstance(context);
  }

  @Override
  public void onErrorResponse(VolleyError error) {
    // As an empty result: the apps found in the cache are still published.
    onAppListLoaded(null);
  }

  /**
   * Fetched apps are appended to those already resolved from the cache, so the page holds both. If
   * the result is empty and nothing was cached, loading is only hidden and no page is published.
   */
  @Override public void onAppListLoaded(final List<AppInfo> all) {
    MessageManager.getInstance().post(new MessageManager.MessageTask() {
      @Override public void run() {
        if (all != null && all.size() > 0) {
          apps.addAll(getConverter().convertAll(all));
        }
        if (!apps.isEmpty()) {
          commitApps();
        } else {
          // Called whether or not refresh showed loading.
          hideLoading();
        }
      }
    });
  }

  public void start() {
    // Runs only when settings ask for a version check or on an explicit refresh. Otherwise nothing
    // is loaded.
    if (appHelper.isCheckTicwearVersion() || refresh) {
      if (refresh) {
        // Only a refresh shows loading, so a background check shows nothing until it commits.
        showLoading();
      }
      new SimpleAsyncTask<Void, Void, List<PackageInfo>>() {

        @Override
        protected List<PackageInfo> doInBackground(Void... params) {
          PackageManager pm = context.getPackageManager();
          // This local list hides the field apps. The scan fills only the local list; the field is
          // filled later in onPostExecute and onAppListLoaded.
          List<PackageInfo> apps = new ArrayList<>();
          for (String pkg : ApkUtil.getUserAppPackages(context)) {
            PackageInfo pi = null;
            try {
              // GET_META_DATA is needed so that applicationInfo.metaData is filled in.
              pi = pm.getPackageInfo(pkg, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
              // A package that is gone since the listing leaves pi null and is skipped below.
              e.printStackTrace();
            }

            // Skips packages that could not be resolved, the Wear companion app and system apps.
            if (pi == null || "com.google.android.wearable.app".equals(pi.packageName) ||
                (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0) {
              continue;
            }
            // Bundle.getInt returns 0 for a missing key, so apps without this meta-data entry are
            // kept too.
            if (pi.applicationInfo != null && pi.applicationInfo.metaData != null &&
                pi.applicationInfo.metaData.getInt("com.torsazo.ticwear.app") == 0) {
              // Apps whose metaData is null are not added.
              apps.add(pi);
            }
          }
          return apps;
        }

        @Override
        protected void onPostExecute(List<PackageInfo> aps) {
          // Apps with a cached entry that has appInfo are used directly. All others are collected
          // so one request can look them up together.
          for (PackageInfo info : aps) {
            // An entry without appInfo is fetched again, like an unknown one.
            WatchApp entity = listManager.findAppByName(info.packageName);
            if (entity != null && entity.appInfo != null) {
              apps.add(entity);
            } else {
              pendingPackages.push(info.packageName);
            }
          }
          // When every app was found in the cache, the page is published without a network
          // request.
          if (pendingPackages.isEmpty()) {
            commitApps();
          } else {
            //fetch by package and set
            AppRequestManager.getInstance()
                .checkAppsVersion(pendingPackages, WearVersionRequest.this,
                    WearVersionRequest.this);
          }
        }
      }.execute();
    }
  }

  public void commitApps() {
    // The page is rebuilt from everything gathered so far each time this runs.
    AppListManager.AppPage page = new AppListManager.AppPage();
    // Copied so that later additions to apps do not change the published page.
    page.items = new ArrayList<>(apps);
    if (refresh) {
      // Matches showLoading in start, which also runs only on refresh.
      hideLoading();
    }
    // Publishes the page under the ticwear_version key.
    listManager.putPage("ticwear_version", page);
    // Notifies only on a background check, not a user refresh, and only when the set changed.
    // Storing the new hash afterwards stops a repeat notification for the same set.
    if (apps.size() > 0 &&
        appHelper.hasTicwearVersionChanged(apps) &&
        !refresh) {
      NotificationHelper.showVersionNotification(apps, context);
      appHelper.setTicwearVersionNotifyHash(apps);
    }
  }
}
