/*
 * Keeps the app store's in-memory state: cached apps, browse pages, groups, categories, banners,
 * comments, the search query, the download list, the sorted local-app list, paid apps and special
 * topics. Most setters store their data and then post a message on OBSERVER_APP_STATE whose
 * callback tells AppListView observers what changed, so views read the new state back through the
 * getters. appsByPackage is the shared index. putApp, updateSortedApps and setDownloads all add to
 * it, and the last two reuse and mutate a WatchApp already held for a package, so one object per
 * package can appear in several lists at once. reset drops most of this state without notifying
 * anyone.
 */
package com.torsazo.appstore.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.convert.AppEntityConverter;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.messagemgr.MessageManager.MessageObserver;
import com.torsazo.appstore.core.view.AppActionView;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.database.LocalAppEntity;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.entity.Category;
import com.torsazo.appstore.entity.ListType;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.download.DownloadState;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * An AppList manager supporting backing the list of downloads, as well as
 * generic browsing nav lists.
 */
public class AppListManager extends ListManagerBase {
    /**
     * Pages keyed by a plain id, by "key_key2" from joinKeys, or by "key_index" from
     * putSpecialTopic.
     */
    private HashMap<String, AppPage> pageMap;
    /**
     * Filled only by putApp, keyed by the app id from appInfo. getAppById and digit-only keys in
     * getAppByKey read it.
     */
    private SparseArray<WatchApp> appsById;
    /**
     * Keyed by package name. When a package is already present, updateSortedApps and setDownloads
     * update the existing WatchApp in place instead of replacing it.
     */
    private HashMap<String, WatchApp> appsByPackage;

    /**
     * Rebuilt by updateSortedApps from objects taken from or added to appsByPackage.
     */
    private ArrayList<WatchApp> sortedApps;
    /**
     * Grows through setDownloads and shrinks through removeDownloaded.
     */
    private ArrayList<WatchApp> downloadedApps;
    /**
     * setPaidApps clears and refills this same instance, so a list obtained from getPaidApps sees
     * the new contents.
     */
    private ArrayList<WatchApp> paidApps;

    /**
     * Holds copies built by setGroups, not the caller's groups.
     */
    private List<AppGroup> groups;
    private ArrayList<Category> categories;
    private List<Badge> banners;
    private AppGroup subList;

    private SearchQuery query;
    private ListRequest comments;

    private Context context;
    /**
     * Keyed by the key given to putSpecialTopic. Values are the AppDetail objects whose children
     * that method rewrote.
     */
    private HashMap<String, AppDetail> specialTopics;
    @SuppressLint("UseSparseArrays")
    public AppListManager(Context context) {
        pageMap = new HashMap<String, AppPage>();
        appsById = new SparseArray<WatchApp>();
        appsByPackage = new HashMap<String, WatchApp>();
        downloadedApps = new ArrayList<WatchApp>();
        sortedApps = new ArrayList<WatchApp>();
        paidApps = new ArrayList<WatchApp>();
        specialTopics = new HashMap<String, AppDetail>();
        this.context = context;
    }

