/*
 * Hooks setContentView to adopt the title_bar Toolbar, and records when the screen has been
 * destroyed.
 */
package com.torsazo.appstore.activity.base;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.torsazo.appstore.R;

/**
 * Base of the app's screens. A layout that holds a Toolbar with the id title_bar gets it as the
 * action bar; toolbar, actionBar and titleBar then point at it, and stay null otherwise.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Set before super.onDestroy, and public so late callbacks can check it before touching a
     * finished screen.
     */
    public boolean destroyed;
    protected ActionBar actionBar;
    protected ActionBar titleBar;
    protected Toolbar toolbar;

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // Only the layout-id overload is overridden, so a screen that passes a View directly gets
        // no toolbar lookup.
        toolbar = (Toolbar) findViewById(R.id.title_bar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
            // titleBar and actionBar always refer to the same object.
            titleBar = actionBar;
        }
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Called when a back navigation finds no live screen to go back in.
     */
    public void onBackUnavailable() {
        finish();
    }
}
