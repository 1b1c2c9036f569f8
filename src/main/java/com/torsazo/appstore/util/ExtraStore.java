/*
 * Map-first lookup of named values, with a Bundle consulted only for keys the map lacks.
 */
package com.torsazo.appstore.util;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A tiny class to hold extra values.
 */
public final class ExtraStore {

  /**
   * Backed by an immutable empty map, so put on EMPTY throws UnsupportedOperationException.
   */
  public static final ExtraStore EMPTY = new ExtraStore(Collections.<String, Object>emptyMap(), Bundle.EMPTY);

  public Map<String, Object> values;
  public Bundle extras;

  private ExtraStore(Map values, Bundle extras) {
    this.values = values;
    this.extras = extras;
  }

  public ExtraStore() {
    this(new HashMap<String, Object>(), new Bundle());
  }

  public final void put(String name, Object value) {
    values.put(name, value);
  }

  public final Object get(String name) {
    // containsKey rather than a null check, so a key stored with a null value still hides the
    // Bundle's entry.
    return values.containsKey(name) ? values.get(name) : extras.get(name);
  }
}
