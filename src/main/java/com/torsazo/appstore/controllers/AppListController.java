/*
 * Connects the store's screens to its data, downloads and installed-app tracking. Each screen
 * registers as an AppQueryView. onQueryAdded uses the screen's AppQueryType to either show data
 * already in appCache or start a request object that is given appCache. When a load finishes, the
 * AppListView callbacks find the target screen by query id or type and push the data through the
 * show methods. AppsDataModel bind callbacks keep the sorted installed-app list current, and
 * download events are passed to every AppItemListener screen. appCache and downloadManager are the
 * shared state, and refreshServerConfig must run before the loader and the persisted download
 * lists are active.
 */
package com.torsazo.appstore.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.ActivityNavigatorCallback;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppActionView;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.database.InnerListDao;
import com.torsazo.appstore.database.InnerListEntity;
import com.torsazo.appstore.database.LocalAppDao;
import com.torsazo.appstore.database.LocalAppEntity;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.ListType;
import com.torsazo.appstore.entity.Option;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.AppListManager.AppPage;
import com.torsazo.appstore.manager.AppListManager.ListRequest;
import com.torsazo.appstore.manager.AppListManager.SearchQuery;
import com.torsazo.appstore.manager.ListManagerBase;
import com.torsazo.appstore.module.applist.AppIconCache;
import com.torsazo.appstore.module.applist.AppsDataModel;
import com.torsazo.appstore.module.download.AppDownloadManager;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.module.data.AppDetailRequest;
import com.torsazo.appstore.module.data.AppListRequest;
import com.torsazo.appstore.module.data.CommentListRequest;
import com.torsazo.appstore.module.data.DiscoverRequest;
import com.torsazo.appstore.module.data.HistoryBannerRequest;
import com.torsazo.appstore.module.data.HomePageRequest;
import com.torsazo.appstore.module.data.LocalAppsRequest;
import com.torsazo.appstore.module.data.PaidAppsRequest;
import com.torsazo.appstore.module.data.RecommendListRequest;
import com.torsazo.appstore.module.data.SpecialTopicRequest;
import com.torsazo.appstore.module.data.SubListRequest;
import com.torsazo.appstore.module.data.SubmitCommentRequest;
import com.torsazo.appstore.module.data.UpdateCheckRequest;
import com.torsazo.appstore.module.data.UserCommentRequest;
import com.torsazo.appstore.module.data.VersionListRequest;
import com.torsazo.appstore.module.data.WearVersionRequest;
import com.torsazo.appstore.module.search.SearchHistory;
import com.torsazo.appstore.module.search.SearchMainRequest;
import com.torsazo.appstore.module.search.SearchRequest;
import com.torsazo.appstore.module.search.SearchTipsRequest;
import com.torsazo.appstore.payment.PaymentUtil;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.appstore.util.ApkUtil;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.NotificationHelper;
import com.torsazo.appstore.util.SimpleAsyncTask;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.assistant.account.data.model.Account;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The type argument means every registered query is an AppQueryView. Implementing the view, action
 * and data-model callback interfaces lets this one instance receive load results, download events
 * and installed-package changes.
 */
