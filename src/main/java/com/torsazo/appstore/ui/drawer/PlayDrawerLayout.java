/*
 * A DrawerLayout that listens to its own drawer events and forwards open and close events to an
 * ActionBarDrawerToggle. A subclass must assign that toggle before the drawer first opens or
 * closes. The drawer views are found only after inflation, so methods that use mDrawerRoot,
 * mDrawerList or mDockedActionView work only after onFinishInflate. The nested item classes
 * describe drawer rows, and DrawerCallbacks reports clicks on the current account and on primary
 * actions.
 */
package com.torsazo.appstore.ui.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.torsazo.appstore.R;
import com.torsazo.assistant.account.data.model.Account;

/**
 * Drawer layout whose drawer (play_drawer_root) holds a list of sections (play_drawer_list) and a
 * docked action row (play_drawer_docked_action). A subclass fills the adapter and sets
 * mIsConfigured before the drawer is used.
 */
public class PlayDrawerLayout extends DrawerLayout implements DrawerLayout.DrawerListener {
    /**
     * Only checkIsConfigured reads this flag.
     */
    protected boolean mIsConfigured;
    protected boolean mIsMiniProfile;
    /**
     * Must be set before setCurrentAvatarClickable is called.
     */
    public PlayDrawerAdapter mDrawerAdapter;
    protected ListView mDrawerList;
    public View mDrawerRoot;
    protected View mDockedActionView;
    protected ActionBarDrawerToggle mDrawerToggle;

    public PlayDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is its own listener, so the callbacks below run for its drawers.
        addDrawerListener(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mDrawerRoot = findViewById(R.id.play_drawer_root);
        mDrawerList = (ListView) findViewById(R.id.play_drawer_list);
        mDockedActionView = findViewById(R.id.play_drawer_docked_action);
    }

    public final void checkIsConfigured() {
        if (!mIsConfigured) {
            throw new IllegalStateException("The drawer is used before it is configured");
        }
    }

    /**
     * The docked action row takes the height of the action bar.
     */
    protected void setActionBarHeight(int height) {
        // Only the LayoutParams field changes, so the new height takes effect when the view is
        // next laid out.
        mDockedActionView.getLayoutParams().height = height;
    }

    protected void setCurrentAvatarClickable(boolean clickable) {
        mDrawerAdapter.avatarEnabled = clickable;
    }

    public boolean isDrawerOpen() {
        // Checks only the drawer root view.
        return isDrawerOpen(mDrawerRoot);
    }

    public void closeDrawer() {
        closeDrawer(mDrawerRoot);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mDrawerToggle != null) {
            // The toggle is optional here, but onDrawerOpened and onDrawerClosed call it directly
            // and need it set.
            mDrawerToggle.onConfigurationChanged(configuration);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        mDrawerToggle.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mDrawerToggle.onDrawerClosed(drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * One row of the drawer list; viewType picks its look in the adapter.
     */
    public static class DrawerItem {
        public final String title;
        public final int iconResId;
        public final int viewType;

        public DrawerItem(String title, int iconResId, int viewType) {
            this.title = title;
            this.iconResId = iconResId;
            this.viewType = viewType;
        }
    }

    /**
     * A row that runs its action when clicked, if enabled.
     */
    public static class PrimaryAction extends DrawerItem {
        public final boolean enabled;
        public final Runnable action;

        public PrimaryAction(String title, int iconResId, boolean enabled, int viewType, Runnable action) {
            super(title, iconResId, viewType);
            this.enabled = enabled;
            this.action = action;
        }
    }

    public static class SecondaryAction extends DrawerItem {
        public final Runnable action;

        public SecondaryAction(String title, int iconResId, Runnable action) {
            // Secondary rows always use view type 1.
            super(title, iconResId, 1);
            this.action = action;
        }
    }

    public interface DrawerCallbacks {
        boolean onCurrentAccountClicked(Account account);

        boolean onPrimaryActionClicked(PrimaryAction primaryAction);
    }

    /**
     * Hears changes of the drawer's data.
     */
    public interface DrawerDataListener {
    }
}
