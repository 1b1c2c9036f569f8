/*
 * There is a single instance, created by init, or by getInstance as a placeholder with no factory
 * if it is called first. Every public record method ends in track, which builds a Properties map
 * from the given pages and app and sends one event tagged with the stored source. Several public
 * methods are plain aliases of others.
 */
package com.torsazo.appstore.stats;

import android.content.Context;

import com.torsazo.appstore.analytics.AppConfig;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.log.Properties;
import com.torsazo.log.TrackEvent;

/**
 * Store statistics: which pages and lists are opened from where, and which apps are clicked,
 * downloaded and removed. Each record is one event handed to the app's event sink, carrying the
 * launch source once setSource has been called. Before init, records are dropped.
 */
public class StatsTracker {
    /**
     * init overwrites this, so an instance fetched before init keeps its null factory and goes on
     * dropping records.
     */
    private static StatsTracker instance;
    private final TrackEvent.EventFactory factory;
    private String source;

    private StatsTracker(TrackEvent.EventFactory factory) {
        this.factory = factory;
    }

    /**
     * The context is not used here; the factory tags events with "appstore" and "phone".
     */
    public static void init(Context context, AppConfig config) {
        instance = new StatsTracker(TrackEvent.EventFactory.create(config, "appstore", "phone"));
    }

    /**
     * Falls back to a tracker with no factory, whose records track drops.
     */
    public static synchronized StatsTracker getInstance() {
        if (instance == null) {
            instance = new StatsTracker(null);
        }
        return instance;
    }

    /**
     * Attached to each later event; it is null until set.
     */
    public void setSource(String source) {
        this.source = source;
    }

    /** An app's detail page is opened from a list. */
    public void trackApp(String packageName, ListPage from) {
        // The detail page is recorded as page "detail", with the package name as its group.
        track("open_app", new ListPage("detail", packageName), from, null);
    }

    /** A list is opened from another page. */
    public void trackList(ListPage list, ListPage from) {
        track("open_list", list, from, null);
    }

    /**
     * Sends the same record as trackList.
     */
    public void logPageJump(ListPage to, ListPage from) {
        trackList(to, from);
    }

    /** A page is shown. */
    public void trackPage(ListPage page, ListPage from) {
        track("show_page", page, from, null);
    }

    /**
     * Sends the same record as trackPage.
     */
    public void load(ListPage page, ListPage from) {
        trackPage(page, from);
    }

    /** The download button of an app is clicked. */
    public void recordClick(ListPage page, AppInfo app) {
        track("click_app", page, null, app);
    }

    /**
     * Sends the same record as recordClick.
     */
    public void trackAppClick(ListPage page, AppInfo app) {
        recordClick(page, app);
    }

    /** A download starts. */
    public void recordDownload(ListPage page, AppInfo app) {
        track("download_app", page, null, app);
    }

    /**
     * Sends the same record as recordDownload.
     */
    public void trackDownload(ListPage page, AppInfo app) {
        recordDownload(page, app);
    }

    public void onAppRemoved(AppInfo app) {
        // No page is given, so the event has a null page id and no group.
        track("remove_app", null, null, app);
    }

    private void track(String event, ListPage page, ListPage from, AppInfo app) {
        if (factory == null) {
            return;
        }
        Properties properties = new Properties();
        if (page != null) {
            // Only the group goes into the properties; the page name becomes the event's page id.
            properties.put("group", page.group);
        }
        if (from != null) {
            properties.put("from_page", from.page);
            properties.put("from_group", from.group);
        }
        if (app != null) {
            properties.put("package", app.getPackageName());
        }
        // Example: trackApp("p", new ListPage("home", "top")) sends open_app with page id detail,
        // group p, from_page home and from_group top.
        factory.newEvent().eventId(event).pageId(page != null ? page.page : null)
                .properties(properties).setSource(source).track();
    }

    /**
     * A page, such as a list, and the group it belongs to.
     */
    public static class ListPage {
        public final String page;
        public final String group;

        public ListPage(String page, String group) {
            this.page = page;
            this.group = group;
        }
    }
}
