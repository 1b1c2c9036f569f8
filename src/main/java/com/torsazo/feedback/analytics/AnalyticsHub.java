/*
 * Wraps one TrackEvent.EventFactory, bound to a sink, a product id and the platform "phone", and
 * shares it with the PageTracker. trackEvent merges the extras with an optional label and sends
 * the event at once.
 */
package com.torsazo.feedback.analytics;

import com.torsazo.log.EventSink;
import com.torsazo.log.Properties;
import com.torsazo.log.TrackEvent;
import com.torsazo.log.tracker.PageTracker;

/**
 * Event tracking of the feedback screens: page views through its PageTracker, clicks through
 * trackEvent. init must run once at application start, before getInstance.
 */
public class AnalyticsHub {
    private static AnalyticsHub instance;

    private final TrackEvent.EventFactory factory;
    private final PageTracker pageTracker;

    private AnalyticsHub(EventSink sink, String productId) {
        factory = TrackEvent.EventFactory.create(sink, productId, "phone");
        pageTracker = new PageTracker(factory);
    }

    public static void init(EventSink sink, String productId) {
        // Each call replaces the instance, so events tracked after a second init go to the new
        // sink.
        instance = new AnalyticsHub(sink, productId);
    }

    public static AnalyticsHub getInstance() {
        if (instance == null) {
            // Fails fast instead of returning null when init has not run.
            throw new IllegalStateException("AnalyticsHub is not initialized, call init when application start.");
        }
        return instance;
    }

    public PageTracker getPageTracker() {
        return pageTracker;
    }

    public void trackEvent(String action, String page, String label, Properties extra) {
        // A new map for each event, so adding the label never changes the caller's extra map.
        Properties properties = new Properties();
        if (extra != null) {
            properties.putAll(extra);
        }
        // The label is put after the extras, so it overrides an extra under the same key: extra
        // {label=a} with label b sends label=b.
        if (label != null) {
            properties.put("label", label);
        }
        factory.newEvent().eventId(action).pageId(page).properties(properties).track();
    }
}
