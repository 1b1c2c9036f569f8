/*
 * Process-wide holder of one FeedbackInfo, created eagerly. The app sets it and the feedback
 * screen reads it when sending; until it is set, getFeedbackInfo returns null.
 */
package com.torsazo.feedback;

import com.torsazo.feedback.bean.FeedbackInfo;

/**
 * Holds the app's FeedbackInfo for the feedback screens.
 */
public class FeedbackManager {
    private static final FeedbackManager instance = new FeedbackManager();

    private FeedbackInfo feedbackInfo;

    public static FeedbackManager getInstance() {
        return instance;
    }

    public void setFeedbackInfo(FeedbackInfo feedbackInfo) {
        this.feedbackInfo = feedbackInfo;
    }

    public FeedbackInfo getFeedbackInfo() {
        return feedbackInfo;
    }
}
