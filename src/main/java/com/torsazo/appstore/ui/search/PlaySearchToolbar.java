/*
 * A toolbar that builds one search box at construction and can build more as a menu item's action
 * view, handing each box this toolbar through setSearchToolbar. Its package-level and protected
 * hooks forward typing, submitted queries and mode changes to the SearchListener. Search clicks,
 * including the search menu item expanding, go to the SearchToolbarListener. Either listener may
 * be unset, and then the event is dropped.
 */
package com.torsazo.appstore.ui.search;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.torsazo.appstore.R;

/**
 * Toolbar that holds a search box (mSearchView). The search menu item, when the activity wires it
 * here, expands into a second box of the same kind. Queries typed in either reach the
 * SearchListener; clicks on the box reach the SearchToolbarListener.
 */
public class PlaySearchToolbar extends Toolbar implements MenuItemCompat.OnActionExpandListener {
    public final PlaySearch mSearchView;
    public View mLegacySearchActionView;
    public MenuItem mSearchItem;
    private SearchListener searchListener;
    private SearchToolbarListener actionListener;

    public PlaySearchToolbar(Context context) {
        this(context, null);
    }

    public PlaySearchToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The box fills the toolbar's width and is assigned once in the constructor, so
        // mSearchView is never null.
        mSearchView = new FinskySearch(context);
        mSearchView.setSearchToolbar(this);
        addView(mSearchView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public static int getToolbarHeight(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.play_search_toolbar_height);
    }

    public View getSearchView() {
        return mSearchView;
    }

    /**
     * Each call builds a new provider, and each action view it creates is a fresh box handed this
     * toolbar, separate from mSearchView.
     */
    public ActionProvider getActionProvider() {
        return new ActionProvider(getContext()) {
            @Override
            public View onCreateActionView() {
                PlaySearch search = new FinskySearch(getContext());
                search.setSearchToolbar(PlaySearchToolbar.this);
                return search;
            }
        };
    }

    /**
     * 0 shows the drawer state of a root screen, 1 the back state.
     */
    public void setIdleModeDrawerIconState(int state) {
        // Only the built-in box's button is updated, and drawerOpen is always passed as false, so
        // mode 0 always gets the open-drawer label.
        PlaySearchNavigationButton navButton = mSearchView.mSearchPlate.mNavButton;
        navButton.updateContentDescription(state, false);
    }

    public void setPlaySearchToolbarActionListener(SearchToolbarListener listener) {
        this.actionListener = listener;
    }

    public void setPlaySearchListener(SearchListener listener) {
        this.searchListener = listener;
    }

    protected void notifyModeChanged(int mode) {
        if (searchListener != null) {
            searchListener.onModeChanged(mode);
        }
    }

    void onQueryChanged(String query) {
        if (searchListener != null) {
            // Typed text always goes out with suggestionJustTapped false; nothing in this class
            // reports a tapped suggestion.
            searchListener.onQueryChanged(query, false);
        }
    }

    void onSearchClicked() {
        if (actionListener != null) {
            actionListener.onSearchClicked();
        }
    }

    /**
     * A query was submitted from one of this toolbar's search boxes.
     */
    protected void onSearch(String query) {
        if (searchListener != null) {
            searchListener.onSearch(query);
        }
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Opening the search item counts as a search click, and returning true lets it expand.
        onSearchClicked();
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        // Collapsing is never vetoed.
        return true;
    }

    public interface SearchToolbarListener {
        void onSearchClicked();

        void onNavigationClicked();
    }
}
