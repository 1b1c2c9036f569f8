package com.torsazo.appstore.ui.actionbar;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Build;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;

import com.torsazo.appstore.R;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.search.PlaySearchNavigationButton;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/*
 * Controller which manages a few actions related to the ActionBar. In particular, it
 * maintains a back stack of (ActionBar title string, ActionBar nav type) tuples, and
 * it switches the ActionBar between the normal mode and the search mode.
 */
public final class ActionBarController {
    /**
     * True on API levels below 11.
     */
    public static final boolean legacyActionBar = Build.VERSION.SDK_INT < 11;

    /**
     * This cache is static and keyed by color value, so it is shared by every controller. Soft
     * references let the drawables be reclaimed under memory pressure.
     */
    private static Map<Integer, SoftReference<Drawable>> drawableCache =
            new HashMap<Integer, SoftReference<Drawable>>();
    private AppCompatActivity activity;
    public NavigationManager navigationManager;
    public ActionBarHost actionBarOwner;
    public ActionBar actionBar;
    private CharSequence currentTitle;
    private Drawable currentBackground;

    /**
     * Index 0 always holds the base entry (type 0, null title) pushed in the constructor;
     * setBaseTitle writes to it. Popping it empties the stack, and then peek throws
     * EmptyStackException.
     */
    private Stack<BackStackEntry> backStack;
    public int stackDepth;
    private final Drawable transparentDrawable;
    private boolean transparentBar;

    public FinskySearchToolbar searchToolbar;
    public String query = "";
    private static boolean backStackInitialized = false;


    public SearchView searchView;
    public MenuItem searchMenuItem;
    public boolean showSearchMenuItem;
    private int currentType = -1;


