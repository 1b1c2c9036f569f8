/*
 * Adds the store's navigation to PlaySearchToolbar. The navigation manager and host are set after
 * construction, and setMode toggles the search view and passes the mode to the superclass.
 * onSearch forwards each submitted query to the navigation manager once the superclass has handled
 * it.
 */
package com.torsazo.appstore.ui.actionbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;

/**
 * The store's search toolbar: a submitted query opens the search page through the navigation
 * manager. In click-to-search mode the search box shows; otherwise the toolbar shows its title.
 */
public class FinskySearchToolbar extends PlaySearchToolbar {
    private NavigationManager navigationManager;
    private ActionBarHost actionBarHost;

    public FinskySearchToolbar(Context context) {
        super(context);
    }

    public FinskySearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNavigationManager(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }

    public void setActionBarHost(ActionBarHost actionBarHost) {
        this.actionBarHost = actionBarHost;
    }

    public void setMode(boolean clickToSearch, int mode) {
        // GONE rather than INVISIBLE, so a hidden search box takes up no space.
        mSearchView.setVisibility(clickToSearch ? View.VISIBLE : View.GONE);
        // The mode value is passed to notifyModeChanged unchanged.
        notifyModeChanged(mode);
    }

    public void setQuery(String query) {
        // Only fills in the search box; nothing is searched.
        mSearchView.setQuery(query);
    }

    public void configure(Configurator configurator) {
        // Only the background colour is taken from the configurator.
        setBackgroundColor(configurator.backgroundColor);
    }

    @Override
    protected void onSearch(String query) {
        // The superclass handles the query first; if no navigation manager is set, nothing is
        // opened.
        super.onSearch(query);
        if (navigationManager != null) {
            navigationManager.search(query);
        }
    }

    /**
     * The look of the toolbar, read from the resources.
     */
    public static class Configurator {
        final int backgroundColor;

        public Configurator(Context context) {
            // Read once, when the configurator is built.
            backgroundColor = context.getResources().getColor(R.color.titlebar_bg);
        }
    }
}
