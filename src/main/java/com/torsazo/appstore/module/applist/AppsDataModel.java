/*
 * Receives package and configuration broadcasts and keeps an AppListStore of watch apps in step
 * with them, reporting results to a weakly held Callbacks object. List work runs on one shared
 * background HandlerThread: a LoaderTask does a full load (query, sort by label, fill the store)
 * and then binds the whole list, while each broadcast about specific packages becomes a
 * PackageChangeTask that applies adds, updates or removals. Results reach the callbacks only
 * through uiQueue, and each queued runnable checks that the callbacks it captured are still the
 * bound ones. A lock object guards the current loader task, the callbacks reference and priority
 * changes; startLoader does nothing until bindCallbacks has been called.
 */
package com.torsazo.appstore.module.applist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.util.ApkUtil;
import com.torsazo.appstore.util.TaskQueue;

import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppsDataModel extends BroadcastReceiver {

  /**
   * Weak so the model does not keep the bound callbacks alive; every use has to handle get()
   * returning null.
   */
  private WeakReference<Callbacks> callbacks;
  /**
   * Guards loaderTask, replacement of callbacks and the thread priority changes made in
   * LoaderTask.
   */
  private final Object lock = new Object();
  private Context context;
  private AppListStore appListStore;
  private AppIconCache iconCache = null;
  private LoaderTask loaderTask;
  /**
   * Every callback invocation goes through this queue, in the order it was enqueued.
   */
  private TaskQueue uiQueue = new TaskQueue();
  /**
   * Set once a full load finishes without being cancelled; a reset clears it so the next
   * LoaderTask queries the packages again.
   */
  private boolean allAppsLoaded;
  private boolean pendingLabelReset = false;
  /**
   * Zero means no pause between batches and, for batchSize, one batch that holds all apps; see
   * loadAppsInBatches.
   */
  private int batchDelay;
  private int batchSize;

  /**
   * Not set in the constructor, so it starts at 0 and the first configuration broadcast sees a
   * font-scale change and reloads.
   */
  protected float fontScale;
  protected int lastMcc;

  /**
   * Shared by all instances and started once when the class loads. Loader and package change tasks
   * are all posted to its handler, so they run one at a time in the order they were posted.
   */
  private final static HandlerThread loaderThread;
  private final static Handler loaderHandler;
  static {
    loaderThread = new HandlerThread("launcher-loader");
    loaderThread.start();

    loaderHandler = new Handler(loaderThread.getLooper());
  }

  public AppsDataModel(Context context, AppIconCache iconCache) {
    this.context = context;
    this.iconCache = iconCache;
    appListStore = new AppListStore(iconCache, this);
    this.iconCache = iconCache;
    Resources res = context.getResources();
    this.batchDelay = 0;
    this.batchSize = 0;
    // Baseline used by onReceive to detect a change of mobile country code.
    this.lastMcc = res.getConfiguration().mcc;
  }

  /**
   * Replaces the previous callbacks; runnables already queued for the old ones then skip their
   * calls.
   */
  public void bindCallbacks(Callbacks c) {
    synchronized (this.lock) {
      this.callbacks = new WeakReference<Callbacks>(c);
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    int change;
    final String action = intent.getAction();
    if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
        || Intent.ACTION_PACKAGE_ADDED.equals(action)) {
      // The package name is the scheme-specific part of the data URI, so package:com.example.app
      // gives com.example.app.
      final String packageName = intent.getData().getSchemeSpecificPart();
      final boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
      // Change codes used here and in PackageChangeTask: 1 add, 2 update, 3 remove, 4 unavailable;
      // 0 means the broadcast is ignored.
      change = 0;

      // Added or changed packages are dropped early unless the package is found, is not a system
      // app and has manifest meta-data; one fixed package name is always ignored.
      if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_ADDED.equals(
          action)) {
        if (packageName == null || packageName.length() == 0) {
          return;
        }
        boolean isPreInstallApk = false;
        PackageInfo info = null;
        try {
          info = context.getPackageManager().getPackageInfo(packageName,
              PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

        if (info != null && ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0)) {
          isPreInstallApk = true;
        }

        if (info == null || isPreInstallApk || info.applicationInfo == null
            || info.applicationInfo.metaData == null) {
          return;
        }
        if ("com.google.android.wearable.app".equals(packageName)) {
          return;
        }
      }

      if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
        change = 2;
      } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
        // A removal that is part of a replace is ignored; the ADDED broadcast that follows it is
        // mapped to an update instead.
        if (!replacing) {
          change = 3;
        }
      } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
        if (!replacing) {
          change = 1;
        } else {
          change = 2;
        }
      }

      if (change != 0) {
        enqueueChange(new PackageChangeTask(change, new String[] { packageName }));
      }
    } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE.equals(action)) {
      // EXTRA_CHANGED_PACKAGE_LIST names the packages that just became available; they are queued
      // as adds and a full load is also requested if the callbacks have no data yet.
      final String[] packages = intent
          .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
      enqueueChange(new PackageChangeTask(1, packages));
      reloadIfNeeded();
    } else if (Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE.equals(action)) {
      final String[] packages = intent
          .getStringArrayExtra(Intent.EXTRA_CHANGED_PACKAGE_LIST);
      // Packages on storage that went away are queued as type 4, which removes them but reports
      // the removal as not permanent.
      enqueueChange(new PackageChangeTask(4, packages));
    } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
      // Labels depend on the locale, so cached entries are dropped before a full reload is
      // requested.
      iconCache.clear();
      resetAndReload();
    } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
      Configuration config = context.getResources().getConfiguration();
      // Only a change of mobile country code or font scale triggers a reload; any other
      // configuration change just updates the two baselines below.
      boolean mccChanged = lastMcc != config.mcc;
      boolean fontscaleChanged = fontScale != config.fontScale;
      if (mccChanged || fontscaleChanged) {
        Log.d("AppsDataModel", "Reload apps on config change. curr_mcc:" + config.mcc
            + " prevmcc:" + lastMcc + " curr_fontscale:" + config.fontScale + " prevfont:"
            + fontScale);
        resetAndReload();
      }
      lastMcc = config.mcc;
      fontScale = config.fontScale;
    }
  }

  public interface Callbacks {
    public boolean isDataLoaded();
    public void startBinding();
    public void bindAllApps(ArrayList<WatchApp> apps);
    public void bindAppsRemoved(ArrayList<WatchApp> apps, boolean permanent);
    public void bindAppsUpdated(ArrayList<WatchApp> apps);
    public void bindAppsAdded(ArrayList<WatchApp> apps);
    public void finishBinding();
  }

  /**
   * Starts a load only while callbacks are bound and report that their data is not yet loaded.
   */
  public void reloadIfNeeded() {
    Callbacks oldCallbacks = null;
    boolean loadApps = false;
    if (callbacks != null) {
      oldCallbacks = callbacks.get();
      if (oldCallbacks != null && !oldCallbacks.isDataLoaded()) {
        loadApps = true;
      }
    }
    if (loadApps) {
      startLoader(context, false);
    }
  }

  /**
   * Cancels any running loader and forces the next load to query packages again, but starts one
   * only when the callbacks ask for it.
   */
  private void resetAndReload() {
    synchronized (lock) {
      cancelLoader();
      allAppsLoaded = false;
    }
    reloadIfNeeded();
  }

  /**
   * Unlike resetAndReload, starts a loader whenever callbacks are bound, whatever they report.
   */
  public void forceReload() {
    synchronized (lock) {
      cancelLoader();
      allAppsLoaded = false;
    }
    startLoader(context, false);
  }

  public void startLoader(Context context, boolean isLaunching) {
    synchronized (lock) {
      if (callbacks != null && callbacks.get() != null) {
        // The new task is high priority when the caller is launching or when the task it replaces
        // was high priority.
        boolean highPriority = isLaunching || cancelLoader();
        loaderTask = new LoaderTask(context, highPriority);
        loaderThread.setPriority(Thread.NORM_PRIORITY);
        loaderHandler.post(loaderTask);
      }
    }
  }

  /**
   * Call with lock held. Only marks the current task cancelled and returns whether it was high
   * priority; the task clears loaderTask itself at the end of run.
   */
  private boolean cancelLoader() {
    if(loaderTask != null) {
      boolean wasHighPriority = loaderTask.isHighPriority();
      loaderTask.cancel();
      return wasHighPriority;
    }
    return false;
  }

  void enqueueChange(PackageChangeTask packageChangeTask) {
    // Runs after every task already posted to the loader thread, including a full load in
    // progress.
    loaderHandler.post(packageChangeTask);
  }

  public AppListStore getAppListStore() {
    return appListStore;
  }

  /**
   * Clears both the loader's label map and the icon cache only when a reset is pending, and then
   * clears the flag.
   */
  synchronized void resetLabelCache(HashMap<Object, CharSequence> labelsCache) {
    if (pendingLabelReset) {
      labelsCache.clear();
      iconCache.clear();
      pendingLabelReset = false;
    }
  }

  /**
   * One full load: fills the store if needed, waits for uiQueue to go idle, then queues
   * startBinding, bindAllApps and finishBinding. A cancelled task stops between batches and its
   * queued runnables make no calls.
   */
  private class LoaderTask implements Runnable {

    private Context context;
    private boolean cancelled;
    private boolean ready;
    private HashMap<Object, CharSequence> labelCache;
    private boolean highPriority;

    /**
     * Each task gets its own label map, so labels gathered by the label map during one load are
     * not carried into the next.
     */
    LoaderTask(Context context, boolean highPriority) {
      this.context = context;
      this.highPriority = highPriority;
      labelCache = new HashMap<Object, CharSequence>();
    }

    boolean isHighPriority() {
      return highPriority;
    }

    /**
     * Returns the callbacks only while this task is not cancelled and they are still the bound
     * ones, so a stale task or replaced callbacks get no calls.
     */
    private Callbacks getCallbacksIfCurrent(Callbacks callbacks) {
      synchronized (lock) {
        if (cancelled) {
          return null;
        }
        if (AppsDataModel.this.callbacks == null) {
          return null;
        }

        final Callbacks oldCallbacks = AppsDataModel.this.callbacks.get();
        if (oldCallbacks != callbacks) {
          return null;
        }
        if (oldCallbacks == null) {
          Log.w("AppsDataModel", "no mCallbacks");
          return null;
        }

        return oldCallbacks;
      }
    }

    @Override
    public void run() {
      // Sets the shared loader thread to default priority for high-priority tasks and background
      // otherwise; the setting stays on the thread until changed again.
      synchronized (lock) {
        android.os.Process.setThreadPriority(highPriority ? Process.THREAD_PRIORITY_DEFAULT :
            Process.THREAD_PRIORITY_BACKGROUND);
      }

      loadOnFirstRun();
      loadBatchesIfNeeded();

      if (!cancelled) {
        synchronized (lock) {
          if (highPriority) {
            android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
          }
        }

        // Wait until the UI queue is idle, then bind all apps.
        waitForUi();
        bindAllApps();


        synchronized (lock) {
          android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        }
      }
      // Drops the context so that the finished task, still reachable from its queued runnables,
      // does not hold on to it.
      context = null;
      synchronized (lock) {
        // Only clears the field if no newer task has already replaced this one.
        if (loaderTask == this) {
          loaderTask = null;
        }
      }
    }

    /**
     * Wakes a task blocked in waitForUi; its queued binding runnables then make no calls because
     * getCallbacksIfCurrent sees the flag.
     */
    public void cancel() {
      synchronized (this) {
        cancelled = true;
        notify();
      }
    }

    private void waitForUi() {
      synchronized (this) {
        // The idle runnable sets ready and notifies; the loop rechecks both flags because wait can
        // return early, and interrupts are swallowed.
        uiQueue.enqueueIdle(new Runnable() {

          @Override
          public void run() {
            synchronized (LoaderTask.this) {
              ready = true;
              LoaderTask.this.notify();
            }
          }
        });
        while (!cancelled && !ready) {
          try {
            this.wait();
          } catch (InterruptedException e) {
          }
        }
      }
    }

    /**
     * If the load is cancelled midway, allAppsLoaded stays false so the next task loads again.
     */
    private void loadOnFirstRun() {
      if (!allAppsLoaded) {
        loadAppsInBatches();
        synchronized (LoaderTask.this) {
          if (cancelled) {
            return;
          }
          allAppsLoaded = true;
        }
      } else {
        bindAllApps();
      }
    }

    private void loadBatchesIfNeeded() {
      if (!allAppsLoaded) {
        loadAppsInBatches();
        synchronized (LoaderTask.this) {
          if (cancelled) {
            return;
          }
          allAppsLoaded = true;
        }
      }
    }

    /**
     * Posts the loaded apps to the callbacks through the UI queue.
     */
    private void bindAllApps() {

      final Callbacks callbacks = AppsDataModel.this.callbacks.get();
      if (callbacks == null) {
        Log.w("AppsDataModel", "LoaderTask running with no launcher (onlyBindAllApps)");
        return;
      }

      // Three separate runnables keep startBinding, bindAllApps and finishBinding in order on
      // uiQueue, and each one rechecks the callbacks when it runs.
      AppsDataModel.this.uiQueue.enqueue(new Runnable() {

        @Override
        public void run() {
          final Callbacks currCallbacks = getCallbacksIfCurrent(callbacks);
          if (currCallbacks != null) {
            currCallbacks.startBinding();
          }
        }
      });

      // A shallow copy is handed over, so later changes to allApps on the loader thread do not
      // alter the list the callbacks receive, though the WatchApp objects are shared.
      final ArrayList<WatchApp> firstList = (ArrayList<WatchApp>) appListStore.allApps.clone();
      AppsDataModel.this.uiQueue.enqueue(new Runnable() {
        @Override
        public void run() {
          final long t = SystemClock.uptimeMillis();
          final Callbacks currCallbacks = getCallbacksIfCurrent(callbacks);
          if (currCallbacks != null) {
            currCallbacks.bindAllApps(firstList);
          }
        }
      });

      AppsDataModel.this.uiQueue.enqueue(new Runnable() {
        @Override
        public void run() {
          final Callbacks currCallbacks = getCallbacksIfCurrent(callbacks);
          if (currCallbacks != null) {
            currCallbacks.finishBinding();
          }
        }
      });
    }

    /**
     * Starts from the package list ApkUtil returns and keeps packages that are found, are not
     * system apps, are not the one excluded package and pass WatchApp.isWatchApp; lookup failures
     * only log.
     */
    private List<PackageInfo> queryInstalledApps() {
      final PackageManager packageManager = context.getPackageManager();
      List<PackageInfo> apps = new ArrayList<>();
      Collection<String> pkgs = ApkUtil.getUserAppPackages(context);
      for (String p : pkgs) {
        PackageInfo info = null;
        try {
          info = packageManager.getPackageInfo(p, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }

        boolean isPreInstallApk = false;

        if ((info != null) && ("com.google.android.wearable.app".equals(info.packageName)
            || ((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) > 0))) {
          isPreInstallApk = true;
        }

        if (info != null && !isPreInstallApk && WatchApp.isWatchApp(context, info)) {
          apps.add(info);
        }
      }
      return apps;
    }

    /**
     * Each pass wraps the next batch of sorted PackageInfos in WatchApps and adds them to the
     * store; cancellation is checked only between batches. Example: 10 apps with batchSize 4 give
     * passes of 4, 4 and 2, while batchSize 0 puts all 10 in one pass.
     */
    private void loadAppsInBatches() {
      final Callbacks callbacks = AppsDataModel.this.callbacks.get();
      if (callbacks == null) {
        Log.w("AppsDataModel", "LoaderTask running with no launcher (loadAllAppsByBatch)");
        return;
      }
      final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

      final PackageManager packageManager = context.getPackageManager();
      List<PackageInfo> apps = null;

      // N starts at MAX_VALUE so the loop is entered once; the first pass replaces it with the
      // real count.
      int N = Integer.MAX_VALUE;

      int i = 0;
      int batchSize = -1;
      while (i < N && !cancelled) {
        if (i == 0) {
          // The store is cleared before querying, so a query that finds no apps leaves it empty,
          // and loadOnFirstRun still marks the load done.
          appListStore.clear();
          apps = queryInstalledApps();
          if (apps == null) {
            return;
          }

          N = apps.size();
          if (N == 0) {
            return;
          }
          batchSize = AppsDataModel.this.batchSize == 0 ? N : AppsDataModel.this.batchSize;
          resetLabelCache(labelCache);
          // Sorting loads every label into labelCache, so the map handed to each WatchApp below
          // already holds it.
          Collections.sort(apps, new LabelComparator(packageManager, labelCache));
        }

        for (int j = 0; i < N && (j < batchSize); j++) {
          WatchApp infos = new
              WatchApp(packageManager,apps.get(i),
              AppsDataModel.this.iconCache, labelCache);
          appListStore.addApp(infos);

          i++;
        }
        // A full load binds allApps; only a package change's own adds go to bindAppsAdded.
        appListStore.addedApps.clear();

        // Pauses only between batches, never after the last one.
        if (AppsDataModel.this.batchDelay > 0 && i < N) {
          try {
            Thread.sleep(AppsDataModel.this.batchDelay);
          } catch (InterruptedException e) {
          }
        }
      }
    }
  }

/**
 * Applies one broadcast's change to the store on the loader thread, then takes each non-empty
 * delta list, replacing it with a fresh empty one so the next task starts clean, and queues one
 * callback per taken list.
 */
private class PackageChangeTask implements Runnable {

  int changeType;
  String[] packageNames;

  public PackageChangeTask(int changeType, String[] packageNames) {
    this.changeType = changeType;
    this.packageNames = packageNames;
  }

  @Override
  public void run() {
    final Context context = AppsDataModel.this.context;

    ArrayList<WatchApp> added = null;
    ArrayList<WatchApp> modified = null;
    ArrayList<WatchApp> removedApps = null;

    final int N = packageNames.length;
    switch (changeType) {
      case 1:
        for (int i = 0; i < N; i++) {
          appListStore.addPackage(context, packageNames[i]);
        }
        break;
      case 2:
        for (int i = 0; i < N; i++) {
          appListStore.updatePackage(context, packageNames[i]);
        }
        break;
      case 3:
      // Unavailable packages are removed like uninstalled ones; only the permanent flag passed to
      // bindAppsRemoved differs.
      case 4:
        for (int i = 0; i < N; i++) {
          appListStore.removePackage(packageNames[i]);
        }
        break;
    }

    if (appListStore.addedApps.size() > 0) {
      added = appListStore.addedApps;
      // Swapped rather than cleared, because the queued runnable keeps the old list.
      appListStore.addedApps = new ArrayList<WatchApp>();
    }
    if (appListStore.removedApps.size() > 0) {
      removedApps = appListStore.removedApps;
      appListStore.removedApps = new ArrayList<WatchApp>();
      for (WatchApp info : removedApps) {
        iconCache.removeEntry(info.packageName);
      }
    }
    if (appListStore.updatedApps.size() > 0) {
      modified = appListStore.updatedApps;
      appListStore.updatedApps = new ArrayList<WatchApp>();
    }

    Callbacks cb = AppsDataModel.this.callbacks != null ?
        AppsDataModel.this.callbacks.get() : null;
    // The store has already changed at this point; when nothing is bound, the deltas are dropped
    // without any callback.
    if (cb == null) {
      Log.w("AppsDataModel", "Nobody to tell about the new app.  Launcher is probably loading.");
      return;
    }

    if (added != null) {
      final ArrayList<WatchApp> addedFinal = added;
      final Callbacks callbacksCopy = cb;
      AppsDataModel.this.uiQueue.enqueue(new Runnable() {
        public void run() {
          Callbacks cb = AppsDataModel.this.callbacks != null ?
              AppsDataModel.this.callbacks.get() : null;
          // Calls only the callbacks captured when the change was applied, and only if they are
          // still bound when the runnable runs.
          if (callbacksCopy == cb && cb != null) {
            callbacksCopy.bindAppsAdded(addedFinal);
          }
        }
      });
    }

    if (modified != null) {
      final ArrayList<WatchApp> modifiedFinal = modified;
      final Callbacks callbacksCopy = cb;
      AppsDataModel.this.uiQueue.enqueue(new Runnable() {
        public void run() {
          Callbacks cb = AppsDataModel.this.callbacks != null
              ? AppsDataModel.this.callbacks.get()
              : null;
          if (callbacksCopy == cb && cb != null) {
            callbacksCopy.bindAppsUpdated(modifiedFinal);
          }
        }
      });
    }

    if (removedApps != null) {
      // Only type 4 removals are reported as not permanent; removals found during an update (type
      // 2) count as permanent.
      final boolean permanent = changeType != 4;
      final ArrayList<WatchApp> removedFinal = removedApps;
      final Callbacks callbacksCopy = cb;
      final boolean permanentCopy = permanent;
      AppsDataModel.this.uiQueue.enqueue(new Runnable() {
        public void run() {
          Callbacks cb = AppsDataModel.this.callbacks != null
              ? AppsDataModel.this.callbacks.get()
              : null;
          if (callbacksCopy == cb && cb != null) {
            callbacksCopy.bindAppsRemoved(removedFinal, permanentCopy);
          }
        }
      });
    }
  }
}

  /**
   * Orders PackageInfos by application label with the shared collator, loading each label once and
   * storing it in the label map keyed by package name.
   */
  public static class LabelComparator implements Comparator<PackageInfo> {

    private HashMap<Object, CharSequence> labelCache;
    private PackageManager packageManager;

    LabelComparator(PackageManager pm, HashMap<Object, CharSequence> labelCache) {
      packageManager = pm;
      this.labelCache = labelCache;
    }

    @Override public int compare(PackageInfo a, PackageInfo b) {
      return compareLabels(a, b);
    }

    public final int compareLabels(PackageInfo a, PackageInfo b) {
      // Sort by app label
      CharSequence sa = null;
      if (labelCache.containsKey(a.packageName)) {
        sa = labelCache.get(a.packageName);
      } else {
        sa = a.applicationInfo.loadLabel(packageManager).toString();
        labelCache.put(a.packageName, sa);
      }
      CharSequence sb = null;
      if (labelCache.containsKey(b.packageName)) {
        sb = labelCache.get(b.packageName);
      } else {
        sb = b.applicationInfo.loadLabel(packageManager).toString();
        labelCache.put(b.packageName, sb);
      }
      return collator.compare(sa, sb);
    }
  }

  /**
   * Collator.getInstance() uses the default locale, so comparisons follow the locale set when the
   * class was loaded.
   */
  private static Collator collator = Collator.getInstance();
}
