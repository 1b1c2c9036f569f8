/*
 * Immutable value read by the feedback screen when sending: getPackageName fills the
 * "package_name" extra and getKey is passed to FeedbackApi.submitFeedback.
 */
package com.torsazo.feedback.bean;

/**
 * What the app tells the feedback screens about itself: its package name, sent with each
 * feedback, and the key that names its feedback channel on the server.
 */
public class FeedbackInfo {
    private final String packageName;
    private final String key;

    public FeedbackInfo(String packageName, String key) {
        this.packageName = packageName;
        this.key = key;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getKey() {
        return key;
    }
}
