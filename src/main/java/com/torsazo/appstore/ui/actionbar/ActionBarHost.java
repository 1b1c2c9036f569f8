/*
 * Fragments register an ActionBarListener through setActionBarListener, then drive padding, the
 * status bar and transitions through the other methods. The listener's methods mirror the hidden,
 * shown, reset and transition events a host reports back.
 */
package com.torsazo.appstore.ui.actionbar;

/**
 * The action bar services the hosting activity gives its fragments. MainActivity implements it.
 */
public interface ActionBarHost {

    void setHeaderOffset(int offset);

    void removeToolbarPadding();

    void applyToolbarPadding();

    void setTransparentStatusBar();

    void setOpaqueStatusBar();

    void onTransitionStart();

    void onTransitionEnd();

    void setActionBarListener(ActionBarListener listener);

    /**
     * Clears the search query and tells the listener the action bar was reset.
     */
    void reset();

    /**
     * Redraws the action bar and the drawer icon from the current back stack.
     */
    void refresh();

    /**
     * Shows the toolbar and tells the listener it is shown.
     */
    void show();

    /**
     * Callbacks a host sends to the listener that was registered.
     */
    interface ActionBarListener {
        void onHidden();

        void onShown();

        void onActionBarReset();

        void onTransitionStart();

        void onTransitionEnd();
    }
}
