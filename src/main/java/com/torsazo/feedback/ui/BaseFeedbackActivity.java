/*
 * Base activity for the feedback screens. It locks the screen to portrait, inflates the layout
 * from getLayoutId, and reports each lifecycle step to the page tracker from AnalyticsHub. Both
 * the tracker calls and the logged events are keyed by getPageName, which runs at every lifecycle
 * step, so it should keep returning one value. Subclasses must run this onCreate before the
 * resume, pause and destroy hooks fire.
 */
package com.torsazo.feedback.ui;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.torsazo.companion.base.ui.BaseActivity;
import com.torsazo.feedback.analytics.AnalyticsHub;
import com.torsazo.log.Properties;
import com.torsazo.log.tracker.PageTracker;

public abstract class BaseFeedbackActivity extends BaseActivity {
    private PageTracker pageLogger;


    @CallSuper
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(getLayoutId());
        // The tracker is fetched only here, and the other three lifecycle hooks use it. A subclass
        // that skips super.onCreate leaves it null, which is why the method is marked CallSuper.
        pageLogger = AnalyticsHub.getInstance().getPageTracker();
        pageLogger.onCreate(getPageName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        pageLogger.onShow(getPageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        pageLogger.onHide(getPageName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pageLogger.onDestroy(getPageName());
    }

    protected void logClick(@NonNull String action) {
        // A click is an event with no label and no extra properties.
        logEvent(action, null, null);
    }

    protected void logEvent(@NonNull String action, @Nullable String label, @Nullable Properties extra) {
        // The page name is added to every event, so events can be told apart by screen.
        AnalyticsHub.getInstance().trackEvent(action, getPageName(), label, extra);
    }


    @Override
    protected abstract String getPageName();

    @LayoutRes
    protected abstract int getLayoutId();
}
