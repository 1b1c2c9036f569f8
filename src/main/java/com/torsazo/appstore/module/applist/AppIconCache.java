/*
 * Keeps one label and bitmap per package name, built lazily from the PackageManager and copied
 * onto WatchApp objects by fillAppInfo. Every access to the map is synchronized on the map itself,
 * so fillAppInfo, removeEntry and clear may be called from different threads. An entry is built
 * once and reused until removeEntry or clear drops it; the next fillAppInfo then loads both label
 * and icon again. Labels can come from a caller-supplied label map, which is also filled whenever
 * a label has to be loaded.
 */
package com.torsazo.appstore.module.applist;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.wear.util.BitmapUtil;

import java.util.HashMap;

/**
 * Cache of application icons.  Icons can be made from any thread.
 */
public class AppIconCache {

  /**
   * Holds what fillAppInfo copies onto a WatchApp; icon stays null when loading the application
   * icon failed.
   */
  private static class CachedEntry {

    public String label;

    public Bitmap icon;
  }

  private int iconSize;

  private Bitmap defaultIcon;

  private PackageManager packageManager;

  /**
   * Keyed by package name; the capacity of 50 is only an initial sizing hint. Guarded by
   * synchronizing on this map.
   */
  private final HashMap<String, CachedEntry> entries = new HashMap<>(50);

  public AppIconCache(Context context) {
    packageManager = context.getPackageManager();
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    int density  = dm.densityDpi;

    final int screenSize = context.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    boolean isTabletDevice = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE
        || screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE);

    if (isTabletDevice) {
      if (density == DisplayMetrics.DENSITY_LOW) {
        iconSize = 160;
      } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
        iconSize = 240;
      } else if (density == DisplayMetrics.DENSITY_HIGH) {
        iconSize = 320;
      } else if (density == DisplayMetrics.DENSITY_XHIGH) {
        iconSize = 320;
      } else {
        iconSize = (int) (density * 1.5f + 0.5f);
      }
    } else {
      iconSize = context.getResources().getDisplayMetrics().densityDpi;
    }
    iconSize = context.getResources().getDisplayMetrics().densityDpi;
    // Any failure while building the default bitmap is swallowed, leaving defaultIcon null while
    // construction still succeeds.
    try {
      defaultIcon = loadDefaultIcon();
    } catch (Throwable e) {
    }
  }

  private Bitmap loadDefaultIcon() {
    return BitmapUtil.drawableToBitmap(getDefaultIcon());
  }

  /**
   * Returns the system default activity icon.
   */
  public Drawable getDefaultIcon() {
    return packageManager.getDefaultActivityIcon();
  }

  public void removeEntry(String packageName) {
    synchronized (entries) {
      entries.remove(packageName);
    }
  }

  public void clear() {
    synchronized (entries) {
      entries.clear();
    }
  }

  /**
   * The lookup and the copy of label and icon both happen under the map lock, so the two fields
   * always come from the same entry. labelCache may be null.
   */
  public void fillAppInfo(WatchApp info, PackageInfo packages,
      HashMap<Object, CharSequence> labelCache) {
    synchronized (entries) {
      final CachedEntry entry = getOrCreateEntry(info.packageName, packages, labelCache);
      info.label = entry.label;
      info.icon = entry.icon;
    }
  }

  /**
   * Must be called with the entries lock held. The entry is stored in the map before its label and
   * icon are loaded, and it is still returned and reused when the icon load fails.
   */
  private CachedEntry getOrCreateEntry(String packageName, PackageInfo packages,
      HashMap<Object, CharSequence> labelCache) {
    CachedEntry entry = entries.get(packageName);
    if (entry == null) {
      entry = new CachedEntry();
      entries.put(packageName, entry);
      //load app label
      if (labelCache != null && labelCache.containsKey(packageName)) {
        entry.label = labelCache.get(packageName).toString();
      } else {
        entry.label = packages.applicationInfo.loadLabel(packageManager).toString();
        if (labelCache != null) {
          labelCache.put(packageName, entry.label);
        }
      }
      //load app icon
      try {
        Drawable d = packageManager.getApplicationIcon(packageName);
        // Bounds match the drawable's intrinsic size, so a 96x96 icon gets Rect(0, 0, 96, 96)
        // before it is turned into a bitmap.
        d.setBounds(new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()));
        entry.icon = BitmapUtil.drawableToBitmap(d);
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
    return entry;
  }
}