public class AppListController extends QueryControllerBase<AppListController.AppQueryView>
        implements AppListView, AppActionView, AppsDataModel.Callbacks {

    /**
     * Passed only to AppsDataModel at construction, so the package receiver and the loader share
     * one icon cache.
     */
    private AppIconCache iconCache;
    /**
     * All request objects write into this AppListManager and all show methods read from it. It is
     * the only place loaded pages, groups, comments and download lists are held between calls.
     */
    private AppListManager appCache;
    private AppDownloadManager downloadManager;
    private Context context;
    /**
     * Plays two roles. It is the BroadcastReceiver registered in registerPackageReceivers, and
     * after bindCallbacks(this) it calls bindAllApps, bindAppsAdded and the other bind methods
     * below.
     */
    private AppsDataModel packageReceiver;
    /**
     * Starts true. Only onPause and onResume change it, and isDataLoaded reports it back to the
     * data model.
     */
    private boolean visible = true;
    /**
     * Main-looper handler that only uses message code 1, the periodic installed-app sync. The
     * handleMessage body refers back to this field.
     */
    private Handler handler;
    /**
     * Stays null if the own-package lookup fails. It is passed to DiscoverRequest as is.
     */
    private PackageInfo packageInfo;

    public AppListController(Context context) {
        this.context = context;
        // Registration for app-state and download messages happens first, before the managers that
        // may emit them are built.
        MessageManager.getInstance().register(MessageID.OBSERVER_APP_STATE, this);
        MessageManager.getInstance().register(MessageID.OBSERVER_DOWNLOAD, this);

        appCache = new AppListManager(context);
        downloadManager = new AppDownloadManager(this.context);

        iconCache = new AppIconCache(this.context);
        packageReceiver = new AppsDataModel(this.context, iconCache);
        // Must follow the creation of packageReceiver on the line above, because that object is
        // what gets registered.
        registerPackageReceivers();
        // Syncs every six hours while on wifi, otherwise retries after five minutes.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message code 1 is the only code ever posted, so any other code is ignored.
                if (msg.what == 1) {
                    if (!isWifiConnected(context)) {
                        // Removing pending code-1 messages before posting keeps at most one sync
                        // queued, so an early trigger cannot stack a second timer.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 300000);
                    } else {
                        // Sync runs only on the wifi path. The non-wifi path just reschedules, so
                        // no update check goes out over other networks.
                        syncLocalApps();
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 21600000);
                    }
                }
            }
        };
        // The first check is delayed, so no sync happens at construction time.
        handler.sendEmptyMessageDelayed(1, 300000);
        try {
            // GET_META_DATA includes the manifest meta-data in the returned PackageInfo. On
            // NameNotFoundException the trace is printed and packageInfo stays null.
            packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Without a stored version, refreshServerConfig is not run here. The download manager, the
        // loader binding and the persisted download lists stay uninitialised until reloadConfig
        // calls it.
        if (AppSettings.getInstance(this.context).hasMsVersion()) {
            refreshServerConfig();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_click");
        // updateClickReceiver is a field initializer, so it is already assigned when the
        // constructor body reaches this line. On API 33 and higher, RECEIVER_NOT_EXPORTED limits
        // delivery to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(updateClickReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Only senders holding the app's own signature permission reach the receiver.
            this.context.registerReceiver(updateClickReceiver, intentFilter,
                    "com.torsazo.appstore.permission.UPDATE_CLICK", null);
        }
    }

    /**
     * Rebuilds all server-dependent state in a fixed order. The download manager is initialised,
     * the cache is reset, the loader is bound and started, the endpoint fields are chosen from the
     * stored version, the host is applied, and the persisted download lists are reloaded.
     * LoadLocalAppsTask comes after reset, so its results land in the cache after it was cleared.
     * Reached from the constructor and from ItemActions.reloadConfig.
     */
    public void refreshServerConfig() {
        downloadManager.init();
        appCache.reset();
        packageReceiver.bindCallbacks(this);
        // The loader's bind callbacks come back to this controller, which is why
        // bindCallbacks(this) must come first.
        packageReceiver.startLoader(context, true);
        String msVersion = AppSettings.getInstance(context).getMsVersion();
        // The literal-first equals is null-safe. A null or unknown version string falls through to
        // the last branch.
        if ("wear_version_mms".equals(msVersion)) {
            ApiConfig.Endpoints.apiHost = "store-cn.example";
            ApiConfig.Endpoints.suggestionUrl = "http://hints-cn.example/lookup?q=";
            ApiConfig.Endpoints.latestAppsUrl = "http://feed.example/v1/newest.json?src=store&ch=home";
        } else if ("wear_version_gms".equals(msVersion)) {
            ApiConfig.Endpoints.apiHost = "store-intl-a.example";
            ApiConfig.Endpoints.suggestionUrl = "http://hints-intl-a.example/lookup?q=";
            ApiConfig.Endpoints.latestAppsUrl = "http://feed.example/v1/newest.json?src=store&ch=home";
        } else {
            ApiConfig.Endpoints.apiHost = "store-intl.example";
            ApiConfig.Endpoints.suggestionUrl = "http://hints-intl.example/lookup?q=";
            ApiConfig.Endpoints.latestAppsUrl = "http://feed.example/v1/newest.json?src=store&ch=intl";
        }
        // Called only after all three static endpoint fields are assigned, so the host it applies
        // reflects the branch just chosen.
        ApiConfig.applyServerHost(context);
        new LoadLocalAppsTask().execute();
    }

    /**
     * Handles only the "update_click" action. A non-empty package_name that is found in appCache
     * starts a download. The update notification is cancelled in every case, even when the extra
     * is empty or the package is unknown.
     */
    private BroadcastReceiver updateClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("update_click", intent.getAction())) {
                String packageName = intent.getStringExtra("package_name");
                if (!TextUtils.isEmpty(packageName)) {
                    WatchApp app = appCache.findAppByName(packageName);
                    if (app != null) {
                        downloadManager.download(app);
                    }
                }
                NotificationHelper.cancelUpdateNotification(context);
            }
        }
    };

    /**
     * Restores the two persisted download lists. doInBackground finds or creates the finished and
     * unfinished list rows, loads their items and prunes stale rows. onPostExecute runs afterwards
     * and hands the surviving items to appCache and downloadManager.
     */
    class LoadLocalAppsTask extends SimpleAsyncTask<Void, Void, Void> {

        /**
         * The two list rows found or created in doInBackground. They are handed to
         * downloadManager.restore.
         */
        InnerListEntity unfinishedList;
        InnerListEntity finishedList;
        /**
         * These stay null when the matching list row had to be created, because items are only
         * queried for a row that already existed.
         */
        List<LocalAppEntity> unfinishedItems;
        List<LocalAppEntity> finishedItems;

        @Override
        protected Void doInBackground(Void... params) {
            TorsazoStoreApp app = ((TorsazoStoreApp) context.getApplicationContext());
            InnerListDao innerListDao = app.getDatabase().getInnerListDao();
            LocalAppDao localAppDao = app.getDatabase().getLocalAppDao();
            // unique() returns at most one row, so each list type is kept as a single
            // InnerListEntity.
            unfinishedList = innerListDao.queryBuilder().where(InnerListDao.Properties.Type.eq(ListType.LIST_APP_DOWNLOAD_UNFINISHED.toString())).unique();
            finishedList = innerListDao.queryBuilder().where(InnerListDao.Properties.Type.eq(ListType.LIST_APP_DOWNLOAD_FINISHED.toString())).unique();
            if (unfinishedList == null) {
                unfinishedList = new InnerListEntity();
                unfinishedList.setName(ListType.LIST_APP_DOWNLOAD_UNFINISHED.getTypeName());
                unfinishedList.setShowName(ListType.LIST_APP_DOWNLOAD_UNFINISHED.getTypeShowName());
                unfinishedList.setType(ListType.LIST_APP_DOWNLOAD_UNFINISHED.toString());
                // The inserted row is loaded again by its returned id, so the entity used later
                // has its database id.
                long id = innerListDao.insert(unfinishedList);
                unfinishedList = innerListDao.load(id);
            } else {
                unfinishedItems = localAppDao.queryBuilder().where(LocalAppDao.Properties.ListId.eq(unfinishedList.getId())).list();
            }
            if (finishedList == null) {
                finishedList = new InnerListEntity();
                finishedList.setName(ListType.LIST_APP_DOWNLOAD_FINISHED.getTypeName());
                finishedList.setShowName(ListType.LIST_APP_DOWNLOAD_FINISHED.getTypeShowName());
                finishedList.setType(ListType.LIST_APP_DOWNLOAD_FINISHED.toString());
                long id = innerListDao.insert(finishedList);
                finishedList = innerListDao.load(id);
            } else {
                finishedItems = localAppDao.queryBuilder().where(LocalAppDao.Properties.ListId.eq(finishedList.getId())).list();
            }
            // Reduces the user's installed packages to those isWatchAppInstalled accepts for this
            // device type. Only these count as already installed when pruning below.
            Set<String> localApps = ApkUtil.getUserAppPackages(AppListController.this.context);
            final boolean isWatch = WatchApp.isWatchDevice();
            Set<String> appSet = new HashSet<>();
            Iterator<String> iterator = localApps.iterator();
            while (iterator.hasNext()) {
                String packageName = iterator.next();
                if (WatchApp.isWatchAppInstalled(packageName, isWatch, AppListController.this.context)) {
                    appSet.add(packageName);
                }
            }
            // A finished item is removed when its APK file no longer exists or its package is
            // already installed. For example, an item whose APK is present and whose package is in
            // appSet is deleted. Both the database row and the in-memory entry are removed,
            // through the iterator, so the loop does not throw ConcurrentModificationException.
            if (finishedItems != null && finishedItems.size() > 0) {
                for (Iterator<LocalAppEntity> iterator1 = finishedItems.iterator(); iterator1.hasNext(); ) {
                    LocalAppEntity item = iterator1.next();
                    File file = new File(WatchApp.getApkFilePath(item.getPackageName(), item.getVersion()));
                    if (!file.exists()) {
                        localAppDao.delete(item);
                        iterator1.remove();
                    } else {
                        if (appSet != null && appSet.contains(item.getPackageName())) {
                            iterator1.remove();
                            localAppDao.delete(item);
                        }
                    }
                }
            }
            // Unfinished items are pruned only when their package is installed. No file check is
            // made for them.
            if (unfinishedItems != null && unfinishedItems.size() > 0) {
                for (Iterator<LocalAppEntity> iterator2 = unfinishedItems.iterator(); iterator2.hasNext(); ) {
                    LocalAppEntity item = iterator2.next();
                    if (appSet != null && appSet.contains(item.getPackageName())) {
                        iterator2.remove();
                        localAppDao.delete(item);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Clearing first means a repeated refreshServerConfig does not add the same downloads
            // twice. Either list passed on may be null when its row was just created.
            appCache.getDownloadedApps().clear();
            appCache.setDownloads(finishedItems, ListType.LIST_APP_DOWNLOAD_FINISHED);
            appCache.setDownloads(unfinishedItems, ListType.LIST_APP_DOWNLOAD_UNFINISHED);
            // The download manager receives the same list object the cache holds, along with both
            // list rows.
            downloadManager.restore(appCache.getDownloadedApps(), finishedList, unfinishedList);
        }
    }

    /**
     * Marks each app in the paid list with "not_paid" in its bannerUrl and refreshes its views.
     * The paid list is then cleared, so a second call finds nothing to mark. Apps without appInfo
     * are skipped.
     */
    public void markUnpaidApps() {
        List<WatchApp> unpaid = appCache.getPaidApps();
        if (!CollectionUtil.isNullOrEmpty(unpaid)) {
            for (WatchApp app : unpaid) {
                if (app.appInfo != null) {
                    app.appInfo.setBannerUrl("not_paid");
                    updateAppState(app);
                }
            }
        }
        appCache.setPaidApps(null);
    }

    public void loadPaidApps() {
        // Query id 0 is used here, so results are not tied to any registered screen.
        new PaidAppsRequest(0, appCache).start();
    }

    /**
     * Marks the app as paid, refreshes its views and starts its download. A package that is not in
     * the cache does nothing.
     */
    public void markAppPaid(String packageName) {
        WatchApp app = appCache.findAppByName(packageName);
        if (app != null) {
            if (!"paid".equals(app.appInfo.getBannerUrl())) {
                app.appInfo.setBannerUrl("paid");
            }
            updateAppState(app);
            downloadManager.download(app);
        }
    }

    /**
     * resumePending is set by isDataLoaded while the controller is visible. On pause, the pending
     * reload is carried out once through forceReload and the flag is cleared.
     */
    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
        if (resumePending) {
            packageReceiver.forceReload();
            resumePending = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    /**
     * Contract for every screen registered with this controller. getAppQueryType selects the
     * branch in onQueryAdded. getRequestParameter is the lookup key, such as a list id, package
     * name, app key or topic id, depending on the type.
     */
    public interface AppQueryView extends QueryControllerBase.QueryItem<ItemActions> {
        AppQueryType getAppQueryType();

        String getRequestParameter();

        /**
         * Driven by onLoadingStateChanged. The secondary variant is used when the event's selected
         * flag is set.
         */
        void showLoadingProgress(boolean show);

        void showSecondaryLoadingProgress(boolean show);

        void showError(String error);
    }

    /**
     * Actions a screen calls back into the controller. buildQueryActions creates one instance per
     * view, and that instance stays bound to its view.
     */
    public interface ItemActions {

        void reload();

        void search(String query, AppQueryView queryView);

        boolean isDownloading();

        void download(WatchApp app);

        void downloadVersion(WatchApp app, AppInfo appInfo);

        void pauseDownload(WatchApp app);

        void installApp(WatchApp app);

        void cancelDownload(WatchApp app);

        void loadMore(AppListQueryView item);

        void refresh(AppListQueryView item);

        void reloadHome(HomeView homeView);

        void loadVersions(VersionListView versionListView);

        void requestSearchTips(String query, AppQueryView queryView);

        void addSearchHistory(String query);

        void loadMoreComments(CommentView appQueryView);

        void submitComment(Slot slot, AppQueryView appQueryView);

        void purchase(Context context, WatchApp app);

        void loadMoreSearchResults(String query, AppQueryView queryView);

        void onAccountClick();

        void reloadConfig();

        void checkWearVersion(AppListQueryView item);

        void reloadHistoryBanner(HistoryBannerView historyBannerView);

        void reloadSubList(SubListView subListView);
    }

    /**
     * The returned object captures the view it was built for. reload re-runs onQueryAdded for that
     * same view, so it repeats the cache-or-request decision.
     */
    @Override
    protected ItemActions buildQueryActions(final AppQueryView view) {
        return new ItemActions() {
            @Override
            public void purchase(Context context, WatchApp app) {
                PaymentUtil.startPayment(context, app);
            }

            @Override
            public void reload() {
                AppListController.this.onQueryAdded(view);
            }

            @Override
            public void search(String query, AppQueryView view) {
                AppListController.this.searchApps(query, view);
            }

            @Override
            public boolean isDownloading() {
                return AppListController.this.downloadManager.isDownloading();
            }

            @Override
            public void download(WatchApp app) {
                AppListController.this.downloadManager.download(app);
            }

            @Override
            public void downloadVersion(WatchApp app, AppInfo appInfo) {
                AppListController.this.downloadManager.downloadVersion(app, appInfo);
            }

            @Override
            public void pauseDownload(WatchApp app) {
                AppListController.this.downloadManager.pause(app);
            }

            // Installs only if the APK file exists. A missing file does nothing.
            @Override
            public void installApp(WatchApp app) {
                File file = new File(app.apkPath);
                if (file.exists()) {
                    ApkUtil.installApk(file);
                }
            }

            @Override
            public void cancelDownload(WatchApp app) {
                AppListController.this.downloadManager.cancel(app);
            }

            // Skips a null parameter or the literal string "null". The stored page counter is
            // advanced before the request, so the cached page records the page being fetched. For
            // example, a cached page 2 becomes 3 and page 3 is requested. With nothing cached,
            // page 1 is requested and no counter is stored here.
            @Override
            public void loadMore(AppListQueryView item) {
                String id = item.getRequestParameter();
                if (id != null && !"null".equals(id)) {
                    if (item instanceof RecommendListView) {
                        AppPage page = appCache.getPageForKeys(((RecommendListView) item).getRequestParameter(), ((RecommendListView) item).getRecommendType());
                        if (page != null) {
                            page.page += 1;
                        }
                        RecommendListView v = (RecommendListView) item;
                        new RecommendListRequest(v.getRecommendType(), getQueryId(item), v.getRequestParameter(), page == null ? 1 : page.page, appCache).start();
                    } else {
                        try {
                            String key = item.getRequestParameter();
                            AppPage page = appCache.getPage(key);
                            int next = 1;
                            if (page != null) {
                                next = page.page + 1;
                                page.page = next;
                            }
                            new AppListRequest(getQueryId(item), key, next, appCache).start();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Always asks for page 1 with the same null and "null" checks as loadMore. The stored
            // page counter is left unchanged.
            @Override
            public void refresh(AppListQueryView item) {
                String id = item.getRequestParameter();
                if (id != null && !"null".equals(id)) {
                    if (item instanceof RecommendListView) {
                        RecommendListView v = (RecommendListView) item;
                        new RecommendListRequest(v.getRecommendType(), getQueryId(item), v.getRequestParameter(), 1, appCache).start();
                    } else {
                        new AppListRequest(getQueryId(item), item.getRequestParameter(), 1, appCache).start();
                    }
                }
            }

            @Override
            public void reloadHome(HomeView homeView) {
                new HomePageRequest(getQueryId(homeView), appCache).start();
            }

            // Always sends the request when the app is known, unlike loadVersionList, which skips
            // it when versions are already cached.
            @Override
            public void loadVersions(VersionListView versionListView) {
                WatchApp app = appCache.findAppByName(versionListView.getRequestParameter());
                if (app != null && app.appInfo != null) {
                    new VersionListRequest(getQueryId(versionListView), app, appCache).start();
                }
            }

            @Override
            public void requestSearchTips(String query, AppQueryView view) {
                AppListController.this.requestSearchTips(query, view);
            }

            @Override
            public void addSearchHistory(String query) {
                SearchHistory.getInstance(AppListController.this.context).add(query);
            }

            // Continues the last comment request. Nothing happens until a first comment load has
            // stored one. The page is incremented on the stored request before the next page is
            // fetched.
            @Override
            public void loadMoreComments(CommentView appQueryView) {
                ListRequest request = appCache.getComments();
                if (request != null) {
                    request.page += 1;
                    new CommentListRequest(request.appId, getQueryId(appQueryView), request.page, appCache).start();
                }
            }

            @Override
            public void submitComment(Slot slot, AppQueryView view) {
                WatchApp app = appCache.getAppByKey(view.getRequestParameter());
                if (app != null) {
                    new SubmitCommentRequest(app, slot, getQueryId(view), appCache).start();
                }
            }

            // Pages only the search whose query matches the last stored one. For example, with
            // "maps" last fetched at page 0, "maps" requests page 1. Any other or empty query is
            // ignored, because searchApps starts every new search at page 0.
            @Override
            public void loadMoreSearchResults(String query, AppQueryView queryView) {
                SearchQuery key = appCache.getQuery();
                if (!TextUtils.isEmpty(query) && key != null && query.equals(key.query)) {
                    key.results.page += 1;
                    new SearchRequest(getQueryId(queryView), query, key.results.page, appCache).start();
                }
            }

            // An empty session id means not logged in, so the login screen opens. Otherwise the
            // profile opens.
            @Override
            public void onAccountClick() {
                if (TextUtils.isEmpty(AccountInfo.getSessionId())) {
                    getActivity().showLogin();
                } else {
                    getActivity().openProfile();
                }
            }

            // Re-runs the full server setup, including the cache reset and the restore of the
            // download lists.
            @Override
            public void reloadConfig() {
                AppListController.this.refreshServerConfig();
            }

            @Override
            public void checkWearVersion(AppListQueryView item) {
                if ("ticwear_version".equals(view.getRequestParameter())) {
                    new WearVersionRequest(true, getQueryId(view), context, appCache).start();
                }
            }

            @Override
            public void reloadHistoryBanner(HistoryBannerView historyBannerView) {
                new HistoryBannerRequest(getQueryId(historyBannerView), appCache).start();
            }

            // Always requests, unlike loadSubList, which skips the request when the cached group
            // already matches.
            @Override
            public void reloadSubList(SubListView subListView) {
                new SubListRequest("banner", subListView.getRequestParameter(), getQueryId(subListView), appCache).start();
            }
        };
    }

    /**
     * Decides per screen type whether to show cached data or start a request. Types without a
     * case, such as APP_DETAIL, APP_DOWNLOAD_LIST and APP_MINE, start nothing here and get content
     * only through onQueryRefresh and the update methods. An APP_LIST with the version parameter
     * is left to checkWearVersion.
     */
    @Override
    protected void onQueryAdded(AppQueryView view) {
        AppQueryType queryType = view.getAppQueryType();
        switch (queryType) {
            case APP_LIST:
                if (!"ticwear_version".equals(view.getRequestParameter())) {
                    loadAppList(view.getRequestParameter(), getQueryId(view));
                }
                break;
            case APP_VERSION_LIST:
                loadVersionList((VersionListView) view);
                break;
            case APP_LOCAL_LIST:
                loadLocalList((LocalListView) view);
                break;
            case RECOMMEND_LIST:
                RecommendListView listView = (RecommendListView) view;
                loadRecommendList(listView.getRequestParameter(), listView.getRecommendType(), getQueryId(view));
                break;
            case APP_DETAIL_INFO:
                loadDetailInfo(view.getRequestParameter(), (DetailInfoView) view);
                break;
            case APP_DISCOVER:
                loadDiscover((DiscoverView) view);
                break;
            case APP_SEARCH_MAIN:
                new SearchMainRequest(getQueryId(view), appCache).start();
                break;
            case APP_HOME_PAGE:
                loadHomePage(getQueryId(view));
                break;
            case APP_COMMENT:
                loadComments(view.getRequestParameter(), (CommentView) view);
                break;
            case APP_HISTORY_BANNER:
                loadHistoryBanner((HistoryBannerView) view);
                break;
            case APP_SUB_LIST:
                loadSubList((SubListView) view);
                break;
            case SPECIAL_TOPIC:
                loadSpecialTopic((SpecialTopicView) view);
                break;
            case APP_PAID:
                loadPaidList((PaidListView) view);
                break;
            default:
                break;
        }
    }

    /**
     * Requests only when no groups are cached. Otherwise nothing is sent, and the home screen is
     * filled through onQueryRefresh.
     */
    private void loadHomePage(int ptid) {
        if (CollectionUtil.isNullOrEmpty(appCache.getGroups())) {
            new HomePageRequest(ptid, appCache).start();
        }
    }

    /**
     * Fetches page 1 of the "watchmust" list only when it is missing or empty. It then always
     * sends LocalAppsRequest with the current sorted installed apps.
     */
    private void loadLocalList(LocalListView view) {
        AppPage page = appCache.getPage("watchmust");
        if (page == null || CollectionUtil.isNullOrEmpty(page.items)) {
            new AppListRequest(getQueryId(view), "watchmust", 1, appCache).start();
        }
        ArrayList<WatchApp> localApps = appCache.getSortedApps();
        new LocalAppsRequest(localApps, getQueryId(view), appCache).start();
    }

    /**
     * Requests versions only when the app and its info are cached and no versions are stored yet.
     */
    private void loadVersionList(VersionListView view) {
        WatchApp app = appCache.findAppByName(view.getRequestParameter());
        if (app != null && app.appInfo != null && CollectionUtil.isNullOrEmpty(app.appInfo.getVersions())) {
            new VersionListRequest(getQueryId(view), app, appCache).start();
        }
    }

    /**
     * Wraps the page's apps in a single synthetic group with a fixed id and type and a localized
     * name. This replaces whatever recommended groups the local-list view showed before.
     */
    private void showWatchMust(List<WatchApp> apps, LocalListView view) {
        AppGroup watchMust = new AppGroup();
        watchMust.setId("watchmust");
        watchMust.setType("watchmust");
        watchMust.setName(context.getResources().getString(R.string.watch_must));
        watchMust.addChildren(apps);
        List<AppGroup> appGroups = new ArrayList<>();
        appGroups.add(watchMust);
        view.setRecommendedGroups(appGroups);
    }

    /**
     * A cached non-empty page is shown directly, but only if the view registered under ptid still
     * asks for the same list. Otherwise page 1 is requested, and the list is shown later through
     * onAppListLoaded.
     */
    private void loadAppList(String query, int ptid) {
        AppPage page = appCache.getPage(query);
        if (page != null && !CollectionUtil.isNullOrEmpty(page.items)) {
            AppQueryView queryView = (AppQueryView) getQuery(ptid);
            if (queryView != null && TextUtils.equals(queryView.getRequestParameter(), query)) {
                showAppList((AppListQueryView) queryView);
            }
        } else {
            new AppListRequest(ptid, query, 1, appCache).start();
        }
    }

    /**
     * Same cache-or-request rule as loadAppList, keyed by package and recommend type. The
     * registered view is matched by recommend type only.
     */
    private void loadRecommendList(final String packageName, final String recommendType, int ptid) {
        AppPage page = appCache.getPageForKeys(packageName, recommendType);
        if (page != null && !CollectionUtil.isNullOrEmpty(page.items)) {
            RecommendListView queryView = (RecommendListView) getQuery(ptid);
            if (queryView != null && TextUtils.equals(queryView.getRecommendType(), recommendType)) {
                showRecommendList(queryView);
            }
        } else {
            new RecommendListRequest(recommendType, ptid, packageName, 1, appCache).start();
        }
    }

    /**
     * Requests banners only when none are cached. Otherwise showHistoryBanner draws the cached
     * ones.
     */
    private void loadHistoryBanner(HistoryBannerView view) {
        if (CollectionUtil.isNullOrEmpty(appCache.getBanners())) {
            new HistoryBannerRequest(getQueryId(view), appCache).start();
        }
    }

    /**
     * The cache holds one sub-list group. A request is sent when there is none or its id differs
     * from the view's parameter. For example, with group "a" cached, a view asking for "b"
     * triggers a request.
     */
    private void loadSubList(SubListView view) {
        AppGroup appGroup = appCache.getSubList();
        if (appGroup == null || !TextUtils.equals(appGroup.getId(), view.getRequestParameter())) {
            new SubListRequest("banner", view.getRequestParameter(), getQueryId(view), appCache).start();
        }
    }

    /**
     * Requests details only when the app, its info or its groups are missing. "from" defaults to
     * "fromUser" and is replaced by the cached app's source. Apps that came from a search also
     * send their search id and query. The query argument goes to the request, and the view's
     * parameter is used for the cache lookup.
     */
    private void loadDetailInfo(String query, DetailInfoView view) {
        WatchApp app = appCache.getAppByKey(view.getRequestParameter());
        HashMap<String, String> params = new HashMap<>();
        if (app == null || app.appInfo == null || CollectionUtil.isNullOrEmpty(app.appInfo.getGroups())) {
            params.put("from", "fromUser");
            if (app != null) {
                params.put("from", app.from);
                if ("search".equals(app.from)) {
                    params.put("search_id", String.valueOf(app.searchId));
                    params.put("query", app.query);
                }
            }
            new AppDetailRequest(getQueryId(view), AccountInfo.getUserId(), query, params, appCache).start();
        }
    }

    /**
     * Comments are refetched from page 1 when none are cached, the cache is empty, or it holds
     * another app's comments. The user's own comment is requested only while it is missing and a
     * user id is present. Integer.valueOf requires that id to be a numeric string.
     */
    private void loadComments(String query, CommentView view) {
        WatchApp app = appCache.getAppByKey(view.getRequestParameter());
        if (app != null && app.appInfo != null) {
            ListRequest request = appCache.getComments();
            if (request == null || request.item == null
                    || CollectionUtil.isNullOrEmpty(request.item.getSlots()) || request.appId != app.appInfo.getAppId()) {
                new CommentListRequest(app.appInfo.getAppId(), getQueryId(view), 1, appCache).start();
            }
            String uid = AccountInfo.getUserId();
            if (app.userComment == null && !TextUtils.isEmpty(uid)) {
                new UserCommentRequest(app, getQueryId(view), Integer.valueOf(uid), appCache).start();
            }
        }
    }

    /**
     * Requests when categories or home groups are missing, because showDiscover and other screens
     * rely on both.
     */
    private void loadDiscover(DiscoverView discoverView) {
        if (appCache.getCategories() == null ||
                CollectionUtil.isNullOrEmpty(appCache.getCategories()) ||
                CollectionUtil.isNullOrEmpty(appCache.getGroups())) {
            new DiscoverRequest(
                    this.packageInfo, getQueryId(discoverView), appCache, context).start();
        }
    }

    /**
     * Each topic is cached by its id, so a request is sent only for a topic that has never loaded.
     */
    private void loadSpecialTopic(SpecialTopicView v) {
        if (appCache.getSpecialTopic(v.getRequestParameter()) == null) {
            new SpecialTopicRequest(v.getRequestParameter(), getQueryId(v), appCache).start();
        }
    }

    /**
     * Without a session, the view is asked to show its login prompt and no request is sent.
     */
    private void loadPaidList(PaidListView view) {
        if (TextUtils.isEmpty(AccountInfo.getSessionId())) {
            view.showLogin();
        } else {
            new PaidAppsRequest(getQueryId(view), appCache).start();
        }
    }

    private void searchApps(String query, AppQueryView queryView) {
        // A new search always starts at page 0. loadMoreSearchResults continues from there.
        new SearchRequest(getQueryId(queryView), query, 0, appCache).start();
    }

    private void requestSearchTips(String query, AppQueryView queryView) {
        new SearchTipsRequest(getQueryId(queryView), query, appCache).start();
    }

    /**
     * Refreshes only the first registered view of the given type.
     */
    private final void refreshQuery(AppQueryType query) {
        AppQueryView queryView = findQuery(query);
        if (queryView != null) {
            onQueryRefresh(queryView);
        }
    }

    private final void refreshAppList(String query) {
        AppQueryView queryView = findQuery(AppQueryType.APP_LIST, query);
        if (queryView != null && TextUtils.equals(queryView.getRequestParameter(), query)) {
            showAppList((AppListQueryView) queryView);
        }
    }

    /**
     * Returns the first view with both the type and the parameter. TextUtils.equals treats two
     * nulls as equal, so a null id matches a view with a null parameter.
     */
    private final AppQueryView findQuery(AppQueryType queryType, String id) {
        for (AppQueryView item : getQueries()) {
            if (item.getAppQueryType() == queryType) {
                if (TextUtils.equals(item.getRequestParameter(), id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Matches by interface rather than type. DiscoverView and DetailView extend
     * DownloadStatusView, so one of them can be the view found.
     */
    private AppQueryView findDownloadStatusView() {
        for (AppQueryView item : getQueries()) {
            if (item instanceof DownloadStatusView) {
                return item;
            }
        }
        return null;
    }

    private AppQueryView findQuery(AppQueryType queryType) {
        for (AppQueryView item : getQueries()) {
            if (item.getAppQueryType() == queryType) {
                return item;
            }
        }
        return null;
    }

    /**
     * Sends each view to its show method by interface. The order matters because the interfaces
     * overlap. DownloadListView, VersionListView, LocalListView and DetailView are checked before
     * the exclusion test. Search results and every other AppListQueryView, such as recommend, paid
     * and plain lists, get nothing here and are filled by the load callbacks. DiscoverView is
     * checked before DownloadStatusView, which it extends.
     */
    @Override
    protected void onQueryRefresh(AppQueryView view) {
        super.onQueryRefresh(view);
        if (view instanceof DownloadListView) {
            showDownloadList((DownloadListView) view);
        } else if (view instanceof VersionListView) {
            showVersionList((VersionListView) view);
        } else if (view instanceof LocalListView) {
            showLocalList((LocalListView) view);
        } else {
            if (view instanceof DetailView) {
                showDetail((DetailView) view);
            } else if (!(view instanceof SearchResultView) && !(view instanceof AppListQueryView)) {
                if (view instanceof DiscoverView) {
                    showDiscover((DiscoverView) view);
                } else if (view instanceof MineView) {
                    showMine((MineView) view);
                } else if (view instanceof SearchMainView) {
                    showSearchMain((SearchMainView) view);
                } else if (view instanceof HomeView) {
                    showHome((HomeView) view);
                } else if (view instanceof DownloadStatusView) {
                    showDownloadStatus((DownloadStatusView) view);
                } else if (view instanceof CommentView) {
                    showComments((CommentView) view);
                } else if (view instanceof DetailInfoView) {
                    showDetailInfo((DetailInfoView) view);
                } else if (view instanceof HistoryBannerView) {
                    showHistoryBanner((HistoryBannerView) view);
                } else if (view instanceof SubListView) {
                    showSubList((SubListView) view);
                } else if (view instanceof SpecialTopicView) {
                    showSpecialTopic((SpecialTopicView) view);
                }
            }
        }
    }

    /**
     * Stamps the view's query id on the app before handing it over, then updates the
     * download-status indicator.
     */
    private void showDetail(DetailView view) {
        if (view != null) {
            WatchApp app = appCache.getAppByKey(view.getRequestParameter());
            if (app != null && app.appInfo != null) {
                app.queryId = getQueryId(view);
                view.setApp(app);

                updateDownloadStatus();
            }
        }
    }

    private void showDetailInfo(DetailInfoView view) {
        if (view != null) {
            WatchApp app = appCache.getAppByKey(view.getRequestParameter());
            if (app != null && app.appInfo != null &&
                    !CollectionUtil.isNullOrEmpty(app.appInfo.getGroups())) {
                view.setApp(app);
            }
        }
    }

    /**
     * The app is set whenever it is cached. Comments are pushed only when the cached comment
     * request belongs to that app's id.
     */
    private void showComments(CommentView view) {
        ListRequest request = appCache.getComments();
        WatchApp app = appCache.getAppByKey(view.getRequestParameter());
        if (app != null) {
            view.setApp(app);
            if (request != null && request.appId == app.appInfo.getAppId()) {
                view.setComments(request.item);
            }
        }
    }

    /**
     * Categories are pushed only when non-empty. The account is pushed every time.
     */
    private void showDiscover(DiscoverView view) {
        if (view != null) {
            ArrayList<Category> categories = appCache.getCategories();
            if (categories != null && categories.size() > 0) {
                view.setCategories(appCache.getCategories());
            }
            view.setAccount(AccountInfo.getAccount());
            updateDownloadStatus();
        }
    }

    private void showHistoryBanner(HistoryBannerView view) {
        if (view != null) {
            List<Badge> badges = appCache.getBanners();
            // An empty banner list is passed as null, so the view gets null for both "none" and
            // "empty".
            if (CollectionUtil.isNullOrEmpty(badges)) {
                view.setBanners(null);
            } else {
                view.setBanners(badges);
            }
        }
    }

    /**
     * Tags each app with this view's query id, searchId -1 and source "rec_sub_list" before
     * showing the group. A missing or childless group is passed as null.
     */
    private void showSubList(SubListView view) {
        if (view != null) {
            AppGroup appGroup = appCache.getSubList();
            if (appGroup != null && !CollectionUtil.isNullOrEmpty(appGroup.getChildren())) {
                List<WatchApp> apps = appGroup.getWatchApps();
                if (apps != null && apps.size() > 0) {
                    for (WatchApp app : apps) {
                        app.queryId = getQueryId(view);
                        app.searchId = -1;
                        app.from = "rec_sub_list";
                    }
                }
                view.setGroup(appGroup);
            } else {
                view.setGroup(null);
            }
        }
    }

    /**
     * The view argument is unused. Both counts are pushed to every APP_MINE view.
     */
    private void showMine(MineView view) {
        updateLocalCount();
        updateDownloadCount();
    }

    private void showDownloadStatus(DownloadStatusView view) {
        updateDownloadStatus();
    }

    private void showSearchMain(SearchMainView view) {
        view.setHistoryItems(SearchHistory.getInstance(context).getAll());
    }

    /**
     * Tags each download with source "down". The list goes to the view as is, even when it is null
     * or empty.
     */
    private void showDownloadList(DownloadListView view) {
        ArrayList<WatchApp> downloadApps = appCache.getDownloadedApps();
        if (downloadApps != null && downloadApps.size() > 0) {
            for (WatchApp app : downloadApps) {
                app.queryId = getQueryId(view);
                app.searchId = -1;
                app.from = "down";
            }
        }
        view.setApps(downloadApps);
    }

    /**
     * Tags installed apps with source "local" and shows them. It adds the "watchmust" group only
     * when that page has items, so an empty page leaves the groups untouched.
     */
    private void showLocalList(LocalListView view) {
        ArrayList<WatchApp> localApps = appCache.getSortedApps();
        if (localApps != null && localApps.size() > 0) {
            for (WatchApp app : localApps) {
                app.queryId = getQueryId(view);
                app.searchId = -1;
                app.from = "local";
            }
        }
        view.setApps(localApps);
        AppPage page = appCache.getPage("watchmust");
        if (page != null && !CollectionUtil.isNullOrEmpty(page.items)) {
            showWatchMust(page.items, view);
        }
    }

    /**
     * Tags items with source "list" and searchId -1, leaving queryId unchanged. An empty or
     * missing page is passed as null.
     */
    private void showAppList(AppListQueryView queryView) {
        String query = queryView.getRequestParameter();
        AppPage page = appCache.getPage(query);

        if (page != null && page.items != null && page.items.size() > 0) {
            for (WatchApp app : page.items) {
                app.searchId = -1;
                app.from = "list";
            }
            queryView.setApps(page.items);
        } else {
            queryView.setApps(null);
        }
    }

    /**
     * Tags items with the view's query id and source "recommend_list". An empty page is passed as
     * null.
     */
    private void showRecommendList(RecommendListView queryView) {
        AppPage page = appCache.getPageForKeys(queryView.getRequestParameter(), queryView.getRecommendType());
        if (page != null && page.items != null && page.items.size() > 0) {
            for (WatchApp app : page.items) {
                app.queryId = getQueryId(queryView);
                app.searchId = -1;
                app.from = "recommend_list";
            }
            queryView.setApps(page.items);
        } else {
            queryView.setApps(null);
        }
    }

    /**
     * The app is set when known. Versions are pushed only when non-empty, so an empty list leaves
     * the view's versions unchanged.
     */
    private void showVersionList(VersionListView view) {
        WatchApp app = appCache.findAppByName(view.getRequestParameter());
        if (app != null && app.appInfo != null) {
            view.setApp(app);
            if (!CollectionUtil.isNullOrEmpty(app.appInfo.getVersions())) {
                view.setVersions(app.appInfo.getVersions());
            }
        }

    }

    /**
     * Tags every app in every group with the view's query id and source "home". No groups are
     * passed as null.
     */
    private void showHome(HomeView view) {
        List<AppGroup> searchList = appCache.getGroups();

        if (!CollectionUtil.isNullOrEmpty(searchList)) {

            Iterator<AppGroup> it = searchList.iterator();
            while (it.hasNext()) {
                AppGroup option = it.next();
                for (WatchApp app : option.getWatchApps()) {
                    app.queryId = getQueryId(view);
                    app.searchId = -1;
                    app.from = "home";
                }
            }

            view.setGroups(searchList);
        } else {
            view.setGroups(null);
        }

    }

    private void showSpecialTopic(SpecialTopicView view) {
        if (view != null) {
            AppDetail appDetail = appCache.getSpecialTopic(view.getRequestParameter());
            if (appDetail != null && !CollectionUtil.isNullOrEmpty(appDetail.getChildren())) {
                view.setSpecialTopic(appDetail);
            } else {
                view.setSpecialTopic(null);
            }
        }
    }


    public void attachNavigator(ActivityNavigatorCallback navigator) {
        setActivity(navigator);
    }

    /**
     * Ignores its argument and clears whichever navigator is set.
     */
    public void detachNavigator(ActivityNavigatorCallback navigator) {
        setActivity(null);
    }

    /**
     * Notifies every AppItemListener of the app's new state. A finished download then triggers
     * installation once, because skipInstall is set before installApk and blocks later calls for
     * the same app. This runs only while at least one query is registered.
     */
    public void updateAppState(WatchApp app) {
        if (!CollectionUtil.isNullOrEmpty(getQueries())) {
            for (AppQueryView view : getQueries()) {
                if (view instanceof AppItemListener) {
                    ((AppItemListener) view).updateApp(app);
                }
            }

            if (DownloadState.Finished == app.downloadState && !app.skipInstall) {
                app.skipInstall = true;
                ApkUtil.installApk(new File(app.apkPath));
            }
        }
    }

    /**
     * Two registrations are needed. Package actions carry a "package:" data URI and need the data
     * scheme, while an IntentFilter with a data scheme would not match the media, locale and
     * configuration broadcasts, which carry no data.
     */
    private void registerPackageReceivers() {
        IntentFilter packageFilter = new IntentFilter(
                Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageFilter);
        IntentFilter sdFilter = new IntentFilter();
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        sdFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        sdFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        sdFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        context.registerReceiver(packageReceiver, sdFilter);
    }

    /**
     * Returns the visibility flag. While visible, it also sets resumePending so that onPause
     * forces a reload.
     */
    @Override
    public boolean isDataLoaded() {
        if (visible) {
            resumePending = true;
        }
        return visible;
    }

    @Override
    public void startBinding() {

    }

    /**
     * Copies the data model's full list into the cache as a shallow clone, so the two list objects
     * differ but share their WatchApp entries. After refreshing the local list, it calls
     * onLocalAppChanged per app, so n installed apps cause n passes over all listeners and counts.
     */
    @Override
    public void bindAllApps(ArrayList<WatchApp> apps) {
        appCache.updateSortedApps(packageReceiver.getAppListStore().allApps == null ?
                null : (ArrayList<WatchApp>) packageReceiver.getAppListStore().allApps.clone());
        refreshQuery(AppQueryType.APP_LOCAL_LIST);

        ArrayList<WatchApp>
                localApps = appCache.getSortedApps();
        if (localApps != null && localApps.size() > 0) {
            for (WatchApp app : localApps) {
                onLocalAppChanged(app);
            }
        }
    }

    /**
     * After the sorted list is updated, newly installed packages are removed from the download
     * list.
     */
    @Override
    public void bindAppsAdded(ArrayList<WatchApp> apps) {
        appCache.updateSortedApps(packageReceiver.getAppListStore().allApps == null ?
                null : (ArrayList<WatchApp>) packageReceiver.getAppListStore().allApps.clone());
        appCache.removeDownloaded(apps);
        refreshQuery(AppQueryType.APP_LOCAL_LIST);
    }

    /**
     * Same refresh as bindAppsAdded, but updated packages go through deleteApps.
     */
    @Override
    public void bindAppsUpdated(ArrayList<WatchApp> apps) {
        appCache.updateSortedApps(packageReceiver.getAppListStore().allApps == null ?
                null : (ArrayList<WatchApp>) packageReceiver.getAppListStore().allApps.clone());
        appCache.deleteApps(apps);
        refreshQuery(AppQueryType.APP_LOCAL_LIST);
    }

    /**
     * Removed packages go to markIdle after the sorted list is refreshed.
     */
    @Override
    public void bindAppsRemoved(ArrayList<WatchApp> apps, boolean replacing) {
        appCache.updateSortedApps(packageReceiver.getAppListStore().allApps == null ?
                null : (ArrayList<WatchApp>) packageReceiver.getAppListStore().allApps.clone());
        appCache.markIdle(apps);
        refreshQuery(AppQueryType.APP_LOCAL_LIST);
    }

    @Override
    public void finishBinding() {

    }

    /**
     * Pushes one app's change to the listeners, the local count and the download-status indicator.
     */
    @Override
    public void onLocalAppChanged(WatchApp app) {
        updateAppState(app);
        updateLocalCount();
        updateDownloadStatus();
    }

    /**
     * Redraws the matching list view. A "watchmust" load also refreshes the recommended group on
     * the local-list view, and the download indicator is recomputed after any list load.
     */
    @Override
    public void onAppListLoaded(String listId) {
        refreshAppList(listId);
        if ("watchmust".equals(listId)) {
            AppQueryView queryView = findQuery(AppQueryType.APP_LOCAL_LIST);
            if (queryView != null) {
                AppPage page = appCache.getPage(listId);
                if (page != null && !CollectionUtil.isNullOrEmpty(page.items)) {
                    showWatchMust(page.items, (LocalListView) queryView);
                }
            }
        }
        updateDownloadStatus();
    }

    /**
     * The loop does not break, so when several views match both package and recommend type, the
     * last one registered gets the list.
     */
    @Override
    public void onRecommendListLoaded(String packageName, String recommendType) {
        AppQueryView queryView = null;
        for (AppQueryView item : getQueries()) {
            if (item instanceof RecommendListView &&
                    TextUtils.equals(item.getRequestParameter(), packageName) &&
                    TextUtils.equals(((RecommendListView) item).getRecommendType(), recommendType)) {
                queryView = item;
            }
        }
        if (queryView != null) {
            showRecommendList((RecommendListView) queryView);
            updateDownloadStatus();
        }
    }

    @Override
    public void onHomePageLoaded() {
        AppQueryView queryView = findQuery(AppQueryType.APP_HOME_PAGE);
        if (queryView != null) {
            onQueryRefresh(queryView);
        }
    }

    /**
     * appEvent.position is the query id of the requesting view. Any registered detail view also
     * gets the app. A registered comment view then reruns loadComments, which refetches when the
     * cached comments belong to another app, and is refreshed.
     */
    @Override
    public void onAppDetailLoaded(AppListManager.AppItemEvent appEvent) {
        AppQueryView view = (AppQueryView) getQuery(appEvent.position);
        AppQueryView detailView = findQuery(AppQueryType.APP_DETAIL);
        if (detailView != null) {
            appEvent.item.queryId = getQueryId(detailView);
            ((DetailView) detailView).setApp(appEvent.item);
        }
        if (view instanceof DetailInfoView) {
            ((DetailInfoView) view).setApp(appEvent.item);
        }
        AppQueryView commentView = findQuery(AppQueryType.APP_COMMENT);
        if (commentView != null) {
            loadComments(commentView.getRequestParameter(), (CommentView) commentView);
            onQueryRefresh(commentView);
        }
    }

    /**
     * Finds the requester by app.queryId. If that view is not a comment view, the first comment
     * view with the same request parameter gets the app instead.
     */
    @Override
    public void onUserCommentLoaded(WatchApp app) {
        AppQueryView view = (AppQueryView) getQuery(app.queryId);
        if (view != null) {
            CommentView commentView = null;
            if (view instanceof CommentView) {
                commentView = (CommentView) view;
            } else {
                for (AppQueryView item : getQueries()) {
                    if (item instanceof CommentView) {
                        if (TextUtils.equals(view.getRequestParameter(), item.getRequestParameter())) {
                            commentView = (CommentView) item;
                            break;
                        }
                    }
                }
            }
            if (commentView != null) {
                commentView.setApp(app);
            }
        }
    }

    @Override
    public void onCommentsLoaded(ListRequest commentEvent) {
        AppQueryView view = (AppQueryView) getQuery(commentEvent.position);
        if (view != null && view instanceof CommentView) {
            ((CommentView) view).setComments(commentEvent.item);
        }
    }

    /**
     * event.position is the requesting view's query id. Each result is tagged with source "search"
     * and the query string, which loadDetailInfo later sends with detail requests. No results are
     * passed as null.
     */
    @Override
    public void onSearchResultLoaded(SearchQuery event) {
        SearchResultView searchResultView = (SearchResultView) getQuery(event.position);
        if (searchResultView != null) {
            ArrayList<WatchApp> apps = null;
            if (event != null && event.results != null && event.results.items != null &&
                    event.results.items.size() > 0) {
                for (WatchApp app : event.results.items) {
                    app.queryId = getQueryId(searchResultView);
                    app.searchId = -1;
                    app.from = "search";
                    app.query = event.query;
                }
                apps = (ArrayList<WatchApp>) event.results.items;
            }
            searchResultView.setApps(apps);
        }
    }

    @Override
    public void onSearchTipsLoaded(List<String> tips) {
        AppQueryView queryView = findQuery(AppQueryType.APP_SEARCH_MAIN);
        if (queryView != null) {
            ((SearchMainView) queryView).setTipItems(tips);
        }
    }

    @Override
    public void onHotwordsLoaded(List<Option> hotwords) {
        AppQueryView queryView = findQuery(AppQueryType.APP_SEARCH_MAIN);
        if (queryView != null) {
            ((SearchMainView) queryView).setHotwordItems(hotwords);
        }
    }

    @Override
    public void onDiscoverLoaded() {
        refreshQuery(AppQueryType.APP_DISCOVER);
    }

    /**
     * The event id is a query id. selected picks the secondary indicator, and enabled shows or
     * hides it.
     */
    @Override
    public void onLoadingStateChanged(ListManagerBase.ActionFlags listenerStartEvent) {
        AppQueryView queryView = (AppQueryView) getQuery(listenerStartEvent.id);
        if (queryView != null) {
            if (listenerStartEvent.selected) {
                queryView.showSecondaryLoadingProgress(listenerStartEvent.enabled);
            } else {
                queryView.showLoadingProgress(listenerStartEvent.enabled);
            }
        }
    }

    /**
     * event.code is used as the query id of the view that should show the message.
     */
    @Override
    public void onLoadError(ListManagerBase.AppStatusEvent event) {
        AppQueryView queryView = (AppQueryView) getQuery(event.code);
        if (queryView != null) {
            queryView.showError(event.message);
        }
    }

    @Override
    public void onDownloadStateChanged(WatchApp app) {
        updateAppState(app);
    }

    /**
     * Progress goes to every AppItemListener. Filtering by app is left to each view.
     */
    @Override
    public void onDownloadProgressChanged(WatchApp app) {
        if (!CollectionUtil.isNullOrEmpty(getQueries())) {
            for (AppQueryView view : getQueries()) {
                if (view instanceof AppItemListener) {
                    ((AppItemListener) view).updateProgress(app);
                }
            }
        }
    }

    @Override
    public void onAppMessage(WatchApp app, String msg) {
        for (AppQueryView view : getQueries()) {
            if (view instanceof AppItemListener) {
                ((AppItemListener) view).showAppMessage(app, msg);
            }
        }
    }

    /**
     * A change in the download lists redraws the download list screen, the mine counts and the
     * status indicator.
     */
    @Override
    public void onDownloadListChanged(int type) {
        refreshQuery(AppQueryType.APP_DOWNLOAD_LIST);
        updateDownloadCount();
        updateDownloadStatus();
    }

    /**
     * Only the first DownloadStatusView is updated. The flag is true when the download list is
     * non-empty or any installed app has loadState 4. For example, no downloads and one local app
     * at loadState 4 gives true.
     */
    private void updateDownloadStatus() {
        AppQueryView downloadStatusView = findDownloadStatusView();
        if (downloadStatusView != null) {
            boolean hasDownloading = false;
            if (appCache.getDownloadedApps() != null &&
                    appCache.getDownloadedApps().size() > 0) {
                hasDownloading = true;
            }
            if (appCache.getSortedApps() != null &&
                    appCache.getSortedApps().size() > 0) {
                for (WatchApp app : appCache.getSortedApps()) {
                    if (app.loadState == 4) {
                        hasDownloading = true;
                        break;
                    }
                }
            }
            ((DownloadStatusView) downloadStatusView).setHasDownloads(hasDownloading);
        }
    }

    /**
     * Pushes the download list size, or 0 when the list is null, to every APP_MINE view.
     */
    private void updateDownloadCount() {
        int downloadListCount = 0;
        if (appCache.getDownloadedApps() != null) {
            downloadListCount = appCache.getDownloadedApps().size();
        }
        for (AppQueryView view : getQueries()) {
            if (view.getAppQueryType() == AppQueryType.APP_MINE) {
                ((MineView) view).setDownloadListCount(downloadListCount);
            }
        }
    }

    /**
     * Counts installed apps whose loadState is 4 and pushes that count to every APP_MINE view.
     */
    private void updateLocalCount() {
        int localListCount = 0;
        ArrayList<WatchApp> localApps = appCache.getSortedApps();
        if (localApps != null && localApps.size() > 0) {

            for (WatchApp app : localApps) {
                if (app.loadState == 4) {
                    localListCount++;
                }
            }
        }
        for (AppQueryView view : getQueries()) {
            if (view.getAppQueryType() == AppQueryType.APP_MINE) {
                ((MineView) view).setLocalListCount(localListCount);
            }
        }
    }

    /**
     * Reached only from the periodic wifi check. The version request runs only for the mms version
     * setting. The update check runs only when installed apps are cached, and both use query id 0.
     */
    private void syncLocalApps() {
        ArrayList<WatchApp> localApps = appCache.getSortedApps();
        if ("wear_version_mms".equals(AppSettings.getInstance(context).getMsVersion())) {
            new WearVersionRequest(false, 0, context, appCache).start();
        }
        if (localApps != null && localApps.size() > 0) {
            new UpdateCheckRequest(context, downloadManager, 0, localApps, appCache).start();
        }
    }

    /**
     * Set by isDataLoaded while visible and consumed by onPause.
     */
    private boolean resumePending;

    /**
     * Reports whether the wifi network is currently connected. Other connected transports do not
     * count.
     */
    private boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onHistoryBannerLoaded() {
        refreshQuery(AppQueryType.APP_HISTORY_BANNER);
    }

    @Override
    public void onSubListLoaded() {
        refreshQuery(AppQueryType.APP_SUB_LIST);
    }

    /**
     * Finds the version list view by the app's package name, matching the parameter used in
     * loadVersionList.
     */
    @Override
    public void onVersionListLoaded(WatchApp app) {
        AppQueryView queryView = findQuery(AppQueryType.APP_VERSION_LIST, app.appInfo.getPackageName());
        if (queryView != null) {
            ((VersionListView) queryView).setApp(app);
            ((VersionListView) queryView).setVersions(app.appInfo.getVersions());
        }
    }

    /**
     * Refreshes only the view whose parameter equals the loaded topic id.
     */
    @Override
    public void onSpecialTopicLoaded(String sid) {
        AppQueryView view = findQuery(AppQueryType.SPECIAL_TOPIC, sid);
        if (view != null) {
            onQueryRefresh(view);
        }
    }

    /**
     * Every APP_PAID view gets the same cached paid list.
     */
    @Override
    public void onPaidListLoaded() {
        for (AppQueryView view : getQueries()) {
            if (view.getAppQueryType() == AppQueryType.APP_PAID) {
                List<WatchApp> paids = appCache.getPaidApps();
                ((PaidListView) view).setApps(paids);
            }
        }
    }

    /**
     * ptid is the query id of the comment view that reached the end of its comments.
     */
    @Override
    public void onCommentsEnd(int ptid) {
        CommentView commentView = (CommentView) getQuery(ptid);
        if (commentView != null) {
            commentView.showNoMoreComments();
        }
    }

    /**
     * Redraws every local-list view, not just the first one.
     */
    @Override
    public void onLocalListChanged() {
        for (AppQueryView view : getQueries()) {
            if (view.getAppQueryType() == AppQueryType.APP_LOCAL_LIST) {
                showLocalList((LocalListView) view);
            }
        }
    }

    public interface EmptyView extends AppQueryView {

    }

    public interface DownloadListView extends AppListQueryView {

    }

    /**
     * Base for list screens. Each setApps receives a tagged list or null.
     */
    public interface AppListQueryView extends AppItemListener {
        void setApps(List<WatchApp> list);
    }

    public interface RecommendListView extends AppListQueryView {
        String getRecommendType();
    }

    public interface LocalListView extends AppListQueryView {
        void setRecommendedGroups(List<AppGroup> appGroup);
    }

    public interface SearchMainView extends AppQueryView {
        void setHistoryItems(List<String> histories);

        void setHotwordItems(List<Option> hotwords);

        void setTipItems(List<String> tips);
    }

    public interface SearchResultView extends AppListQueryView {

    }

    public interface MineView extends AppQueryView {
        void setDownloadListCount(int size);

        void setLocalListCount(int size);
    }

    /**
     * Implemented directly, and also through DiscoverView and DetailView, so
     * findDownloadStatusView may return any of these.
     */
    public interface DownloadStatusView extends AppQueryView {
        void setHasDownloads(boolean show);
    }

    public interface PaidListView extends AppListQueryView {
        void showLogin();
    }

    public interface SpecialTopicView extends AppItemListener {
        void setSpecialTopic(AppDetail appDetail);
    }

    public interface DiscoverView extends DownloadStatusView, AppQueryView {
        void setAccount(Account account);

        void setCategories(List<Category> categories);
    }

    public interface DetailInfoView extends AppQueryView {
        void setApp(WatchApp app);
    }

    public interface DetailView extends DownloadStatusView, AppItemListener {
        void setApp(WatchApp app);
    }

    public interface HistoryBannerView extends AppQueryView {
        void setBanners(List<Badge> badges);
    }

    public interface SubListView extends AppItemListener {
        void setGroup(AppGroup appGroup);
    }

    public interface HomeView extends AppItemListener {
        void setGroups(List<AppGroup> options);
    }

    /**
     * Views of this type receive app state, progress and messages from updateAppState,
     * onDownloadProgressChanged and onAppMessage.
     */
    public interface AppItemListener extends AppQueryView {
        void showAppMessage(WatchApp app, String msg);

        void updateApp(WatchApp app);

        void updateProgress(WatchApp app);
    }

    public interface VersionListView extends AppQueryView {
        void setApp(WatchApp app);

        void setVersions(List<AppInfo> appInfos);
    }

    /**
     * setComments receives the Ranking held by the cached comment request, and showNoMoreComments
     * comes from onCommentsEnd.
     */
    public interface CommentView extends AppQueryView {
        void showNoMoreComments();

        void setComments(Ranking comments);

        void setApp(WatchApp app);
    }

}