    public ActionBarController(NavigationManager navigationManager,
                               ActionBarHost actionBarOwner, AppCompatActivity activity) {
        this.activity = activity;
        this.navigationManager = navigationManager;
        this.actionBarOwner = actionBarOwner;

        backStack = new Stack<>();
        // Initialize the ActionBar with a default entry.
        backStack.push(new BackStackEntry(0, null));
        this.stackDepth = 0;
        // This color has alpha 0, so the action bar draws nothing while transparentBar is set.
        this.transparentDrawable = new ColorDrawable(0x0);

        // Refresh the ActionBar whenever the back stack changes; the search query is
        // cleared on every change after the first one.
        navigationManager.addBackStackListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                // The flag is static, so only the first back stack change after class load keeps
                // the query; every later change, in any controller, clears it.
                if (backStackInitialized) {
                    clearSearchQuery();
                } else {
                    backStackInitialized = true;
                }
                refreshActionBar();
            }
        });

    }


    /**
     * A null toolbar is accepted: only the toolbar wiring is skipped. The action bar is still
     * looked up and colored. The toolbar starts invisible until setSearchMode shows it.
     */
    public void setSearchToolbar(FinskySearchToolbar searchToolbar) {
        this.searchToolbar = searchToolbar;
        if (searchToolbar != null) {
            searchToolbar.setNavigationManager(navigationManager);

            searchToolbar.setActionBarHost(actionBarOwner);
            searchToolbar.setVisibility(View.INVISIBLE);
        }
        if (this.searchToolbar != null) {
            View view = this.searchToolbar.getSearchView().findViewById(R.id.dot_notification);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
        actionBar = activity.getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(getCachedDrawable(
                    activity.getResources().getColor(R.color.titlebar_bg)));
        }
    }

    /**
     * Sets the base title of the app (layer 0 on the stack).
     */
    public final void setBaseTitle(String title) {
        BackStackEntry entry = backStack.get(0);
        entry.title = title;
        refreshActionBar();
    }

    public final void setSearchMode(boolean clickToSearch, int currentSearchMode) {
        if (searchToolbar != null) {
            searchToolbar.setMode(clickToSearch, currentSearchMode);
            if (searchToolbar.getVisibility() != View.VISIBLE) {
                searchToolbar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only a nav button in mode 0 gets its description refreshed; other modes keep theirs.
     */
    public final void updateNavButtonDescription(boolean hasDrawer) {
        if (searchToolbar != null) {
            PlaySearchNavigationButton navButton = searchToolbar.mSearchView
                    .mSearchPlate.mNavButton;
            if (navButton.mCurrentMode == 0) {
                navButton.updateContentDescription(navButton.mCurrentMode, hasDrawer);
            }
        }
    }

    public final void setTransparentBar(boolean transparentBar) {
        this.transparentBar = transparentBar;
        refreshActionBar();
    }


    /**
     * The Integer is unboxed for the comparison, so passing null throws NullPointerException.
     */
    public final boolean isTopEntryOfType(Integer type) {
        BackStackEntry topEntry = backStack.peek();
        return topEntry.type == type;
    }

    /**
     * Removes the first entry of a given type from the current stack.
     */
    public final void removeEntryOfType(Integer type) {
        // The scan runs from the bottom of the stack, so the oldest match goes, including the base
        // entry when type 0 is passed. The action bar is not refreshed here.
        int stackSize = backStack.size();
        for (int i = 0; i < stackSize; i++) {
            BackStackEntry entry = backStack.get(i);
            if (entry.type == type) {
                backStack.remove(i);
                break;
            }
        }
    }

    /**
     * Refreshes the ActionBar based on the current state of the back stack.
     */
    public final void refreshActionBar() {
        BackStackEntry topEntry = backStack.peek();

        // Use the title saved in the top entry.
        applyTitle(topEntry.title);

        // The drawable is looked up on every refresh. The cache hands back the same instance as
        // long as it is still softly reachable.
        currentBackground = getCachedDrawable(
                activity.getResources().getColor(R.color.titlebar_bg));
        // Use a color drawable as the actionBar background.
        if (actionBar != null) {
            // transparentBar overrides the title bar color.
            actionBar.setBackgroundDrawable(transparentBar ? transparentDrawable : currentBackground);
        }

        updateMenuVisibility();
    }

    private void applyTitle(CharSequence title) {
        // The title is remembered only while an action bar exists.
        if (actionBar != null) {
            this.currentTitle = title;
            actionBar.setTitle(currentTitle);
        }
    }

    /**
     * Gets a cached (soft referenced) drawable for a color value.
     */
    private static Drawable getCachedDrawable(int color) {
        SoftReference<Drawable> cachedRef = drawableCache.get(color);
        // A soft reference can be cleared at any time, so a present entry with a cleared referent
        // is rebuilt too.
        if (cachedRef == null || cachedRef.get() == null) {
            // No cached copy, create one from the color and cache it.
            Drawable drawable = new PaintDrawable(color);
            cachedRef = new SoftReference<Drawable>(drawable);
            drawableCache.put(color, cachedRef);
        }
        return cachedRef.get();
    }

    /**
     * Clears the search query.
     */
    @SuppressLint("NewApi")
    public final void clearSearchQuery() {
        if (searchView != null) {
            // Reset the query string and collapse the ActionBar's SearchView's
            // action view.
            searchView.setQuery("", false);
            if (searchView != null) {
                searchView.setIconified(true);
            }
            // Collapsing only an expanded item avoids a redundant collapse call.
            if (MenuItemCompat.isActionViewExpanded(searchMenuItem)) {
                MenuItemCompat.collapseActionView(searchMenuItem);
            }
        }

    }

    /**
     * Sets the search query in the ActionBar.
     */
    public final void setSearchQuery(String query) {
        this.query = query;
        if (searchToolbar != null) {
            searchToolbar.setQuery(this.query);
        }
    }

    /**
     * Pushes a new title/type onto the back stack, unless the current top of the
     * back stack already has that type.
     */
    public final void pushEntry(int type, CharSequence title) {
        // Only a repeat of the top type is dropped. The same type deeper in the stack can still be
        // pushed again.
        if (!isTopEntryOfType(type)) {
            backStack.push(new BackStackEntry(type, title));
        }
    }

    /**
     * Pops one entry off the top of the backstack.
     */
    public final void popEntry() {
        // Stack.pop throws EmptyStackException on an empty stack.
        backStack.pop();
    }

    public final void updateMenuVisibility() {
        // A top entry of type 2 is treated as the search page below.
        final boolean atSearchEntryLevel = isTopEntryOfType(2);

        if (actionBar != null) {
            // The up arrow is shown whenever the navigation manager has back history.
            actionBar.setDisplayHomeAsUpEnabled(!navigationManager.isBackStackEmpty());
        }

        // Update the visibility of menu items.
        if (showSearchMenuItem) {
            if (atSearchEntryLevel) {
                // We're on the search page right now, so hide the search menu item.
                if (!legacyActionBar) {
                    searchMenuItem.setVisible(false);
                }
            } else {
                // Not on a search page, so the navigation manager decides.
                if (searchMenuItem != null) {
                    if (!legacyActionBar) {
                        searchMenuItem.setVisible(navigationManager.canNavigate());
                    }
                }
            }
        }
    }

    /**
     * title may be null, as for the base entry.
     */
    private static class BackStackEntry {

        public int type;
        public CharSequence title;

        public BackStackEntry(int type, CharSequence title) {
            this.type = type;
            this.title = title;
        }

        @Override
        public final String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("[type: ").append(type).append(", title: ");
            builder.append(title);
            builder.append("]");
            return builder.toString();
        }
    }
}
