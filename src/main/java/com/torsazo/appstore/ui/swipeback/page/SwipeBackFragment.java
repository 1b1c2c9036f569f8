/*
 * Base page fragment that wraps each subclass's content in a shared page container holding a
 * search toolbar and a content frame. onCreateView inflates that container, asks createContentView
 * for the subclass view and adds it full-size to the frame. onViewCreated then attaches the
 * swipe-back layout. onActivityCreated wires the toolbar listeners, pads the action bar below the
 * status bar and hands the frame and the action bar container to the host. The container, frame
 * and toolbar fields are set only once onCreateView has run, and the later callbacks rely on them.
 * Most list-page hooks are empty or null defaults for subclasses to override.
 */
package com.torsazo.appstore.ui.swipeback.page;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.controllers.AppQueryType;
import com.torsazo.appstore.ui.actionbar.FinskySearchToolbar;
import com.torsazo.appstore.ui.fragment.AppDetailFragment;
import com.torsazo.appstore.ui.fragment.BaseFragment;
import com.torsazo.appstore.ui.fragment.SearchFragment;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;
import com.torsazo.appstore.ui.search.SearchListener;
import com.torsazo.appstore.ui.search.SearchSuggestion;
import com.torsazo.appstore.util.ScreenDimens;

/**
 * Enable swipe back for an BaseFragment.
 * <p/>
 * A fragment , as the root block, to place all BaseFragment's views, to act as the basic drawing and event block for
 * swipe back.
 */
public class SwipeBackFragment extends BaseFragment {
    /**
     * Found at R.id.action_bar in onCreateView; protected so subclasses can reach it after that
     * point.
     */
    protected FinskySearchToolbar searchToolbar;

    /**
     * Frame inside the page container that receives the subclass content view and is returned as
     * the list container.
     */
    private ViewGroup contentFrame;
    /**
     * Root page view inflated in onCreateView and returned from it; onCreateView's parameter of
     * the same name shadows it, so that method assigns it through this.
     */
    private ViewGroup container;

    private SwipeBackAttacher swipeBackAttacher;

    /**
     * Binds the item actions of the list view.
     *
     * @param actions action of the list view
     */
    @Override
    public void setCallbacks(Object actions) {
        // The cast throws ClassCastException for any other callbacks type; bindCallbacks is empty
        // here, so a subclass must override it to use the actions.
        bindCallbacks((AppListController.ItemActions) actions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A new attacher is made each time the view is created, so it always wraps the current
        // page.
        swipeBackAttacher = new SwipeBackAttacher(this);
        swipeBackAttacher.attach();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The instanceof test is also false when searchToolbar is null, so configuration runs only
        // when onCreateView found the toolbar.
        if (searchToolbar instanceof FinskySearchToolbar) {
            searchToolbar.configure(new FinskySearchToolbar.Configurator(context));
            searchToolbar.setPlaySearchToolbarActionListener(new PlaySearchToolbar.SearchToolbarListener() {
                @Override
                public void onSearchClicked() {
                    // Search taps on an app detail page are logged as in-page searches; every
                    // other page logs a generic search click.
                    if (SwipeBackFragment.this instanceof AppDetailFragment) {
                        UsageTracker.logSearchInAppPage(getContext().getApplicationContext());
                    } else {
                        UsageTracker.logClickSearch(getContext().getApplicationContext());
                    }
                }

                @Override
                public void onNavigationClicked() {

                }
            });
        }
        searchToolbar.setPlaySearchListener(new SearchListener() {
            @Override
            public void onQueryChanged(String query, boolean suggestionJustTapped) {

            }

            @Override
            public void onModeChanged(int newMode) {

            }

            @Override
            public void onSearch(String query) {
                // SearchFragment handles submitted queries itself, so only other pages tell the
                // host that a search was submitted; suggestion taps below follow the same rule.
                if (!(SwipeBackFragment.this instanceof SearchFragment)) {
                    host.onSearchSubmitted();
                }
            }

            @Override
            public void onSuggestionClicked(SearchSuggestion suggestion) {
                if (!(SwipeBackFragment.this instanceof SearchFragment)) {
                    host.onSearchSubmitted();
                }
            }
        });

        // container is set in onCreateView, which runs before onActivityCreated, so this finds the
        // page's own action bar container.
        View actionBarContainer = container.findViewById(R.id.action_bar_container);
        // From KitKat on, the top padding is replaced by the status bar height while start, end
        // and bottom padding are kept, so the action bar sits below the status bar; older versions
        // keep the inflated padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = ScreenDimens.getStatusBarHeight(context);
            ViewCompat.setPaddingRelative(actionBarContainer, ViewCompat.getPaddingStart(actionBarContainer), statusBarHeight, ViewCompat.getPaddingEnd(actionBarContainer), actionBarContainer.getPaddingBottom());
        }
        // The host gets the content frame, then the same action bar container that
        // getErrorContainer returns.
        host.setContentFrame(contentFrame);
        host.addContentView((ViewGroup) container.findViewById(R.id.action_bar_container));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.container = (ViewGroup) inflater.inflate(R.layout.page_container, container, false);

        contentFrame = (ViewGroup) this.container.findViewById(R.id.content_frame);
        searchToolbar = (FinskySearchToolbar) this.container.findViewById(R.id.action_bar);

        View contentView = null;
        try {
            contentView = createContentView(inflater, container, savedInstanceState);
        } catch (OutOfMemoryError e) {
            // 释放内存后重试一次
            System.gc();
            // The retry sits outside the try, so a second OutOfMemoryError propagates to the
            // caller.
            contentView = createContentView(inflater, container, savedInstanceState);
        }

        // The subclass view fills the frame in both directions.
        contentFrame.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return this.container;
    }


    /*
     * Subclasses provide the content view of the page.
     */
    public View createContentView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Default of null; each subclass overrides this to supply the view that onCreateView adds
        // to the content frame.
        return null;
    }

    @Override
    public void showLoadingProgress(boolean visible) {

    }

    @Override
    public void showSecondaryLoadingProgress(boolean visible) {
    }

    @Override
    public void showError(String errMsg) {
    }

    @Override
    public ViewGroup getErrorContainer() {
        // Returns the action bar container rather than a separate error view, and null before
        // onCreateView has inflated the page.
        return container != null ? (ViewGroup) container.findViewById(R.id.action_bar_container) : null;
    }

    @Override
    public ViewGroup getListContainer() {
        // The content frame also serves as the list container; it is null until onCreateView runs.
        return this.contentFrame;
    }

    public void reloadContent() {
        // Asks the inherited navigation manager to refresh whichever page is current.
        navigationManager.refreshCurrentPage();
    }

    public void bindCallbacks(AppListController.ItemActions actions) {
    }

    /**
     * Pages that are not app lists report no query type, no request parameter and a non-modal
     * page.
     */
    @Override
    public AppQueryType getAppQueryType() {
        return null;
    }

    @Override
    public String getRequestParameter() {
        return null;
    }

    @Override
    public boolean isModal() {
        return false;
    }
}
