/*
 * Base for upload strategies. A strategy counts as usable whenever NetworkUtils reports a network
 * for the stored context, and each subclass supplies the BatchWriter that sends events.
 */
package com.torsazo.log.strategy;

import android.content.Context;

import com.torsazo.android.common.utils.NetworkUtils;

import java.io.IOException;
import java.util.Map;

public abstract class UploadStrategy {

  protected Context context;

  public UploadStrategy(Context context) {
    this.context = context;
  }

  /**
   * Whether this strategy can be used.
   */
  public boolean isAvailable() {
    return NetworkUtils.isNetworkAvailable(context);
  }

  /**
   * Subclass should implement BatchWriter.
   */
  public abstract BatchWriter createWriter(final Map<String, String> headers)
      throws IOException;
}
