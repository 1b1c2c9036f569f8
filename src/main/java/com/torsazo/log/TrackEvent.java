/*
 * Builds analytics events as fastjson objects. The factory fixes the sink, product id and
 * platform, and each new event stamps those plus its creation time. Chained setters add fields,
 * and track serializes the object and hands the string to the sink.
 */
package com.torsazo.log;

import com.alibaba.fastjson.JSONObject;

/**
 * One event, filled through its setters and handed to the factory's sink by track or send.
 */
public class TrackEvent {
  private final EventFactory factory;
  private final JSONObject data = new JSONObject();

  private TrackEvent(EventFactory factory) {
    this.factory = factory;
    data.put("product", factory.productId);
    data.put("platform", factory.platform);
    // The time is taken in epoch milliseconds when newEvent is called, not when track runs.
    data.put("time", System.currentTimeMillis());
  }

  public TrackEvent eventId(String eventId) {
    // Each setter overwrites its key, so calling one twice keeps the last value.
    data.put("event", eventId);
    return this;
  }

  public TrackEvent pageId(String pageId) {
    data.put("page", pageId);
    return this;
  }

  public TrackEvent properties(Properties properties) {
    data.put("properties", properties);
    return this;
  }

  public TrackEvent setPage(String page) {
    // Writes the same "page" key as pageId.
    return pageId(page);
  }

  public TrackEvent setStartTime(long startTime) {
    data.put("start_time", startTime);
    return this;
  }

  public TrackEvent setDuration(long duration) {
    data.put("duration", duration);
    return this;
  }

  public TrackEvent setSource(String source) {
    data.put("source", source);
    return this;
  }

  public void track() {
    // Serializes at call time, so calling track twice sends two events with the same "time".
    factory.sink.onEvent(data.toJSONString());
  }

  public void send() {
    // Does exactly what track does.
    track();
  }

  /**
   * Makes events that share a sink, a product id and a platform.
   */
  public static class EventFactory {
    private final EventSink sink;
    private final String productId;
    private final String platform;

    private EventFactory(EventSink sink, String productId, String platform) {
      this.sink = sink;
      this.productId = productId;
      this.platform = platform;
    }

    public static EventFactory create(EventSink sink, String productId, String platform) {
      return new EventFactory(sink, productId, platform);
    }

    public TrackEvent newEvent() {
      return new TrackEvent(this);
    }
  }
}
