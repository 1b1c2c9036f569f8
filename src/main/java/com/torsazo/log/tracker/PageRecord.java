package com.torsazo.log.tracker;

import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.torsazo.android.common.utils.Logger;
import com.torsazo.log.TrackEvent;

/**
 * The record of time period that a page was shown.
 */
class PageRecord {
  private final String name;
  private String source;
  private long startTimeMillis;
  private long resumedAt;
  private long totalDuration;

  PageRecord(String name, String source) {
    this.name = name;
    this.source = source;
    startTimeMillis = 0;
    resumedAt = 0;
    totalDuration = 0;
  }

  /**
   * elapsedRealtime is monotonic, so shown time is unaffected by wall-clock changes.
   */
  void show() {
    long now = SystemClock.elapsedRealtime();
    // Start time is the wall-clock time of the first show only; later shows keep it. Zero means
    // never shown.
    if (startTimeMillis == 0) {
      startTimeMillis = System.currentTimeMillis();
    }
    resumedAt = now;
  }

  void hide() {
    long now = SystemClock.elapsedRealtime();
    // Accumulate the duration only if we pass the sanity check.
    if (resumedAt > 0 && now > resumedAt) {
      totalDuration += (now - resumedAt);
    }
    // Reset so a repeated hide cannot count the same interval twice.
    resumedAt = 0;
  }

  /**
   * Send the result. This method should always be called after a closing
   * operation.
   *
   * @param reporter an abstraction about tracking events sending
   */
  void report(@NonNull TrackEvent.EventFactory reporter) {
    Logger.info("PageTracker", "Send report for %s (%s) with time %d +%d",
        name, source, startTimeMillis, totalDuration);
    reporter.newEvent().setPage(name)
        .setStartTime(startTimeMillis)
        .setDuration(totalDuration)
        .setSource(source)
        .send();
  }
}
