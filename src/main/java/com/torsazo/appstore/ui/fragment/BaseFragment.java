/*
 * Base fragment whose fields are filled in by onActivityCreated from the hosting activity, which
 * must implement FragmentHost: the navigation manager, action bar and list controller. It becomes
 * the action bar's listener while its view exists and drops that role in onDestroyView. A
 * savedState flag, set in onSaveInstanceState and cleared in onCreate, onActivityCreated and
 * onResume, lets isAlive tell subclasses whether UI work is still allowed. register and unregister
 * attach and detach the fragment from the controller, and a flag keeps each from repeating. The
 * remaining listener callbacks are empty hooks for subclasses.
 */
package com.torsazo.appstore.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.transition.Transition;
import android.view.ViewGroup;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.transition.SharedElementTransition;
import com.torsazo.appstore.ui.layout.ContentStateManager;

public abstract class BaseFragment extends Fragment implements AppListController.AppQueryView, ActionBarHost.ActionBarListener, ContentStateManager.ContentStateListener {

    /**
     * Action bar of the host activity.
     */
    public ActionBarHost actionBar;
    /**
     * Controller provided by the host activity.
     */
    public AppListController controller;
    /**
     * A cached copy of the foreground activity context.
     */
    public Context context;
    /**
     * Navigation manager provided by the host activity.
     */
    public NavigationManager navigationManager;
    /**
     * Set once the instance state is saved; cleared again on create, activity creation and resume.
     */
    protected boolean savedState;
    /**
     * The activity hosting this fragment.
     */
    public FragmentHost host;
    /**
     * True while attached to the controller, so register and unregister each act only once in
     * turn.
     */
    private boolean registered;

    /**
     * Every instance starts with an empty arguments bundle, so putArgument can write into it
     * straight after construction, as MineFragment.newInstance does.
     */
    public BaseFragment() {
        setArguments(new Bundle());
    }

    public boolean isBackAllowed() {
        return false;
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    /**
     * The controller is null until onActivityCreated has run, so an earlier call does nothing and
     * leaves registered false for a later try.
     */
    public void register() {
        if (!registered && null != controller) {
            controller.attach(this);
            registered = true;
        }
    }

    public void unregister() {
        if (registered && null != controller) {
            controller.detach(this);
            registered = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the listener so the action bar stops calling into a fragment that no longer has a
        // view; onActivityCreated sets it again.
        if (actionBar != null) {
            actionBar.setActionBarListener(null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Fields are rebound only when the activity differs from the cached host, which covers the
        // first call and a move to a new activity. The cast fails if the activity does not
        // implement FragmentHost.
        if (getActivity() != host) {
            host = (FragmentHost) getActivity();
            context = getActivity();
            navigationManager = host.getNavigationManager();
            actionBar = host.getActionBarHost();
            controller = host.getController();
        }
        savedState = false;
        if (null != actionBar) {
            actionBar.setActionBarListener(this);
        }
        // The shared element exit transition is set only on Lollipop MR1 or later, and only when
        // createSharedTransition returns non-null, with a 400 ms duration.
        if (NavigationManager.isLollipopMr1OrLater()) {
            Transition transition = createSharedTransition();
            if (transition != null) {
                setExitTransition(transition.setDuration(400));
            }
        }
        super.onActivityCreated(savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public Transition createSharedTransition() {
        return new SharedElementTransition(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // isAlive returns false from now until the next onCreate, onActivityCreated or onResume
        // clears the flag.
        savedState = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        savedState = false;
    }

    @Override
    public void onRetry() {
    }

    /**
     * False after instance state has been saved or while detached from any activity; callers use
     * it to skip view and fragment changes.
     */
    public final boolean isAlive() {
        FragmentActivity activity = getActivity();
        return !savedState && activity != null;
    }

    public void updateActionBar() {

    }

    public abstract ViewGroup getListContainer();
    public abstract ViewGroup getErrorContainer();

    @Override
    public void onHidden() {

    }

    @Override
    public void onActionBarReset() {

    }

    @Override
    public void onShown() {
    }

    @Override
    public void onTransitionStart() {
    }

    @Override
    public void onTransitionEnd() {
    }

    public int getBackgroundColor() {
        // context is null until onActivityCreated, so plain white is returned then; otherwise the
        // play_white resource colour.
        return context == null ? Color.WHITE : context.getResources().getColor(R.color.play_white);
    }

    public final void putArgument(String key, String value) {
        getArguments().putString(key, value);
    }

}
