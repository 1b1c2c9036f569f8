/*
 * Hosts the store's main screen: a drawer, a toolbar with search, and a content frame whose pages
 * are driven by a NavigationManager back stack. Each page's look (title, status bar tint, toolbar
 * padding, header scroll offset, selected tab, transparent bar) is written onto the top
 * NavigationState by the setters here. A back stack listener reads that state back on a pop to
 * restore the screen. Toolbar and search wiring happen in two steps, from onCreateOptionsMenu and
 * from addContentView, and whichever arrives last completes setupSearchView. Incoming intents and
 * deep links are routed after a short delay on the main handler, with companion-app metadata
 * deciding first whether a version dialog shows.
 */
package com.torsazo.appstore.activity;

import android.annotation.TargetApi;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.AppBuildInfo;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.module.upgrade.UpgradeManagerImpl;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.navigationmanager.NavigationState;
import com.torsazo.appstore.ui.actionbar.ActionBarController;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.actionbar.FinskySearchToolbar;
import com.torsazo.appstore.ui.drawer.AnimatedDrawerArrowDrawable;
import com.torsazo.appstore.ui.drawer.FinskyDrawerLayout;
import com.torsazo.appstore.ui.drawer.PlayDrawerLayout;
import com.torsazo.appstore.ui.fragment.BaseFragment;
import com.torsazo.appstore.ui.fragment.FragmentHost;
import com.torsazo.appstore.ui.fragment.TabbedBrowseFragment;
import com.torsazo.appstore.ui.headerlist.HeaderListAdapter;
import com.torsazo.appstore.ui.search.FinskySearch;
import com.torsazo.appstore.ui.search.PlaySearch;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;
import com.torsazo.appstore.util.AppSettings;
import com.torsazo.appstore.util.CollectionUtil;
import com.torsazo.appstore.util.ScreenDimens;
import com.torsazo.appstore.util.StatusBarTintManager;
import com.squareup.picasso.Picasso;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class MainActivity extends NetworkAwareActivity implements
        ActionBarHost, FragmentHost {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before the first
     * creation and after destruction; a newer instance overwrites an older one.
     */
    private static MainActivity instance;
    /**
     * Computed once per process; the layer-type calls in the transition and hardware-layer methods
     * run only when this is true.
     */
    private static boolean hardwareLayerSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public NavigationManager navigationManager;
    /**
     * Container that gets top padding for the toolbar and a hardware layer during transitions;
     * pages can replace it through setContentFrame, and the back stack listener also replaces it.
     */
    public ViewGroup contentFrame;
    public FinskyDrawerLayout drawerLayout;

    /**
     * Root view of the current page, given by addContentView; its toolbar becomes the action bar
     * and its alpha follows the header offset.
     */
    private ViewGroup rootView;
    /**
     * Toolbar height in pixels from resources, used as the denominator of the fade in
     * setHeaderOffset.
     */
    private int toolbarHeight;
    /**
     * Kept so setupSearchView can run again when a page's toolbar arrives after the menu was
     * inflated.
     */
    private Menu optionsMenu;
    /**
     * Bundle given to onCreate; when present, onSaveInstanceState writes it back whole instead of
     * the live back stack.
     */
    private Bundle savedState;
    private HeaderListAdapter headerListAdapter;
    private CompanionDialog companionDialog;
    private OverseaDialog overseaDialog;
    /**
     * Carried through instance state under last_shown_error_hash and restored in onCreate.
     */
    private int lastShownErrorHash;

    /**
     * Push registration callback: once registered, the token from the push agent is copied to the
     * clipboard and shown in two long toasts.
     */
    public IUmengRegisterCallback registerCallback = new IUmengRegisterCallback() {

        @Override
        public void onRegistered(String registrationId) {
            // The clipboard and the toasts are driven from the UI thread by posting the work here.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());
                    // The token is read back from the agent rather than from the callback
                    // argument; an empty token leaves the clipboard and the screen untouched.
                    String deviceToken = pushAgent.getRegistrationId();
                    if(!TextUtils.isEmpty(deviceToken)) {
                        //将DeviceToken存入剪切板
                        ClipboardManager manager= (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        manager.setText(deviceToken);
                        //并打印到Toast上
                        Toast.makeText(MainActivity.this, "DeviceToken:"+deviceToken, Toast.LENGTH_LONG).show();
                        Toast.makeText(MainActivity.this, "DeviceToken已经复制到剪贴板了", Toast.LENGTH_LONG).show();
                    }

                }
            });
        }
    };

    /**
     * Order matters here: the NavigationManager and its back stack listener exist before
     * super.onCreate, the layout and toolbar are found next, then saved state is replayed into the
     * back stack before the action bar controller and drawer are built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // There is no return after this branch, so the rest of onCreate still runs on this
        // instance; finish() only takes effect once onCreate has returned. The launch extras and
        // data go to the splash, which hands them back when it opens this screen.
        if(!WelcomeActivity.mainLaunched) {
            finish();
            Intent welcome = new Intent(this, WelcomeActivity.class);
            if(getIntent().getExtras() != null) {
                welcome.putExtras(getIntent().getExtras());
            }
            startActivity(welcome.setData(getIntent().getData()));
        }
        // Assigned before super.onCreate, so getInstance already returns this activity during the
        // rest of the setup.
        instance = this;
        navigationManager = new NavigationManager(this);
        navigationManager.setActivity(this);
        // The listener compares the back stack size with the last size it saw. Growth only records
        // the new size, while a pop or a same-size change replays the new top entry onto the
        // screen. For example, pushing from 1 to 2 entries stores 2; popping back to 1 sees 1, not
        // above 2, and restores the first page's state.
        navigationManager.addBackStackListener(new FragmentManager.OnBackStackChangedListener() {
            private boolean initialized;
            private int lastSize = 0;
            @Override
            public final void onBackStackChanged() {
                if(!initialized) {
                    initialized = true;
                }
                int size = navigationManager.backStack.size();
                if(size > lastSize) {
                    lastSize = size;
                } else {
                    if(navigationManager.backStack.size() > 0) {
                        final NavigationState state = navigationManager.backStack.peek();
                        if(state.fragment != null) {
                            // The restored page supplies its own list container and root view;
                            // addContentView rebinds the toolbar from that root and reruns the
                            // action bar setup.
                            contentFrame = state.fragment.getListContainer();
                            addContentView(state.fragment.getErrorContainer());
                        }
                        lastSize = size;
                        refreshDrawerState();
                        boolean hidden = false;
                        if(!navigationManager.backStack.isEmpty()) {
                            hidden = state.hidden;
                            // refreshed and selectedTab were written by showContent and
                            // setSelectedTab, so calling the matching one brings back the same
                            // search mode and tab.
                            if(state.refreshed) {
                                showContent();
                            } else {
                                setSelectedTab(state.selectedTab);
                            }

                            if(state.transparentStatusBar) {
                                setTransparentStatusBar();
                            } else {
                                setOpaqueStatusBar();
                            }

                            // An empty stored title keeps the current title instead of blanking
                            // it.
                            if (!TextUtils.isEmpty(state.title)) {
                                setTitle(state.title);
                            }
                            setProgressVisible(state.transparentBar);
                            // Restoring the scroll offset also restores the toolbar fade computed
                            // in setHeaderOffset.
                            setHeaderOffset(state.scrollPosition);
                        }
                        // hidden was stored by removeToolbarPadding or applyToolbarPadding;
                        // replaying it sets the frame's top padding to match.
                        if(hidden) {
                            removeToolbarPadding();
                        } else {
                            applyToolbarPadding();
                        }

                    }
                }
            }
        });
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        toolbar = (Toolbar) findViewById(R.id.action_bar);
        drawerLayout = (FinskyDrawerLayout) findViewById(R.id.drawer_layout);
        // From KitKat on, the status bar is made translucent and tinted by a tint manager; on
        // older versions statusBarTint stays null and the status bar setters only record the flag.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );

            statusBarTint = new StatusBarTintManager(this);
            statusBarTint.setStatusBarTintEnabled(true);
        }
        savedState = savedInstanceState;
        contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);

        ((ActivityNavigator) getNavigator()).setNavigationManager(navigationManager);
        if(savedInstanceState != null) {
            NavigationManager manager = navigationManager;
            // Saved states are pushed in list order; the list was built from the stack bottom to
            // top, so the last element ends up on top again. Nothing is pushed when there is no
            // current fragment.
            List<NavigationState> savedStates = savedInstanceState.getParcelableArrayList("nm_state");
            if(savedStates != null && savedStates.size() != 0 && manager.currentFragment() != null) {
                for(NavigationState state : savedStates) {
                    manager.backStack.push(state);
                }
            }
            lastShownErrorHash = savedInstanceState.getInt("last_shown_error_hash");
        }
        // The loading and error placeholders are hidden only when the navigation manager reports
        // that nothing was restored.
        if(!navigationManager.hasRestoredState()) {
            hideLoadingPlaceholder();
            hideErrorPlaceholder();
        }
        // The controller is created after the toolbar lookup and the state replay; setupActionBar
        // and setupSearchView dereference it later.
        actionBar = new ActionBarController(navigationManager, this, this);
        // The same bundle carries the two FinskyDrawerLayout flags written in onSaveInstanceState.
        drawerLayout.init(this, savedInstanceState);
        UpgradeManagerImpl.getInstance().promptIfNeeded();
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Runs each time a page hands over a root view. The page's toolbar becomes the support action
     * bar, the single drawer arrow drawable is reused as its home indicator, and the search
     * toolbar is bound for both the drawer and the controller. setupSearchView runs last and does
     * nothing until the options menu exists.
     */
    private void setupActionBar() {
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getDelegate().getSupportActionBar();
        if(drawerIcon == null) {
            drawerIcon = new AnimatedDrawerArrowDrawable(supportActionBar.getThemedContext());
        }
        supportActionBar.setHomeAsUpIndicator(drawerIcon);
        refreshDrawerState();
        // Unhandled typed keys start a search in this activity.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        headerListAdapter = new HeaderListAdapter(rootView);
        drawerLayout.setupToolbar((PlaySearchToolbar) toolbar);
        actionBar.setSearchToolbar((FinskySearchToolbar) toolbar);
        setupSearchView();
    }

    /**
     * Binds the menu's search item to the current search toolbar. It is called from both
     * onCreateOptionsMenu and setupActionBar, so whichever comes second finishes the wiring.
     */
    private void setupSearchView() {
        if(optionsMenu != null) {
            actionBar.searchMenuItem = optionsMenu.findItem(R.id.search_button);
            PlaySearchToolbar searchToolbar = actionBar.searchToolbar;
            MenuItem item = optionsMenu.findItem(R.id.search_button);
            View actionView = MenuItemCompat.getActionView(item);

            // The first action view that is not a PlaySearch is kept as the legacy view and is not
            // replaced afterwards.
            if(searchToolbar.mLegacySearchActionView == null && actionView != null && !(actionView instanceof PlaySearch)) {
                searchToolbar.mLegacySearchActionView = actionView;
            }
            // The previously bound item loses its provider and expand listener before the new item
            // gets them, so only one item drives the toolbar.
            if(searchToolbar.mSearchItem != null) {
                MenuItemCompat.setActionProvider(searchToolbar.mSearchItem, null);
                MenuItemCompat.setOnActionExpandListener(searchToolbar.mSearchItem, null);
            }
            if(item != null) {
                MenuItemCompat.setActionProvider(item, searchToolbar.getActionProvider());
                MenuItemCompat.setOnActionExpandListener(item, searchToolbar);
            }

            searchToolbar.mSearchItem = item;
            actionView = MenuItemCompat.getActionView(actionBar.searchMenuItem);
            // A plain SearchView gets focus handling: on focus it shows the controller's stored
            // query without submitting, and on blur the query is cleared. It also gets this
            // activity's searchable configuration.
            if(!(actionView instanceof FinskySearch)) {
                actionBar.searchView = (SearchView) actionView;
                actionBar.searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public final void onFocusChange(View view, boolean hasFocus) {
                        if(hasFocus) {
                            actionBar.searchView.setQuery(actionBar.query, false);
                        } else {
                            actionBar.clearSearchQuery();
                        }
                    }
                });
                actionBar.searchView.setSearchableInfo(((SearchManager) getSystemService(SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
            }
            // When the controller has no navigation manager, the search view is hidden, and the
            // menu item too unless the legacy action bar is in use.
            if(actionBar.navigationManager == null) {
                actionView.setVisibility(View.GONE);
                if(!ActionBarController.legacyActionBar) {
                    actionBar.searchMenuItem.setVisible(false);
                }
            }
            actionBar.showSearchMenuItem = true;
            actionBar.updateMenuVisibility();
        }
    }

    @Override
    public void setHeaderOffset(int offset) {
        // Unchanged offsets are ignored, so repeated scroll callbacks do no work; the new offset
        // is stored on the navigation manager for the back stack listener to replay.
        if(headerListAdapter.getOffset() != offset) {
            headerListAdapter.setOffset(offset);
            float value = toolbarHeight + offset;
            if(value < 0) {
                value = 0;
            }
            // The fade is the visible share of the toolbar. With toolbarHeight 100 and offset -40,
            // value is 60 and the alpha is 0.6. Any offset at or below -toolbarHeight clamps to 0.
            rootView.setAlpha(value / toolbarHeight);
            navigationManager.setScrollPosition(offset);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.actions, menu);
        optionsMenu = menu;
        setupSearchView();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch(menuItem.getItemId()){
            case android.R.id.home:
                // On a root screen the home button toggles the drawer and logs only when it opens;
                // elsewhere it acts as Back.
                if(isRootScreen()) {
                    PlayDrawerLayout menuDrawer = drawerLayout;
                    menuDrawer.checkIsConfigured();
                    if(menuDrawer.isDrawerOpen(menuDrawer.mDrawerRoot)) {
                        menuDrawer.closeDrawer(menuDrawer.mDrawerRoot);
                    } else {
                        UsageTracker.logClickSidebar(getApplicationContext());
                        menuDrawer.openDrawer(menuDrawer.mDrawerRoot);
                    }
                } else {
                    onBackPressed();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }


    /**
     * Looks for content_frame inside the window; if that frame is absent, the placeholder is left
     * as it is.
     */
    protected final void hideLoadingPlaceholder() {
        ViewGroup decorView = (ViewGroup) getWindow().findViewById(R.id.content_frame);
        if(decorView != null) {
            View placeHolderView = decorView.findViewById(R.id.placeholder_loading);
            placeHolderView.setVisibility(View.GONE);
        }
    }

    public final ActionBarController getActionBarController() {
        return actionBar;
    }

    @Override
    public final Object onRetainCustomNonConfigurationInstance() {
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate; refreshDrawerState returns early if setupActionBar has not yet
        // created the drawer icon.
        drawerLayout.mMainActivity.refreshDrawerState();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        drawerLayout.onConfigurationChanged(configuration);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When this instance was created from saved state, that whole bundle is written back.
        // Otherwise the live stack is saved as nm_state, and an empty stack saves nothing.
        if(savedState != null) {
            outState.putAll(savedState);
        } else {
            NavigationManager manager = navigationManager;
            if(manager.backStack != null && !manager.backStack.isEmpty()) {
                outState.putParcelableArrayList("nm_state", new ArrayList<>(manager.backStack));
            }
        }
        super.onSaveInstanceState(outState);
        // These keys are written after super, so they replace any same-named values copied from
        // the earlier bundle.
        outState.putInt("last_shown_error_hash", lastShownErrorHash);
        PlayDrawerLayout menuDrawer = drawerLayout;
        menuDrawer.checkIsConfigured();
        outState.putBoolean("FinskyDrawerLayout.isAccountListExpanded", menuDrawer.mDrawerAdapter.accountListEnabled);
        outState.putBoolean("FinskyDrawerLayout.isDrawerOpened", menuDrawer.isDrawerOpen());
    }

    @Override
    public final NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    public final void setTitle(String title) {
        // The title goes to the controller and to the back stack entry. The title text is then
        // tinted with the current fragment's background color when both a fragment and a toolbar
        // exist.
        actionBar.setBaseTitle(title);
        navigationManager.setTitle(title);
        BaseFragment baseFragment = navigationManager.currentFragment();
        if(baseFragment != null) {
            int backgroundColor = baseFragment.getBackgroundColor();
            if(toolbar != null) {
                toolbar.setTitleTextColor(backgroundColor);
            }
        }
    }

    @Override
    public void setProgressVisible(boolean isProgress) {
        // Sets the transparent bar on the controller and records it; the back stack listener
        // passes the stored transparentBar flag back through here.
        actionBar.setTransparentBar(isProgress);
        navigationManager.setTransparentBar(isProgress);
    }

    @Override
    public void hideContent() {
        // Drops the top page, then refreshes whatever page is now on top.
        navigationManager.popCurrent();
        reloadContent();
    }

    /**
     * Reloads the page on top, e.g. after the watch version was switched.
     */
    public void reloadContent() {
        navigationManager.refreshCurrentPage();
    }

    /**
     * A query was submitted from a page's search box; the expanded search item closes.
     */
    @Override
    public void onSearchSubmitted() {
        if(actionBar.searchMenuItem != null) {
            MenuItemCompat.collapseActionView(actionBar.searchMenuItem);
        }
    }

    @Override
    public final void reset() {
        actionBar.clearSearchQuery();
        if(actionBarListener != null) {
            actionBarListener.onActionBarReset();
        }
    }

    @Override
    public final void refresh() {
        actionBar.refreshActionBar();
        refreshDrawerState();
    }

    @Override
    public final void show() {
        if(toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        actionBar.refreshActionBar();
        if(actionBarListener != null) {
            actionBarListener.onShown();
        }
    }

    @Override
    public void setContentFrame(ViewGroup contentView) {
        contentFrame = contentView;
    }

    @Override
    public void addContentView(ViewGroup contentView) {
        // A null view is ignored. Otherwise the view becomes the root, its action_bar toolbar
        // replaces the current one, and the whole action bar setup reruns.
        if(contentView != null) {
            rootView = contentView;
            toolbar = (Toolbar) rootView.findViewById(R.id.action_bar);
            setupActionBar();
        }
    }

    @Override
    public final void showContent() {
        // showContent and setSelectedTab both reset the header to offset 0 and record the
        // refreshed flag, which the back stack listener uses to choose between them. showContent
        // leaves search mode with tab -1, and setSelectedTab enters it with the given tab.
        setHeaderOffset(0);
        navigationManager.setRefreshed(true);
        actionBar.setSearchMode(false, -1);
    }

    @Override
    public final void setSelectedTab(int tab) {
        setHeaderOffset(0);
        navigationManager.setRefreshed(false);
        navigationManager.setSelectedTab(tab);
        actionBar.setSearchMode(true, tab);
    }

    @Override
    public final ActionBarHost getActionBarHost() {
        return this;
    }

    @Override
    public final void removeToolbarPadding() {
        // Only the top padding is zeroed; start, end and bottom are kept, and nothing is written
        // when the top padding is already 0.
        navigationManager.setHidden(true);
        if(contentFrame != null && contentFrame.getPaddingTop() != 0) {
            ViewCompat.setPaddingRelative(
                    contentFrame, ViewCompat.getPaddingStart(contentFrame), 0, ViewCompat
                            .getPaddingEnd(contentFrame), contentFrame.getPaddingBottom()
            );
        }
    }

    @Override
    public final void applyToolbarPadding() {
        navigationManager.setHidden(false);
        if(contentFrame != null) {
            int currentPadding = contentFrame.getPaddingTop();
            // From KitKat on, content draws under the translucent status bar, so the padding adds
            // the status bar height: a 56 px toolbar and a 24 px status bar give 80 px. Older
            // versions use the toolbar height alone.
            int padding = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? (PlaySearchToolbar.getToolbarHeight(this)) : (PlaySearchToolbar.getToolbarHeight(this) + ScreenDimens.getStatusBarHeight(this));
            if(currentPadding != padding) {
                ViewCompat.setPaddingRelative(
                        contentFrame, ViewCompat.getPaddingStart(contentFrame), padding, ViewCompat
                                .getPaddingEnd(contentFrame), contentFrame.getPaddingBottom()
                );
            }
        }
    }

    @Override
    public final void setTransparentStatusBar() {
        // The tint manager exists only on KitKat and later; on other versions only the flag is
        // recorded for replay.
        if(statusBarTint != null) {
            statusBarTint.setStatusBarTintColor(getResources().getColor(R.color.transparent));
        }
        navigationManager.setTransparentStatusBar(true);
    }

    @Override
    public final void setOpaqueStatusBar() {
        if(statusBarTint != null) {
            statusBarTint.setStatusBarTintColor(getResources().getColor(R.color.titlebar_bg));
        }
        navigationManager.setTransparentStatusBar(false);
    }



    /**
     * Created once in setupActionBar and reused; refreshDrawerState returns early while it is
     * null.
     */
    private AnimatedDrawerArrowDrawable drawerIcon;
    private StatusBarTintManager statusBarTint;

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onTransitionStart() {
        // An entry of type 1 marks the transition on the controller; onTransitionEnd pops it if it
        // is still on top, and otherwise removes it from below.
        actionBar.pushEntry(1, null);
        if(actionBarListener != null) {
            actionBarListener.onTransitionStart();
        }

        // The content frame draws through a hardware layer for the length of the transition, and
        // onTransitionEnd switches it off again.
        if(hardwareLayerSupported) {
            contentFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void onTransitionEnd() {
        Integer head = Integer.valueOf(1);
        if(actionBar.isTopEntryOfType(head)) {
            actionBar.popEntry();
            actionBar.refreshActionBar();
        } else {
            actionBar.removeEntryOfType(head);
        }
        if(actionBarListener != null) {
            actionBarListener.onTransitionEnd();
        }
        if(hardwareLayerSupported) {
            contentFrame.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    public final void setActionBarListener(ActionBarHost.ActionBarListener actionBarListener) {
        this.actionBarListener = actionBarListener;
    }
    /**
     * Optional; each callback site checks it for null first.
     */
    private ActionBarHost.ActionBarListener actionBarListener = null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void enableHardwareLayer() {
        actionBar.updateNavButtonDescription(true);
        if(hardwareLayerSupported) {
            contentFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public final void disableHardwareLayer() {
        actionBar.updateNavButtonDescription(false);
        if(hardwareLayerSupported) {
            contentFrame.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(drawerLayout != null) {
            drawerLayout.mMainActivity.refreshDrawerState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        setIntent(intent);
        AppSettings appSettings = AppSettings.getInstance(this);
        // Each open is logged according to the stored watch version; an unknown version logs
        // nothing.
        String ms = appSettings.getMsVersion();
        if("wear_version_mms".equals(ms)) {
            UsageTracker.logOpenTicwear(getApplicationContext());
        } else if("wear_version_oversea".equals(ms)) {
            UsageTracker.logOpenOverseaWear(getApplicationContext());
        } else if("wear_version_gms".equals(ms)){
            UsageTracker.logOpenAndroidWear(getApplicationContext());
        }
        // With pendingSuper set, this one intent goes to the superclass and the flag is cleared;
        // otherwise handleIntent routes it with the navigator.
        if(pendingSuper) {
            pendingSuper = false;
            super.onNewIntent(intent);
        } else {
            handleIntent(intent, getNavigator());
        }
    }

    @Override
    protected void handleIntent(final Intent intent, ActivityNavigatorCallback callback) {
        // Home opens first when the back stack is null or empty, so the targets opened below are
        // stacked over it.
        if(CollectionUtil.isNullOrEmpty(navigationManager.backStack)) {
            navigationManager.openHome();
        }
        if(intent != null) {
            PackageInfo packageInfo = null;
            Bundle metadata = null;
            try {
                // Companion metadata comes from the first package name and falls back to the
                // second. If neither package is installed, metadata stays null and the version
                // check is skipped.
                packageInfo = getPackageManager().getPackageInfo("com.torsazo.companion", PackageManager.GET_META_DATA);
                if(packageInfo != null && packageInfo.applicationInfo != null) {
                    metadata = packageInfo.applicationInfo.metaData;
                }
            } catch (PackageManager.NameNotFoundException oe) {
                try {
                    packageInfo = getPackageManager().getPackageInfo("com.torsazo.companion.global", PackageManager.GET_META_DATA);
                    if(packageInfo != null && packageInfo.applicationInfo != null) {
                        metadata = packageInfo.applicationInfo.metaData;
                    }
                } catch (PackageManager.NameNotFoundException oe2) {
                    oe2.printStackTrace();

                }
            }
            AppSettings appSettings = AppSettings.getInstance(getApplicationContext());
            // A companion whose is_oversea flag differs from this build's leads to the oversea
            // dialog, if the setting allows it. One dialog instance is reused and is not shown
            // twice, and this branch takes precedence over the source extra check.
            if (metadata != null && metadata.getBoolean("is_oversea") != AppBuildInfo.isOverseaWear(getApplication())) {
                if (appSettings.isSystemSwitchDialogShow()) {
                    if (overseaDialog == null) {
                        overseaDialog = new OverseaDialog(this);
                    }
                    if (!overseaDialog.isShowing()) {
                        overseaDialog.show();
                    }
                }
            } else if (intent.getExtras() != null && intent.getExtras().containsKey("source")) {
                // The companion dialog needs all three conditions: the matching source value, the
                // tip setting turned on, and the gms version string.
                if ("ticwear_companion".equals(intent.getExtras().getString("source"))
                        && appSettings.isSystemTipDialogShow()
                        && "wear_version_gms".equals(appSettings.getMsVersion())) {
                    if (companionDialog == null) {
                        companionDialog = new CompanionDialog(this, navigationManager);
                    }
                    if (!companionDialog.isShowing()) {
                        companionDialog.show();
                    }
                }
                // The source extra is removed even when no dialog showed, so handling the same
                // intent again does not reach this branch.
                intent.removeExtra("source");
            }
            // Navigation runs 50 ms later on the main handler. The extras are checked in order
            // (target, then entry_key, then the data URI), and only the first match acts.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (intent.getExtras() != null && intent.getExtras().containsKey("target")
                            && "watchface_download".equals(intent.getExtras().getString("target"))) {  //watchface download
                        navigationManager.openHome();
                    } else if (intent.getExtras() != null && intent.getExtras().containsKey("entry_key")) {
                        if ("nav_mine".equals(intent.getExtras().getString("entry_key"))) {
                            navigationManager.openMine();
                        } else if ("nav_detail".equals(intent.getExtras().getString("entry_key"))) {
                            String appId = intent.getExtras().getString("app_id");
                            if (!TextUtils.isEmpty(appId)) {
                                navigationManager.openAppDetail(appId, null);
                            }
                        } else if ("nav_banner".equals(intent.getExtras().getString("entry_key"))) {
                            String bannerId = intent.getExtras().getString("banner_id");
                            String bannerType = intent.getExtras().getString("banner_type");
                            if (!TextUtils.isEmpty(bannerId) && !TextUtils.isEmpty(bannerType)) {
                                Badge badge = new Badge();
                                badge.setType(bannerType);
                                try {
                                    // A non-numeric banner_id throws here and the runnable returns
                                    // early, which opens nothing and leaves the intent set.
                                    badge.setLevel(Integer.valueOf(bannerId));
                                } catch (Throwable throwable) {
                                    return;
                                }
                                navigationManager.openBanner(badge);
                            }
                        } else if ("nav_setting".equals(intent.getExtras().getString("entry_key"))) {
                            navigationManager.openSettings();
                        }
                        // Clearing the activity intent means getIntent no longer returns this one.
                        setIntent(null);
                    } else {
                        // For a URI with host appstore and path /detail?id=42, the segments are
                        // [detail] and app 42 opens; other hosts, or other first segments, open
                        // nothing.
                        List<String> segments = Collections.emptyList();
                        String intentDataString = intent.getDataString();
                        if (!TextUtils.isEmpty(intentDataString)) {
                            Uri data = Uri.parse(intentDataString);
                            segments = data.getPathSegments();
                            if ("appstore".equals(data.getHost())
                                    && "detail".equals(!segments.isEmpty() ? segments.get(0) : null)) {
                                String appId = data.getQueryParameter("id");
                                if (!TextUtils.isEmpty(appId)) {
                                    navigationManager.openAppDetail(appId, null);
                                }
                            }
                        }
                        MainActivity.this.setIntent(null);
                    }
                }
            }, 50);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The navigation manager's activity reference is cleared before super runs. Image loads
        // tagged with this activity are then cancelled and the static instance is released.
        navigationManager.activity = null;
        super.onDestroy();
        Picasso.with(this).cancelTag(this);
        instance = null;
    }

    @Override
    protected void onStart() {
        // The navigation manager resumes before super.onStart and pauses before super.onStop.
        navigationManager.resume();
        super.onStart();
    }

    @Override
    protected void onStop() {
        navigationManager.pause();
        super.onStop();
        // Both return to the -1 value they start with.
        lastPosition = -1;
        lastIndex = -1;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first. Otherwise, a current fragment whose isBackAllowed is
        // true consumes the press with no further action. Failing that, the navigation manager
        // goes back, and the activity's default Back runs only when it handled nothing.
        if(drawerLayout.isDrawerOpen()) {
            drawerLayout.closeDrawer();
        } else {
            BaseFragment fragment = navigationManager.currentFragment();
            if(fragment == null || !fragment.isBackAllowed()) {
                boolean isFragmentHandleBackPress = navigationManager.back();
                if(!isFragmentHandleBackPress) {
                    super.onBackPressed();
                }
            }
        }
    }


    private void hideErrorPlaceholder() {
        View errorView;
        // Looked up from the activity's whole view tree rather than from content_frame.
        errorView = findViewById(R.id.placeholder_error);
        errorView.setVisibility(View.GONE);
    }

    @Override
    public boolean onSearchRequested() {
        boolean handled = false;
        // When a search item is present, the request toggles its action view and counts as
        // handled; otherwise the platform search request decides.
        if(actionBar.searchMenuItem != null) {
            if(MenuItemCompat.isActionViewExpanded(actionBar.searchMenuItem)) {
                MenuItemCompat.collapseActionView(actionBar.searchMenuItem);
            } else {
                MenuItemCompat.expandActionView(actionBar.searchMenuItem);
            }
            handled = true;
        }
        if(handled || super.onSearchRequested()) {
            return true;
        } else {
            return false;
        }
    }

    private Toolbar toolbar;
    private boolean pendingSuper;
    private int lastPosition = -1;
    private int lastIndex = -1;
    private final Handler mainHandler = new Handler();

    /**
     * Navigation types 4, 2 and 6, or a tabbed browse fragment as content, count as root; on those
     * screens the home button opens the drawer instead of going back.
     */
    private boolean isRootScreen() {
        BaseFragment currentFragment = navigationManager.findContentFragment();
        int type = navigationManager.currentType();
        return type == 4 || type == 2 || type == 6 || (currentFragment instanceof TabbedBrowseFragment);
    }

    /**
     * Brings the drawer arrow, the search toolbar's idle icon and the home description in line
     * with the current screen; it is called from lifecycle methods, from refresh and from the back
     * stack listener.
     */
    public final void refreshDrawerState() {
        if(drawerIcon == null) {
            return;
        }
        boolean rootScreen = isRootScreen();
        int animateToId;
        // State 0 is used on root screens and 1 elsewhere, and the same value is sent to the
        // search toolbar as its idle icon state.
        if(rootScreen) {
            animateToId = 0;
        } else {
            animateToId = 1;
        }

        int size = navigationManager.backStack.size();
        int tabIndex;
        // The tab index comes from the entry below the top: with 3 entries it is elementAt(1), and
        // with fewer than 2 entries it is 0.
        if(size < 2) {
            tabIndex = 0;
        } else {
            // state of the entry below the current one
            Stack<NavigationState> backStack = navigationManager.backStack;
            tabIndex = backStack.elementAt(size - 2).tabIndex;
        }
        drawerIcon.animateToState(animateToId, tabIndex);
        drawerIcon.invalidateSelf();
        if(actionBar.searchToolbar != null) {
            actionBar.searchToolbar.setIdleModeDrawerIconState(animateToId);
        }
        ActionBar supportActionBar = getDelegate().getSupportActionBar();
        if(supportActionBar != null) {
            if(rootScreen) {
                // On root screens the description names what a tap will do, so it says close while
                // the drawer is open; elsewhere 0 removes the custom description.
                int stringId =
                        drawerLayout.isDrawerOpen()?R.string.play_drawer_close:R.string.play_drawer_open;
                supportActionBar.setHomeActionContentDescription(stringId);
            } else {
                supportActionBar.setHomeActionContentDescription(0);
            }
        }
    }


}
