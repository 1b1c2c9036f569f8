/*
 * Drives the AppListController built by TorsazoStoreApp.initServices through small Screen classes
 * in place of real views. Each screen names a query type and a parameter, and controller.attach
 * starts its load. The controller answers through the view callbacks, which the screens only store
 * in fields. Tests call waitFor, which runs the main looper until a condition on those fields
 * holds, and some also check the paths the StoreServer recorded. setUp writes the host setting,
 * the edition and an account before initServices, so the controller built there starts from them.
 */
package com.torsazo.appstore.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.appstore.AppStart;
import com.torsazo.appstore.R;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.account.util.AccountStore;
import com.torsazo.appstore.database.InnerListDao;
import com.torsazo.appstore.database.InnerListEntity;
import com.torsazo.appstore.database.LocalAppEntity;
import com.torsazo.appstore.entity.AppDetail;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.ListType;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.util.ApiConfig;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.assistant.account.data.info.AccountInfo;
import com.torsazo.stub.server.StoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The screens' data jobs through the controller that TorsazoStoreApp.initServices creates, with the
 * "server_host" setting pointing at the stand-in store server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppListControllerTest {

    /**
     * Packages in the server's data. Compass has app id 101, as detailIsLoadedByPackage checks.
     */
    private static final String COMPASS = "com.example.watch.compass";
    private static final String SNAKE = "com.example.watch.snake";

    private StoreServer server;
    private TorsazoStoreApp app;
    private AppListController controller;

    @Before
    public void setUp() throws Exception {
        server = StoreServer.start();
        app = (TorsazoStoreApp) RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host is in place before the services are built
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ApiConfig.SERVER_HOST, server.host()).commit();
        // an edition is chosen, so the controller sets its own hosts: the setting must still win
        AppSettings.getInstance(app).setMsVersion("wear_version_mms");
        // Every test starts from a blank AccountInfo. The comment test replaces it with one that
        // has a session.
        AccountStore.getInstance(app).write(new AccountInfo());
        // AppRequestManager is a static singleton that an earlier test may have built
        ApiConfig.applyServerHost(app);
        AppStart.endLastProcess();
        app.initServices();
        // All tests attach their screens to this one controller.
        controller = app.getUserController();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void homeViewReceivesTheHomePageGroups() throws Exception {
        final HomeScreen view = new HomeScreen();
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.groups != null;
            }
        });
        List<String> names = new ArrayList<>();
        for (AppGroup group : view.groups) {
            for (WatchApp watchApp : group.getWatchApps()) {
                // The name shown for each app comes from getReleaseNotes here; the detail test
                // reads "Compass" the same way.
                names.add(watchApp.appInfo.getReleaseNotes());
            }
        }
        assertTrue(names.toString(), names.contains("Compass"));
    }

    @Test
    public void appListPagesOnAndStopsAtTheEnd() throws Exception {
        final ListScreen view = new ListScreen(AppQueryType.APP_LIST, "hot_download");
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.apps != null;
            }
        });
        // The first page of the list holds six apps.
        assertEquals(6, view.apps.size());

        view.actions.loadMore(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // loading is already FALSE after the first page, so the request path is checked
                // too, to know that page 2 was asked for and answered.
                return requested("/api/applist/hot_download/2/20/") && view.loading == Boolean.FALSE;
            }
        });
        // page 2 lies past the end: nothing is added and page 1 is not repeated
        assertEquals(6, view.apps.size());
    }

    @Test
    public void recommendationsStartAtTheFirstPage() throws Exception {
        final RecommendScreen view = new RecommendScreen();
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.apps != null;
            }
        });
        // The screen asks for the "similar" group of app 101; any app in it means the first page
        // came back.
        assertFalse(view.apps.isEmpty());
    }

    @Test
    public void searchFindsAnAppByName() throws Exception {
        final ListScreen view = new ListScreen(AppQueryType.APP_SEARCH_RESULT, null);
        controller.attach(view);
        // "compa" is part of Compass's name, and the result must hold only that app.
        view.actions.search("compa", view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.apps != null;
            }
        });
        assertEquals(1, view.apps.size());
        assertEquals(COMPASS, view.apps.get(0).getPackageName());
    }

    @Test
    public void detailIsLoadedByPackage() throws Exception {
        WatchApp detail = loadDetail(COMPASS);
        // The detail is fetched by package name and must carry the id and name from the server's
        // data.
        assertEquals(101, detail.appInfo.getAppId());
        assertEquals("Compass", detail.appInfo.getReleaseNotes());
    }

    @Test
    public void submittedCommentComesBackInTheCommentList() throws Exception {
        AccountInfo login = new AccountInfo();
        // The session id and account id match the session entry put on the server below, so the
        // server takes the comment as coming from uid 3001.
        login.sessionId = "session-1";
        login.account.accountId = "3001";
        AccountStore.getInstance(app).write(login);
        JSONObject session = new JSONObject();
        session.put("uid", 3001);
        session.put("nickname", "Me");
        server.data().sessions().put("session-1", session);
        loadDetail(COMPASS);
        final CommentScreen view = new CommentScreen();
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The server holds two comments for Compass before the new one is sent.
                return view.comments != null && view.comments.getSlots().size() == 2;
            }
        });

        Slot comment = new Slot();
        // Columns and weight carry the same numbers as Compass's app id and the session's uid.
        comment.setColumns(101);
        comment.setWeight(3001);
        comment.setTitle("Points true");
        comment.setRank(5);
        view.actions.submitComment(comment, view);
        // This passes once the reloaded list holds the new title. A comment that never appears
        // fails by timeout.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Slot slot : view.comments.getSlots()) {
                    if ("Points true".equals(slot.getTitle())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void serverErrorReachesTheViewsErrorCallback() throws Exception {
        // No app on the server has this package, and the error callback must receive the get_fail
        // text.
        final DetailScreen view = new DetailScreen("com.example.none");
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.error != null;
            }
        });
        assertEquals(app.getString(R.string.get_fail), view.error);
    }

    @Test
    public void restoredDownloadsKeepFinishedAndUnfinishedApps() throws Exception {
        final InnerListDao lists = app.getDatabase().getInnerListDao();
        // the start has created both download lists
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return lists.count() == 2;
            }
        });
        // A finished download whose apk file exists at the path WatchApp.getApkFilePath gives.
        app.getDatabase().getLocalAppDao().insert(new LocalAppEntity(null, 101,
                listId(lists, ListType.LIST_APP_DOWNLOAD_FINISHED), "Northpoint", "Compass", null, null, null,
                COMPASS, "1.2.0", 1000L, 3, "md5"));
        File apk = new File(WatchApp.getApkFilePath(COMPASS, "1.2.0"));
        apk.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so a file left from another run
        // fails the test here.
        assertTrue(apk.createNewFile());
        // An unfinished download with no file. Both entries must show in the download list.
        app.getDatabase().getLocalAppDao().insert(new LocalAppEntity(null, 107,
                listId(lists, ListType.LIST_APP_DOWNLOAD_UNFINISHED), "Pixel", "Snake", null, null, null,
                SNAKE, "1.0.0", 1000L, 1, "md5"));

        final DownloadScreen view = new DownloadScreen();
        controller.attach(view);
        // reloadConfig makes the controller read the download lists again after the rows were
        // inserted.
        view.actions.reloadConfig();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.apps != null && view.apps.size() == 2;
            }
        });
    }

    @Test
    public void localListIsRedrawnWhenAWatchAppIsInstalled() throws Exception {
        final LocalScreen view = new LocalScreen();
        controller.attach(view);
        PackageInfo info = new PackageInfo();
        info.packageName = SNAKE;
        info.versionName = "1.0.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SNAKE;
        info.applicationInfo.metaData = new Bundle();
        // Unlike the unlisted package in failedRequestsEndTheirLoadingMarks, this one has the
        // "com.torsazo.ticwear.app" metadata entry and must show in the local list.
        info.applicationInfo.metaData.putInt("com.torsazo.ticwear.app", 1);
        shadowOf(app.getPackageManager()).installPackage(info);
        // Installing through the shadow package manager sends no broadcast, so the test sends the
        // package-added one itself.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + SNAKE)));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (view.apps != null) {
                    for (WatchApp watchApp : view.apps) {
                        if (SNAKE.equals(watchApp.getPackageName())) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void failedRequestsEndTheirLoadingMarks() throws Exception {
        // The list and comment screens must finish their first load before the server goes down,
        // so that their later pages are what fails.
        final ListScreen list = new ListScreen(AppQueryType.APP_LIST, "hot_download");
        controller.attach(list);
        loadDetail(COMPASS);
        final CommentScreen comments = new CommentScreen();
        controller.attach(comments);
        final ListScreen versions = new ListScreen(AppQueryType.APP_LIST, "ticwear_version");
        controller.attach(versions);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.watch.unlisted";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.metaData = new Bundle();
        // A package without the metadata entry, installed while checkWearVersion runs below.
        shadowOf(app.getPackageManager()).installPackage(info);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.apps != null && comments.comments != null;
            }
        });

        // the network goes: a later page of a list and of the comments, and a check of the
        // installed apps' versions fail
        server.stop();
        // With the server stopped, each of these three requests fails.
        list.actions.loadMore(list);
        comments.actions.loadMoreComments(comments);
        versions.actions.checkWearVersion(versions);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list and comment screens must report an error. The version check is only
                // waited on until its loading mark clears.
                return list.error != null && comments.error != null && versions.loading == Boolean.FALSE;
            }
        });
        // loadingMore is FALSE only if the failing paths call showSecondaryLoadingProgress(false).
        assertEquals(Boolean.FALSE, list.loadingMore);
        assertEquals(Boolean.FALSE, comments.loadingMore);
    }

    @Test
    public void topicWithoutCategoriesEndsItsLoading() throws Exception {
        // A copy of the first topic, with id 2 and no "cate_list". The test only requires the
        // loading mark to clear for it.
        JSONObject topic = (JSONObject) server.data().topics().getJSONObject(0).clone();
        topic.put("id", 2);
        topic.remove("cate_list");
        server.data().topics().add(topic);
        final TopicScreen view = new TopicScreen("2");
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.loading == Boolean.FALSE;
            }
        });
    }

    @Test
    public void storeApiIsReachedOverHttpsWithoutTheServerSetting() {
        // With the setting removed, the download URL must use https. No request is made.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove(ApiConfig.SERVER_HOST).commit();
        String url = AppRequestManager.getInstance().buildDownloadUrl(new AppInfo());
        assertTrue(url, url.startsWith("https://"));
    }

    private static int listId(InnerListDao lists, ListType type) {
        InnerListEntity list = lists.queryBuilder().where(InnerListDao.Properties.Type.eq(type.toString())).unique();
        // The list id is read as an int, the type the LocalAppEntity constructor takes.
        return list.getId().intValue();
    }

    private WatchApp loadDetail(String packageName) throws Exception {
        final DetailScreen view = new DetailScreen(packageName);
        controller.attach(view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return view.app != null;
            }
        });
        return view.app;
    }

    private boolean requested(String path) {
        // Requests are matched on the exact path, trailing slash included.
        for (StoreServer.Request request : server.requests()) {
            if (request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // The wait gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        // The looper is run once before the first check, so callbacks that are already queued have
        // run.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Results come from background threads. Waking the main thread and then idling the
            // looper runs what they have posted.
            AppStart.wakeMainThread();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A screen as the controller sees it, keeping what it is handed.
     */
    abstract static class Screen implements AppListController.AppQueryView {
        /**
         * Fields read by the tests. The Boolean marks stay null until the controller first calls
         * them, so the waits compare with Boolean.FALSE.
         */
        final AppQueryType type;
        final String parameter;
        AppListController.ItemActions actions;
        Boolean loading;
        Boolean loadingMore;
        String error;

        Screen(AppQueryType type, String parameter) {
            this.type = type;
            this.parameter = parameter;
        }

        public void setCallbacks(Object callbacks) {
            // The controller hands over its actions through this call. Tests use actions only
            // after attach.
            actions = (AppListController.ItemActions) callbacks;
        }

        public boolean isModal() {
            return false;
        }

        public AppQueryType getAppQueryType() {
            return type;
        }

        public String getRequestParameter() {
            return parameter;
        }

        public void showLoadingProgress(boolean show) {
            loading = show;
        }

        public void showSecondaryLoadingProgress(boolean show) {
            // Page loads update both marks, so a wait on loading also covers a later page.
            loading = show;
            loadingMore = show;
        }

        public void showError(String error) {
            this.error = error;
        }

        public void showAppMessage(WatchApp app, String msg) {
        }

        public void updateApp(WatchApp app) {
        }

        public void updateProgress(WatchApp app) {
        }
    }

    static class ListScreen extends Screen implements AppListController.SearchResultView {
        List<WatchApp> apps;

        ListScreen(AppQueryType type, String parameter) {
            super(type, parameter);
        }

        /**
         * Each call replaces the list, so the size is that of the last list delivered.
         */
        public void setApps(List<WatchApp> list) {
            apps = list;
        }
    }

    /**
     * As the detail page opens it: the group type as the parameter, the app id as the type.
     */
    static class RecommendScreen extends ListScreen implements AppListController.RecommendListView {
        RecommendScreen() {
            super(AppQueryType.RECOMMEND_LIST, "similar");
        }

        public String getRecommendType() {
            // The id of Compass, passed where the controller asks for the recommendation type.
            return "101";
        }
    }

    static class DownloadScreen extends ListScreen implements AppListController.DownloadListView {
        DownloadScreen() {
            super(AppQueryType.APP_DOWNLOAD_LIST, null);
        }
    }

    static class LocalScreen extends ListScreen implements AppListController.LocalListView {
        LocalScreen() {
            super(AppQueryType.APP_LOCAL_LIST, null);
        }

        public void setRecommendedGroups(List<AppGroup> groups) {
        }
    }

    static class HomeScreen extends Screen implements AppListController.HomeView {
        List<AppGroup> groups;

        HomeScreen() {
            super(AppQueryType.APP_HOME_PAGE, null);
        }

        public void setGroups(List<AppGroup> groups) {
            this.groups = groups;
        }
    }

    static class DetailScreen extends Screen implements AppListController.DetailInfoView {
        WatchApp app;

        DetailScreen(String packageName) {
            // The package name is the request parameter of the detail query.
            super(AppQueryType.APP_DETAIL_INFO, packageName);
        }

        public void setApp(WatchApp app) {
            this.app = app;
        }
    }

    static class TopicScreen extends Screen implements AppListController.SpecialTopicView {
        TopicScreen(String id) {
            super(AppQueryType.SPECIAL_TOPIC, id);
        }

        public void setSpecialTopic(AppDetail topic) {
        }
    }

    static class CommentScreen extends Screen implements AppListController.CommentView {
        Ranking comments;

        CommentScreen() {
            // Comments are always those of Compass.
            super(AppQueryType.APP_COMMENT, COMPASS);
        }

        public void showNoMoreComments() {
        }

        public void setComments(Ranking comments) {
            this.comments = comments;
        }

        public void setApp(WatchApp app) {
        }
    }
}
