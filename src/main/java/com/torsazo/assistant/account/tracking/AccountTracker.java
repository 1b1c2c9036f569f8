/*
 * Process-wide event tracking for the account screens, which must be set up once through init
 * before getInstance is called. It builds an event factory from the given sink and product id and
 * wraps it in a PageTracker for page show and hide events, while trackEvent sends one-off events
 * through the same factory.
 */
package com.torsazo.assistant.account.tracking;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.log.EventSink;
import com.torsazo.log.Properties;
import com.torsazo.log.TrackEvent;
import com.torsazo.log.tracker.PageTracker;

public class AccountTracker {
  private static AccountTracker instance;

  private PageTracker eventTracker;
  private Properties commonParams = new Properties();

  private TrackEvent.EventFactory tracker;

  private AccountTracker(@NonNull EventSink eventSink, @NonNull String productId) {
    tracker = TrackEvent.EventFactory.create(eventSink, productId, "phone");
    eventTracker = new PageTracker(tracker);
  }

  /**
   * Calling init a second time throws, so it belongs in one-time application start-up.
   */
  public static AccountTracker init(@NonNull EventSink eventSink,
      @NonNull String productId) {
    if (instance != null) {
      throw new IllegalStateException("AccountTracker is already initialized.");
    }
    instance = new AccountTracker(eventSink, productId);
    return instance;
  }

  /**
   * Throws IllegalStateException until init has run.
   */
  public static AccountTracker getInstance() {
    if (instance == null) {
      throw new IllegalStateException(
          "AccountTracker is not initialized, call init when application start.");
    }
    return instance;
  }

  @NonNull
  public PageTracker getEventTracker() {
    return eventTracker;
  }

  public void trackEvent(@NonNull String eventId, @NonNull String pageId,
      @Nullable Properties params) {
    if (params == null) {
      params = new Properties();
    }
    // Common params are added into the passed Properties object itself, so a caller's instance is
    // modified by this call.
    params.putAll(commonParams);
    tracker.newEvent()
        .eventId(eventId)
        .pageId(pageId)
        .properties(params)
        .track();
  }

}
