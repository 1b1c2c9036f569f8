/*
 * Keeps the full list of watch apps plus three delta lists that record what each add, update or
 * remove call changed. PackageChangeTask in AppsDataModel reads these delta lists after applying a
 * broadcast and replaces them with empty ones, while a full load clears everything and then
 * discards addedApps. None of the lists are synchronized; the model calls these methods from tasks
 * posted to its single loader handler. Icon and label data come from the shared AppIconCache,
 * which removals and updates invalidate.
 */
package com.torsazo.appstore.module.applist;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.torsazo.appstore.entity.WatchApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stores the list of all applications for the watch apps list.
 */
public class AppListStore {

  /**
   * Unique by package name whenever it is filled through addApp.
   */
  public ArrayList<WatchApp> allApps;

  public ArrayList<WatchApp> addedApps;

  public ArrayList<WatchApp> removedApps;

  public ArrayList<WatchApp> updatedApps;

  public HashSet<String> packageNames;

  private AppIconCache iconCache;

  public AppListStore(AppIconCache iconCache, AppsDataModel appsDataModel) {
    allApps = new ArrayList<WatchApp>(42);
    addedApps = new ArrayList<WatchApp>(42);
    removedApps = new ArrayList<WatchApp>();
    updatedApps = new ArrayList<WatchApp>();
    packageNames = new HashSet<>();
    this.iconCache = iconCache;
  }

  /**
   * An app whose package name is already listed is ignored, so re-adding it records nothing in
   * addedApps. The check is a linear scan over allApps.
   */
  public void addApp(WatchApp app) {
    if (!containsPackage(allApps, app.packageName)) {
      allApps.add(app);
      addedApps.add(app);
    }
  }

  public void clear() {
    allApps.clear();
    addedApps.clear();
    removedApps.clear();
    updatedApps.clear();
  }

  /**
   * GET_META_DATA asks for the manifest meta-data to be included in the package info; a missing
   * package only logs its stack trace.
   */
  public void addPackage(Context context, String packageName) {
    PackageInfo info = null;
    try {
      info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    if (WatchApp.isWatchApp(context, info)) {
      addApp(new WatchApp(context.getPackageManager(), info, iconCache, null));
    }
  }

  public void removePackage(String packageName) {
    final List<WatchApp> data = allApps;
    final int count = data.size();
    // Walks backwards so that removing index i does not shift entries still to be visited; every
    // match is moved to removedApps.
    for (int i = count - 1; i >= 0; i--) {
      final WatchApp info = data.get(i);
      if (packageName.equals(info.packageName)) {
        removedApps.add(info);
        data.remove(i);
      }
    }
    // Drops every cached entry, not just the removed package's.
    iconCache.clear();
  }

  public void updatePackage(Context context, String packageName) {
    final List<WatchApp> data = allApps;
    final int count = data.size();
    PackageInfo info = null;
    try {
      info = context.getPackageManager().getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    // info is null when the package can no longer be found; the app is then treated as removed.
    if (info != null) {
      WatchApp watchApp = null;
      for (int i = count - 1; i >= 0; i--) {
        if (packageName.equals(data.get(i).packageName)) {
          watchApp = data.get(i);
          break;
        }
      }
      if (watchApp != null) {
        // The old entry is dropped first so that fillAppInfo loads a fresh label and icon instead
        // of returning the cached ones.
        iconCache.removeEntry(watchApp.packageName);
        iconCache.fillAppInfo(watchApp, info, null);
        watchApp.packageName = info.packageName;
        watchApp.versionName = info.versionName;
        watchApp.versionCode = info.versionCode;
        updatedApps.add(watchApp);
      } else {
        // A package not yet in the list is handled as a new install and goes through the watch-app
        // check in addPackage.
        addPackage(context, packageName);
      }

    } else {
      for (int i = count - 1; i >= 0; i--) {
        final WatchApp watchApp = data.get(i);
        if (packageName.equals(watchApp.packageName)) {
          removedApps.add(watchApp);
          iconCache.removeEntry(watchApp.packageName);
          data.remove(i);
        }
      }
    }
  }

  /**
   * Returns whether the list contains the given package name.
   */
  private static boolean containsPackage(List<WatchApp> appInfos, String packageName) {
    // Assumes every listed app has a non-null packageName.
    for (WatchApp appInfo : appInfos) {
      if (appInfo.packageName.equals(packageName)) {
        return true;
      }
    }
    return false;
  }
}
