package com.torsazo.log.tracker;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.log.TrackEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Track the view of pages in an app, from creating a page to destroying it.
 */
public class PageTracker {
  /**
   * One record per page name. Creating a name again replaces its record, and the old one is
   * dropped without being reported.
   */
  private final Map<String, PageRecord> records = new HashMap<>();
  @NonNull
  private final TrackEvent.EventFactory reporter;

  /**
   * Init the page tracker with the reporter to send log.
   *
   * @param reporter event sender
   */
  public PageTracker(@NonNull TrackEvent.EventFactory reporter) {
    this.reporter = reporter;
  }

  /**
   * Must be called on page onCreate.
   *
   * @param name page name
   */
  public void onCreate(String name) {
    onCreateFrom(name, null);
  }

  /**
   * Must be called on page onCreate.
   *
   * @param name   page name
   * @param source where this page comes from
   */
  public void onCreateFrom(String name, @Nullable String source) {
    // Source may be null when created through onCreate.
    PageRecord record = new PageRecord(name, source);
    records.put(name, record);
    Logger.debug("PageTracker", "Page %s onCreate", name);
  }

  /**
   * Must be called on page onDestroy.
   *
   * @param name page name
   */
  public void onDestroy(String name) {
    PageRecord record = records.get(name);
    if (record != null) {
      // Removed before reporting, so a page is reported at most once; later calls for this name do
      // nothing until it is created again.
      records.remove(name);
      record.report(reporter);
    }
    Logger.debug("PageTracker", "Page %s onDestroy", name);
  }

  /**
   * Must be called on page onShow.
   *
   * @param name page name
   */
  public void onShow(String name) {
    PageRecord record = records.get(name);
    if (record != null) {
      // Names with no live record are ignored but still logged.
      record.show();
    }
    Logger.debug("PageTracker", "Page %s onShow", name);
  }

  /**
   * Must be called on page onHide.
   *
   * @param name page name
   */
  public void onHide(String name) {
    PageRecord record = records.get(name);
    if (record != null) {
      record.hide();
    }
    Logger.debug("PageTracker", "Page %s onHide", name);
  }
}
