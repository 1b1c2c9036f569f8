/*
 * Sends WatchApp downloads to the download service and keeps each WatchApp's download fields
 * current from the service callbacks. downloadVersion fills in the URL, APK path and a Waiting
 * state, saves the record in the unfinished list, and starts a task whose id goes into taskIds.
 * Each task's AppDelegate checks that id, so pause, cancel and init silence older tasks just by
 * removing it. Every change is posted on OBSERVER_DOWNLOAD. Until restore runs, both list entities
 * are null and no record is written.
 */
package com.torsazo.appstore.module.download;

import android.content.Context;

import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageObserver;
import com.torsazo.appstore.core.view.AppActionView;
import com.torsazo.appstore.database.InnerListEntity;
import com.torsazo.appstore.database.LocalAppDao;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.ListType;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.service.download.DownloadDelegate;
import com.torsazo.appstore.service.download.DownloadProxy;
import com.torsazo.appstore.service.download.DownloadProxy.DownGroup;
import com.torsazo.appstore.service.download.DownloadProxy.DownType;
import com.torsazo.appstore.service.download.DownloadServiceConnection;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 应用下载的客户端：把 WatchApp 交给下载服务，把服务的回调写回 WatchApp（downloadState、progress 为已下载字节、
 * downloadSize 为总字节、downloadPercent 为百分比、apkPath 为 APK 路径、downloadUrl 为下载地址），
 * 在 OBSERVER_DOWNLOAD 上通知；下载记录存入数据库的未完成/已完成列表。
 */
public class AppDownloadManager {
    private Context context;
    /**
     * The controller's own download list (AppListManager), handed over by restore.
     */
    private ArrayList<WatchApp> downloadApps = new ArrayList<>();
    private InnerListEntity finishedList;
    private InnerListEntity unfinishedList;
    /**
     * Package name to the id the service gave its running task.
     */
    private HashMap<String, Integer> taskIds = new HashMap<>();

    public AppDownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Forgets every task id, so callbacks from tasks started earlier no longer pass isCurrent and
     * are ignored.
     */
    public void init() {
        taskIds.clear();
    }

    /**
     * The list is kept by reference, so adding or removing apps here changes the caller's list as
     * well.
     */
    public void restore(ArrayList<WatchApp> apps, InnerListEntity finished, InnerListEntity unfinished) {
        downloadApps = apps;
        finishedList = finished;
        unfinishedList = unfinished;
        notifyListChanged();
    }

