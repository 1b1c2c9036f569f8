package com.torsazo.log.strategy;

import java.io.Closeable;
import java.io.IOException;

/**
 * Trackers use this class to write one or many actions to the track server.
 */
public abstract class BatchWriter implements Closeable {
  /**
   * Called before pushing an array of events
   *
   * @return BatchWriter
   */
  public abstract BatchWriter beginBatch() throws IOException;

  /**
   * Called when there is an event to write
   *
   * @param jsonEvent the event data to send
   */
  public abstract boolean emit(String jsonEvent) throws IOException;

  /**
   * Called after all events are pushed
   *
   * @return BatchWriter
   */
  public abstract BatchWriter endBatch() throws IOException;
}
