/*
 * Checks a set of packages against the server and acts on those that have updates. The constructor
 * keeps only package names, and start sends them in one request. Each returned AppInfo is
 * converted. Apps whose loadState is 4 are reported to the list manager and collected in
 * pendingApps, and syncDownloads then notifies and may start downloads according to AppSettings.
 * Request errors are ignored.
 */
package com.torsazo.appstore.module.data;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.download.AppDownloadManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the given installed apps for updates, then notifies the user and may start auto
 * downloads.
 */
public class UpdateCheckRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppsCallback {

    /**
     * Filled only from onAppListLoaded; the notification hash and the auto downloads are based on
     * it.
     */
    private ArrayList<WatchApp> pendingApps = new ArrayList<>();

    private AppSettings settings;

    private Context context;

    private AppDownloadManager downloadManager;
    /**
     * Filled once in the constructor and sent in start.
     */
    private List<String> packageNames = new ArrayList<>();

    public UpdateCheckRequest(Context context, AppDownloadManager downloadManager, int blockIndex, List<WatchApp> apps, AppListManager listManager) {
        // blockIndex becomes the loader id; nothing in this class posts loading flags with it.
        super(blockIndex, listManager);
        // Only package names are kept, so apps must be non-null but can change afterwards without
        // affecting the request.
        for (WatchApp item : apps) {
            packageNames.add(item.packageName);
        }
        this.context = context;
        this.settings = AppSettings.getInstance(context);
        this.downloadManager = downloadManager;
    }

    @Override
    public void onAppListLoaded(final List<AppInfo> apps) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // A null or empty result does nothing, not even syncDownloads.
                if (apps != null && apps.size() > 0) {
                    List<WatchApp> items = getConverter().convertAll(apps);
                    for (WatchApp item : items) {
                        // state 4: an update is available for this app
                        if (4 == item.loadState) {
                            // Apps with updates are moved out of the main list into pendingApps.
                            listManager.notifyAppChanged(item);
                            pendingApps.add(item);
                        }
                    }
                    // Runs after the whole result is scanned, so one notification covers every app
                    // found.
                    syncDownloads();
                }
            }
        });

    }

    /**
     * Errors are ignored: no loading flag or message is posted.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
    }

    public void start() {
        // With no packages, no request is made and no callback follows.
        if (!packageNames.isEmpty()) {
            AppRequestManager.getInstance().checkAppsVersion(packageNames, this, this);
        }
    }

    public void syncDownloads() {
        // Nothing happens when update notifications are turned off, even if auto update is on, or
        // when no app is pending.
        if (settings.isEnableUpdateNotify() && pendingApps.size() > 0) {
            // The notification shows only when the pending set differs from the one last notified.
            // Its hash is saved right after, so the same set never notifies twice.
            if (settings.hasAppUpdateChanged(pendingApps)) {
                NotificationHelper.showUpdateNotification(pendingApps, context);
                settings.setAppUpdateNotifyHash(pendingApps);
            }
            if (settings.isWifiAutoUpdate()) {
                for (WatchApp app : pendingApps) {
                    // Apps that already have a download state are skipped, so running or queued
                    // downloads are not restarted.
                    if (app.downloadState == null) {
                        // download uses app.appInfo as the version and returns early for apps that
                        // are Waiting or Downloading.
                        downloadManager.download(app);
                    }
                }
            }
        }
    }
}