    /**
     * The callback reads this.query when it runs, not the argument, so if delivery is deferred and
     * setQuery is called again first, observers see the newer query.
     */
    public void setQuery(final SearchQuery query) {
        this.query = query;

        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onSearchResultLoaded(AppListManager.this.query);
            }
        });
    }

    public SearchQuery getQuery() {
        return query;
    }

    /**
     * Forwards the event to observers as a load error; nothing is stored.
     */
    public void postStatus(final AppStatusEvent event) {
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onLoadError(event);
            }
        });
    }

    public void postFlags(final ActionFlags flags) {
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onLoadingStateChanged(flags);
            }
        });
    }

    /**
     * Apps without appInfo are ignored, because both index keys come from it. A later app with the
     * same package name or id replaces the earlier entry in that index.
     */
    public void putApp(final WatchApp app) {
        if (app != null) {
            if (app.appInfo != null) {
                appsByPackage.put(app.appInfo.getPackageName(), app);
                appsById.put(app.appInfo.getAppId(), app);
            }
        }
    }

    /**
     * A digit-only key such as "1024" is parsed and looked up by id; any other key is treated as a
     * package name.
     */
    public WatchApp getAppByKey(final String key) {
        return TextUtils.isDigitsOnly(key) ? getAppById(Integer.valueOf(key)) : findAppByName(key);
    }

    /**
     * Returns null without a lookup when the map is empty or the name is null or empty.
     */
    public WatchApp findAppByName(final String name) {
        return appsByPackage.size() == 0 || TextUtils.isEmpty(name) ? null : appsByPackage
                .get(name);
    }

    public WatchApp getAppById(final int id) {
        return appsById.get(id);
    }

    /**
     * The groups argument must not be null. Groups with no children are skipped. Every other group
     * is copied with its id, type and title, and its children are added to the copy: "type_app"
     * nodes are converted to WatchApp, and other nodes are kept as they are. The previous groups
     * list is replaced, and no observer message is posted.
     */
    public void setGroups(final List<AppGroup> groups, final AppEntityConverter converter) {
        this.groups = new ArrayList<AppGroup>();
        for (final AppGroup group : groups) {
            if (group.getChildCount() > 0) {
                final AppGroup copy = new AppGroup();
                copy.setId(group.getId());
                copy.setType(group.getType());
                copy.setGroupTitle(group.getGroupTitle());

                for (final Node node : group.getChildren()) {

                    if ("type_app".equals(node.getType())) {
                        // The cast relies on every node of type "type_app" being an AppInfo.
                        final AppInfo app = (AppInfo) node;
                        copy.addChild(converter.convert(app));
                    } else {
                        copy.addChild(node);
                    }
                }

                this.groups.add(copy);
            }
        }

    }

    /**
     * Observers get the same key back in onAppListLoaded and can fetch the page with getPage(key).
     */
    public void putPage(final String key, final AppPage page) {
        pageMap.put(key, page);

        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onAppListLoaded(key);
            }
        });
    }

    /**
     * Stored under joinKeys(key, key2). Observers get both parts and read the page back with
     * getPageForKeys.
     */
    public void putPageForKeys(final String key, final String key2, final AppPage page) {
        pageMap.put(joinKeys(key, key2), page);
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onRecommendListLoaded(key, key2);
            }
        });
    }

    public void setComments(final ListRequest item) {
        comments = item;
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                // Like setQuery, this reads the field when delivered rather than the argument.
                observer.onCommentsLoaded(comments);
            }
        });
    }

    public ListRequest getComments() {
        return comments;
    }

    public AppPage getPage(final String pageId) {
        return pageMap.get(pageId);
    }

    public AppPage getPageForKeys(final String key, final String key2) {
        return pageMap.get(joinKeys(key, key2));
    }

    /**
     * For example, ("rank", "3") gives "rank_3". This is the same format putSpecialTopic uses, so
     * getPageForKeys(key, "2") finds its page for group index 2.
     */
    private String joinKeys(final String key, final String key2) {
        return key + "_" + key2;
    }

    public List<AppGroup> getGroups() {
        return groups;
    }

    public ArrayList<Category> getCategories() {
        return categories;
    }

    public void setCategories(final List<Category> categories) {
        // A null or empty list leaves the previous categories in place; otherwise they are copied.
        if (categories != null && categories.size() > 0) {
            this.categories = new ArrayList<Category>(categories);
        }
    }

    public List<Badge> getBanners() {
        return banners;
    }

    public void setBanners(final List<Badge> banners) {
        // A reload that brings no banners clears the old ones.
        this.banners = banners != null && banners.size() > 0 ? new ArrayList<Badge>(banners) : null;
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onHistoryBannerLoaded();
            }
        });
    }

    public AppGroup getSubList() {
        return subList;
    }

    /**
     * Replaces the single sub-list and then tells observers through onSubListLoaded.
     */
    public void setSubList(final AppGroup item) {
        subList = item;
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onSubListLoaded();
            }
        });
    }

    /**
     * removeDownloaded, markIdle and setPaidApps call this once for each app they touch, so each
     * one posts its own message.
     */
    public void notifyAppChanged(final WatchApp app) {
        MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageObserver<AppListView>() {
            @Override
            public void onMessage() {
                observer.onLocalAppChanged(app);
            }
        });
    }

    /**
     * Each input app is matched by packageName. A known app gets the new version, label and icon
     * copied onto the existing object. An unknown app gets loadState 1 and is registered in
     * appsByPackage. The clear runs first and empties the old instance, which getSortedApps
     * callers may still hold. With null or empty input, that emptied list remains as the result.
     */
    public void updateSortedApps(final ArrayList<WatchApp> apps) {
        if (sortedApps != null) {
            sortedApps.clear();
        }

        if (apps != null && apps.size() > 0) {
            sortedApps = new ArrayList<WatchApp>();

            for (final WatchApp fresh : apps) {
                final WatchApp old = appsByPackage.get(fresh.packageName);

                if (old != null) {
                    // For example, appInfo versionCode 10 and fresh versionCode 12 gives loadState 1, while
                    // appInfo versionCode 12 and fresh versionCode 10 gives 4. Without appInfo the state is 1.
                    if (old.appInfo == null || old.appInfo.getVersionCode() <= fresh.versionCode) {
                        old.loadState = 1;
                    } else {
                        old.loadState = 4;
                    }
                    // Only these five fields are copied. Download and local-entity fields on the
                    // old object stay as they were.
                    old.versionCode = fresh.versionCode;
                    old.versionName = fresh.versionName;
                    old.label = fresh.label;
                    old.icon = fresh.icon;
                    old.packageName = fresh.packageName;
                    sortedApps.add(old);
                } else {
                    fresh.loadState = 1;
                    // The new app goes into appsByPackage only; appsById is not updated here.
                    appsByPackage.put(fresh.packageName, fresh);
                    sortedApps.add(fresh);
                }
            }

            // Collections.sort is stable and StateComparator only separates state 4 from the rest,
            // so input order holds inside each part. For example, A1, B4, C1, D4 sorts to B, D, A,
            // C.
            Collections.sort(sortedApps, new StateComparator());
        }
    }

    /**
     * Each input app is resolved by package name to the cached object. If that object is in the
     * download list, it is removed, reported to StatsTracker, may have its APK file deleted, and
     * loses its downloadState.
     */
    public void removeDownloaded(final ArrayList<WatchApp> apps) {
        boolean itemsRemoved = false;

        for (final WatchApp app : apps) {
            final WatchApp cached = findAppByName(app.packageName);
            if (cached != null) {
                if (downloadedApps.contains(cached)) {
                    downloadedApps.remove(cached);
                    StatsTracker.getInstance().onAppRemoved(cached.appInfo);
                    // apkPath holds the APK path set in setDownloads. The file is deleted only
                    // when the setting allows it and the file exists.
                    File file = new File(cached.apkPath);
                    if (AppSettings.getInstance(context).isDeleteApkWhenInstalled()
                            && file.exists()) {
                        file.delete();
                    }
                    cached.downloadState = null;

                    itemsRemoved = true;
                }

                // Every cached match is notified, whether or not it was in the download list.
                notifyAppChanged(cached);
            }
        }

        // A single OBSERVER_DOWNLOAD message is posted per call, only if at least one app left the
        // download list.
        if (itemsRemoved) {
            MessageManager.getInstance().post(MessageID.OBSERVER_DOWNLOAD, new MessageObserver<AppActionView>() {
                @Override
                public void onMessage() {
                    observer.onDownloadListChanged(1);
                }
            });
        }
    }

    public void deleteApps(final ArrayList<WatchApp> apps) {
        // Behaves exactly like removeDownloaded.
        removeDownloaded(apps);
    }

    public void markIdle(final ArrayList<WatchApp> apps) {
        for (final WatchApp app : apps) {
            final WatchApp cached = findAppByName(app.packageName);
            if (cached != null) {
                // Sets load state 0 on each cached match. Packages not in appsByPackage are
                // skipped without notice.
                cached.loadState = 0;
                notifyAppChanged(cached);
            }
        }
    }

    public void setDownloads(final List<LocalAppEntity> dbApps, final ListType type) {
        // Adds to the download list; the caller clears it before loading both list types.
        if (dbApps == null || dbApps.size() <= 0) {
            return;
        }

        final DownloadState state;
        // Finished records get DownloadState.Finished and unfinished ones get Failed. Any other
        // ListType returns before anything is touched.
        if (type.ordinal() == ListType.LIST_APP_DOWNLOAD_FINISHED.ordinal()) {
            state = DownloadState.Finished;
        } else if (type.ordinal() == ListType.LIST_APP_DOWNLOAD_UNFINISHED.ordinal()) {
            state = DownloadState.Failed;
        } else {
            return;
        }

        WatchApp app;

        for (final LocalAppEntity dba : dbApps) {
            // An existing cached app is reused so the download list shares its object. Otherwise a
            // new WatchApp is created and registered by package name, but not by id.
            app = appsByPackage.get(dba.getPackageName());

            if (app != null) {
                app.localEntity = dba;
                app.downloadState = state;
                app.listType = type;
                downloadedApps.add(app);
            } else {
                app = new WatchApp();
                app.localEntity = dba;
                app.downloadState = state;
                app.listType = type;
                appsByPackage.put(dba.getPackageName(), app);
                downloadedApps.add(app);
            }

            // appInfo is built from the database record only when missing; downloadUrl and
            // apkPath below both depend on it.
            if (app.appInfo == null) {
                app.appInfo = WatchApp.fromRecord(dba);
            }
            // Both the URL and the path are recomputed on every call, even when appInfo already
            // existed. The version code is passed as text, for example 12 becomes "12".
            app.downloadUrl = AppRequestManager.getInstance().buildDownloadUrlWithVersion(app.appInfo,
                    String.valueOf(app.appInfo.getVersionCode()));
            app.apkPath = WatchApp.getApkFilePath(app.appInfo.getPackageName(),
                   app.appInfo.getVersionName());
        }
    }

    public void reset() {
        // paidApps and specialTopics are not cleared. Lists returned by getters for the other
        // collections are emptied in place.
        pageMap.clear();
        appsById.clear();
        appsByPackage.clear();
        downloadedApps.clear();
        sortedApps.clear();;

        if (groups != null) {
            groups.clear();
            groups = null;
        }

        // categories is set to null without clearing, so a list already taken from getCategories
        // keeps its items.
        categories = null;
        comments = null;
        query = null;

        if (banners != null) {
            banners.clear();
            banners = null;
        }

        subList = null;
    }

    public ArrayList<WatchApp> getSortedApps() {
        return sortedApps;
    }

    public ArrayList<WatchApp> getDownloadedApps() {
        return downloadedApps;
    }

    /**
     * Child i of pagedResult must be an AppGroup. For each child with items, this builds a copy
     * holding the converted apps and an AppPage of the same WatchApp objects. The page is stored
     * under key + "_" + i, where i is the index in the original children. No observer message is
     * posted.
     */
    public void putSpecialTopic(final String key, final AppDetail pagedResult,
            final AppEntityConverter converter) {
        final List<AppGroup> groups = new ArrayList<AppGroup>();

        for (int i = 0; i < pagedResult.getChildren().size(); i++) {
            AppGroup group = (AppGroup) pagedResult.getChildren().get(i);
            final AppPage page = new AppPage();
            page.items = new ArrayList<WatchApp>();
            // Empty groups get no page and no copy. For example, children sized 3, 0, 2 under
            // "topic" give pages "topic_0" and "topic_2" and only two groups.
            if (group.getChildCount() > 0) {
                final AppGroup copy = new AppGroup();
                copy.setId(group.getId());
                copy.setType(group.getType());
                copy.setGroupTitle(group.getGroupTitle());

                for (final Node node : group.getChildren()) {
                    // Non-app nodes are dropped here, unlike in setGroups.
                    if ("type_app".equals(node.getType())) {
                        final AppInfo app = (AppInfo) node;
                        final WatchApp entity = converter.convert(app);
                        copy.addChild(entity);
                        page.items.add(entity);
                    }
                }
                groups.add(copy);

                pageMap.put(key + "_" + i, page);
            }
        }
        // This rewrites the caller's AppDetail in place, and getSpecialTopic later returns that
        // same object.
        pagedResult.clearChildren();
        pagedResult.addChildren(groups);

        specialTopics.put(key, pagedResult);
    }

    public AppDetail getSpecialTopic(final String key) {
        return specialTopics.get(key);
    }

    public void setPaidApps(final List<WatchApp> apps) {
        // Null or empty input leaves the list empty and sends no notifications. Otherwise each new
        // paid app is announced through notifyAppChanged.
        paidApps.clear();

        if (!CollectionUtil.isNullOrEmpty(apps)) {
            paidApps.addAll(apps);
            for (final WatchApp app : paidApps) {
                notifyAppChanged(app);
            }
        }
    }

    public List<WatchApp> getPaidApps() {
        return paidApps;
    }

    /**
     * The query text is required to be non-null. results starts as null.
     */
    public static class SearchQuery extends RequestBase {
        public final String query;
        public PagedResult<WatchApp> results;

        public SearchQuery(final String query, final int position) {
            super(position);
            this.query = Preconditions.checkNotNull(query, "query cannot be null");
        }
    }

    public static class AppItemEvent extends ItemEvent<WatchApp> {
        public AppItemEvent(final int position, final WatchApp item) {
            super(position, item);
        }
    }

    public static class AppPage extends PagedResult<WatchApp> {
    }

    /**
     * Carries a Ranking plus appId and page fields for a comments request. setComments and
     * getComments store and return it as a whole.
     */
    public static class ListRequest extends RequestBase {
        public Ranking item;
        public int appId;
        public int page;

        public ListRequest(final int position, final Ranking item) {
            super(position);
            this.item = item;
        }

    }

    public static class StateComparator implements Comparator<WatchApp> {

        @Override
        public int compare(final WatchApp object1, final WatchApp object2) {
            return compareState(object1, object2);
        }

        // apps with load state 4 sort first
        public final int compareState(final WatchApp p, final WatchApp n) {
            // Returns -1 when only p has state 4, 1 when only n has, and 0 otherwise. For example,
            // 4 vs 1 gives -1, and 1 vs 0 gives 0, so all non-4 states count as equal.
            final int result;
            if (p.loadState != n.loadState) {
                if (p.loadState == 4) {
                    result = -1;
                } else if (n.loadState == 4) {
                    result = 1;
                } else {
                    result = 0;
                }
            } else {
                result = 0;
            }
            return result;
        }
    }
}
