/*
 * Builds the feedback descriptor from this app's package name and a fixed product tag.
 */
package com.torsazo.appstore;

import android.content.Context;

import com.torsazo.feedback.bean.FeedbackInfo;

public class FeedbackInfoFactory {
  public static FeedbackInfo createFeedbackInfo(Context context) {
    return new FeedbackInfo(context.getPackageName(), "mobvoistore");
  }
}