    public boolean isDownloading() {
        for (WatchApp app : downloadApps) {
            if (isRunning(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Downloads the version described by app.appInfo itself, so appInfo must be non-null.
     */
    public void download(WatchApp app) {
        downloadVersion(app, app.appInfo);
    }

    public void downloadVersion(WatchApp app, AppInfo version) {
        // A Waiting or Downloading app is left alone; a Paused, Failed, Finished or never-started
        // app gets a fresh task.
        if (isRunning(app)) {
            return;
        }
        // The URL is built from the app's own info plus the chosen version's code, so any version
        // is requested through the same app entry.
        app.downloadUrl = AppRequestManager.getInstance().buildDownloadUrlWithVersion(app.appInfo,
                String.valueOf(version.getVersionCode()));
        app.apkPath = WatchApp.getApkFilePath(app.getPackageName(), version.getVersionName());
        app.downloadState = DownloadState.Waiting;
        app.progress = 0;
        app.skipInstall = false;
        app.downloadPercent = 0;
        // The first download of an app creates its record from app.appInfo; an app already in the
        // list keeps its record, which is only updated below.
        if (!downloadApps.contains(app)) {
            app.localEntity = WatchApp.toRecord(app.appInfo);
            downloadApps.add(app);
            notifyListChanged();
        }
        // The record then takes the name, code and MD5 of whichever version was asked for.
        app.localEntity.setVersion(version.getVersionName());
        app.localEntity.setVersionCode(version.getVersionCode());
        app.localEntity.setApkMd5(version.getApkMd5());
        // The record is written to the unfinished list before the task starts, so it exists even
        // if the start fails.
        store(app, unfinishedList, ListType.LIST_APP_DOWNLOAD_UNFINISHED);

        DownloadProxy proxy = DownloadServiceConnection.getProxy();
        // A missing service proxy is treated as a start failure by using -2, which falls into the
        // negative branch below.
        int id = proxy == null ? -2 : proxy.startDownload(DownGroup.APP, app.downloadUrl, app.apkPath,
                version.getApkMd5(), DownType.FILE, new AppDelegate(app));
        // On failure no id is stored, so no callback can pass isCurrent for this app until the
        // next start.
        if (id < 0) {
            app.downloadState = DownloadState.Failed;
        } else {
            taskIds.put(app.getPackageName(), id);
        }
        notifyStateChanged(app);
    }

    public void pause(WatchApp app) {
        // The id is removed before the state changes, so late progress or completion callbacks
        // from the stopped task are dropped.
        stopTask(app);
        app.downloadState = DownloadState.Paused;
        notifyStateChanged(app);
    }

    public void cancel(WatchApp app) {
        stopTask(app);
        DownloadProxy proxy = DownloadServiceConnection.getProxy();
        // Also cancels by URL, which reaches the service task even when no id is recorded here,
        // for example after init.
        if (proxy != null && app.downloadUrl != null) {
            proxy.cancelTaskByUrl(app.downloadUrl);
        }
        downloadApps.remove(app);
        if (app.localEntity != null && app.localEntity.getId() != null) {
            getDao().delete(app.localEntity);
        }
        app.localEntity = null;
        app.listType = null;
        app.downloadState = null;
        app.progress = 0;
        app.downloadPercent = 0;
        notifyStateChanged(app);
        notifyListChanged();
    }

    private void stopTask(WatchApp app) {
        Integer id = taskIds.remove(app.getPackageName());
        DownloadProxy proxy = DownloadServiceConnection.getProxy();
        if (id != null && proxy != null) {
            proxy.cancelTask(id);
        }
    }

    private static boolean isRunning(WatchApp app) {
        return app.downloadState == DownloadState.Waiting || app.downloadState == DownloadState.Downloading;
    }

    /**
     * Puts the app's record into the given list; before restore there is no list yet and nothing is
     * stored.
     */
    private void store(WatchApp app, InnerListEntity list, ListType type) {
        // listType is set even when nothing is written, so the app's list type is current before
        // restore too.
        app.listType = type;
        if (list == null || app.localEntity == null) {
            return;
        }
        // The record's list id is switched to the target list, so a finished download moves from
        // the unfinished list to the finished one by an update of the same row.
        app.localEntity.setListId(list.getId().intValue());
        if (app.localEntity.getId() == null) {
            getDao().insert(app.localEntity);
        } else {
            getDao().update(app.localEntity);
        }
    }

    private LocalAppDao getDao() {
        return ((TorsazoStoreApp) context.getApplicationContext()).getDatabase().getLocalAppDao();
    }

    private void notifyStateChanged(final WatchApp app) {
        MessageManager.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageObserver<AppActionView>() {
            @Override
            public void onMessage() {
                observer.onDownloadStateChanged(app);
            }
        });
    }

    private void notifyListChanged() {
        MessageManager.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageObserver<AppActionView>() {
            @Override
            public void onMessage() {
                observer.onDownloadListChanged(0);
            }
        });
    }

    /**
     * Receives one task's callbacks; those of a task that was paused or cancelled since are dropped.
     */
    private class AppDelegate extends DownloadDelegate {
        private final WatchApp app;

        AppDelegate(WatchApp app) {
            this.app = app;
        }

        private boolean isCurrent(int id) {
            Integer current = taskIds.get(app.getPackageName());
            // False once the entry is removed (pause, cancel, completion, init) or replaced by a
            // newer task's id.
            return current != null && current == id;
        }

        private void setProgress(int finished, int total) {
            app.progress = finished;
            app.downloadSize = total;
            // Multiplies in long to avoid int overflow: 30,000,000 of 60,000,000 bytes gives
            // 3,000,000,000 before dividing, too large for int, and 50 after. A total of 0 gives
            // 0.
            app.downloadPercent = total > 0 ? (int) (finished * 100L / total) : 0;
        }

        @Override
        public void onStart(int id, String url, String file, int totalSize, int startPos) {
            if (isCurrent(id)) {
                app.downloadState = DownloadState.Downloading;
                // startPos becomes the initial progress, so a task that starts partway shows its
                // percentage at once.
                setProgress(startPos, totalSize);
                notifyStateChanged(app);
            }
        }

        @Override
        public void onProgress(int id, int finished, int total, float speed) {
            if (isCurrent(id)) {
                setProgress(finished, total);
                MessageManager.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageObserver<AppActionView>() {
                    @Override
                    public void onMessage() {
                        observer.onDownloadProgressChanged(app);
                    }
                });
            }
        }

        @Override
        public void onError(int id, ErrorCode error, String path) {
            if (!isCurrent(id)) {
                return;
            }
            taskIds.remove(app.getPackageName());
            // Completion arrives through onError with SUCCESS; any other code counts as a failure.
            if (error == ErrorCode.SUCCESS) {
                app.apkPath = path;
                app.progress = (int) app.downloadSize;
                app.downloadPercent = 100;
                app.downloadState = DownloadState.Finished;
                store(app, finishedList, ListType.LIST_APP_DOWNLOAD_FINISHED);
            } else {
                app.downloadState = DownloadState.Failed;
                final String message = context.getString(R.string.app_list_down_error);
                MessageManager.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageObserver<AppActionView>() {
                    @Override
                    public void onMessage() {
                        observer.onAppMessage(app, message);
                    }
                });
            }
            notifyStateChanged(app);
        }
    }
}
