/*
 * Sends user-activity analytics to MobclickAgent. Page timing goes through startPage and endPage,
 * which report a named page and the session state together. Every other method passes a fixed
 * event ID into logEvent. Each entry point returns without reporting when the Context is null or
 * the page or event name is empty, so callers need no guards of their own. Each wrapper fixes one
 * event ID string, so the IDs that reach the analytics backend are spelled out in this class.
 */
package com.torsazo.appstore.analytics;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class UsageTracker {

    public static HashMap<String, Object> attributes = new HashMap<String, Object>();
    private static boolean initialized = false;

    /**
     * Reports the start of the named page first and then resumes session tracking for the context;
     * endPage repeats the same two steps in the same order, so calls are meant to come in
     * start/end pairs that use the same page name.
     */
    public static void startPage(Context context, String page) {
        if (context == null || TextUtils.isEmpty(page)) return;
        MobclickAgent.onPageStart(page);
        MobclickAgent.onResume(context);
    }

    /**
     * Counterpart of startPage: closes the page for the same name and then pauses the session for
     * the context. A null context or empty name skips both calls, so the pair stays balanced only
     * when both sides get the same arguments.
     */
    public static void endPage(Context context, String page) {
        if (context == null || TextUtils.isEmpty(page)) return;
        MobclickAgent.onPageEnd(page);
        MobclickAgent.onPause(context);
    }

    /**
     * All named events go through here: TextUtils.isEmpty treats both null and "" as empty, so
     * either one drops the event silently instead of reaching MobclickAgent.onEvent.
     */
    public static void logEvent(Context context, String event) {
        if (context == null || TextUtils.isEmpty(event)) return;
        MobclickAgent.onEvent(context, event);
    }

    /**
     * Each wrapper from here down passes one fixed event ID to logEvent. That string is the key
     * the event is counted under, so changing it starts a separate event rather than renaming the
     * old one.
     */
    public static void logOpenTicwear(Context context) {logEvent(context, "open_ticwear");}

    public static void logOpenAndroidWear(Context context) {logEvent(context, "open_android_wear");}

    public static void logOpenOverseaWear(Context context) {logEvent(context, "open_oversea_wear");}

    public static void logStartTicwear(Context context) {logEvent(context, "start_ticwear");}

    public static void logStartAndroidWear(Context context) {logEvent(context, "start_android_wear");}

    public static void logLogout(Context context) {logEvent(context, "logout");}

    public static void logSlideSidebar(Context context) {logEvent(context, "slide_sidebar");}

    public static void logChooseAndroidWear(Context context) {logEvent(context, "choose_android_wear");
    }

    public static void logChooseTicwear(Context context) {logEvent(context, "choose_ticwear");}

    public static void logClickSidebar(Context context) {logEvent(context, "click_sidebar");}

    public static void logMyApps(Context context) {logEvent(context, "my_apps");}

    public static void logUninstall(Context context) {logEvent(context, "uninstall");}

    public static void logDownloadList(Context context) {logEvent(context, "download_list");}

    public static void logSettings(Context context) {logEvent(context, "settings");}

    public static void logUpdate(Context context) {logEvent(context, "update");}

    public static void logAbout(Context context) {logEvent(context, "about");}

    public static void logSetTicwear(Context context) {logEvent(context, "set_ticwear");}

    public static void logSetAndroidWear(Context context) {logEvent(context, "set_android_wear");}

    /**
     * Banner events are told apart only by slot number; no banner content or identifier is
     * attached to the event.
     */
    public static void logBanner1(Context context) {logEvent(context, "banner1");}

    public static void logBanner2(Context context) {logEvent(context, "banner2");}

    /**
     * The Rising, Newest, Hottest and Recommendation groups below share the same suffixes (_all,
     * _list_in, _list_download, _in, _download), so a new list type needs one wrapper per suffix
     * to be reported the same way.
     */
    public static void logRisingAppAll(Context context) {logEvent(context, "rising_app_all");}

    public static void logNewestAppAll(Context context) {logEvent(context, "newest_app_all");}

    public static void logHottestAppAll(Context context) {logEvent(context, "hottest_app_all");}

    public static void logRecommendationAppAll(Context context) {logEvent(context, "recommendation_app_all");}

    public static void logRisingAppListIn(Context context) {logEvent(context, "rising_app_list_in");}

    public static void logNewestAppListIn(Context context) {logEvent(context, "newest_app_list_in");}

    public static void logHottestAppListIn(Context context) {logEvent(context, "hottest_app_list_in");}

    public static void logRecommendationAppListIn(Context context) {logEvent(context, "recommendation_app_list_in");}

    public static void logRisingAppListDownload(Context context) {logEvent(context, "rising_app_list_download");}

    public static void logNewestAppListDownload(Context context) {logEvent(context, "newest_app_list_download");}

    public static void logHottestAppListDownload(Context context) {logEvent(context, "hottest_app_list_download");}

    public static void logRecommendationAppListDownload(Context context) {logEvent(context, "recommendation_app_list_download");}

    public static void logRisingAppIn(Context context) {logEvent(context, "rising_app_in");}

    public static void logNewestAppIn(Context context) {logEvent(context, "newest_app_in");}

    public static void logHottestAppIn(Context context) {logEvent(context, "hottest_app_in");}

    public static void logRecommendationAppIn(Context context) {logEvent(context, "recommendation_app_in");}

    public static void logRisingAppDownload(Context context) {logEvent(context, "rising_app_download");}

    public static void logNewestAppDownload(Context context) {logEvent(context, "newest_app_download");}

    public static void logHottestAppDownload(Context context) {logEvent(context, "hottest_app_download");}

    public static void logRecommendationAppDownload(Context context) {logEvent(context, "recommendation_app_download");}

    public static void logRefreshHome(Context context) {logEvent(context, "refresh_home");}

    public static void logRefreshCategory(Context context) {logEvent(context, "refresh_category");}

    public static void logCategoryDownload(Context context) {logEvent(context, "category_download");}

    public static void logIntoAppPage(Context context) {logEvent(context, "into_app_page");}

    public static void logDownloadInAppPage(Context context) {logEvent(context, "download_in_app_page");}

    public static void logBigPictureInAppPage(Context context) {logEvent(context, "big_picture_in_app_page");}

    public static void logSearchInAppPage(Context context) {logEvent(context, "search_in_app_page");}

    public static void logIntoCommentsPage(Context context) {logEvent(context, "into_comments_page");}

    public static void logClickAddComment(Context context) {logEvent(context, "click_add_comment");}

    public static void logAddComment(Context context) {logEvent(context, "add_comment");}

    public static void logModifyComment(Context context) {logEvent(context, "modify_comment");}

    //ClickSearch
    public static void logClickSearch(Context context) {logEvent(context, "click_search");}

    public static void logHotSearch(Context context) {logEvent(context, "hot_serach");}

    public static void logHistorySearch(Context context) {logEvent(context, "history_search");}

    public static void logDownloadInSearchResults(Context context) {logEvent(context, "download_in_search_results");}

    /**
     * Like every wrapper, this carries only the event ID; the search query itself is not attached
     * to the event.
     */
    public static void logNoSearchResults(Context context) {logEvent(context, "no_search_results");}

    public static void logOneMoreSearchResults(Context context) {logEvent(context, "one_more_search_results");}
}
