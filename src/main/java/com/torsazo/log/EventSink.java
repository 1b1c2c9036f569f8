/*
 * The output point of every tracked event; TrackEvent.track passes it the finished JSON text.
 */
package com.torsazo.log;

/**
 * Receives each finished event as one JSON object and takes care of getting it to the collector.
 */
public interface EventSink {
  void onEvent(String jsonEvent);
}
