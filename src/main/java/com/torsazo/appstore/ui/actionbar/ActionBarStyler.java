/*
 * Switches a header's toolbar background and the window status bar color in response to header
 * scroll callbacks from PlayHeaderListLayout and open/close callbacks from the search toolbar.
 * Header changes come through onHeaderStateChanged. Search changes go through onSearchOpened and
 * onSearchClosed into setStatusBarOverlay. Two flags, overlay requested and underlay protecting
 * the controls, are combined in updateStatusBarAnimations: the overlay look applies only when the
 * first is true and the second false. On API 21 and above that change is animated over 300 ms.
 * After release clears the header reference, the callbacks return before touching any view.
 */
package com.torsazo.appstore.ui.actionbar;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Window;

import com.torsazo.appstore.R;
import com.torsazo.appstore.ui.headerlist.PlayHeaderListLayout;
import com.torsazo.appstore.ui.search.PlaySearchToolbar;

/*
 * A helper class to style the action bar while it is floating.
 */
public final class ActionBarStyler implements PlayHeaderListLayout.HeaderScrollListener,
        PlaySearchToolbar.SearchToolbarListener {
    private Window window;
    private PlayHeaderListLayout headerLayout;

    /**
     * Background used while the header is not floating; updateStatusBarAnimations also animates
     * its alpha between 0 and 255.
     */
    private Drawable opaqueBackground;
    private Drawable transparentBackground;
    private Drawable currentBackground;

    /**
     * Last floating state seen, so the background is swapped only when the header's state actually
     * flips.
     */
    private boolean headerFloating;
    /**
     * Status bar color restored whenever the overlay is not in effect.
     */
    private int defaultStatusColor;
    private boolean statusBarOverlayActive;
    private boolean statusBarUnderlayProtectingControls;
    private ObjectAnimator colorAnimator;
    private ObjectAnimator alphaAnimator;


    @Override
    public final void onHeaderStateChanged() {
        // Callbacks that arrive after release find headerLayout null and are ignored.
        if (headerLayout == null) return;

        final boolean newHeaderFloating = headerLayout.isHeaderFloating();
        if (headerFloating != newHeaderFloating) {
            headerFloating = newHeaderFloating;
            updateBackground();
        }

        final boolean newStatusBarUnderlayProtectingControls = headerLayout
                .isStatusBarUnderlayProtectingControls();
        if (statusBarUnderlayProtectingControls != newStatusBarUnderlayProtectingControls) {
            statusBarUnderlayProtectingControls = newStatusBarUnderlayProtectingControls;
            // The underlay only affects the status bar while the overlay is requested; with the
            // overlay off, the result is the default look either way.
            if (statusBarOverlayActive) {
                updateStatusBarAnimations();
            }
        }
    }

    public final void setStatusBarOverlay(boolean active) {
        if (statusBarOverlayActive != active) {
            statusBarOverlayActive = active;
            // While the underlay protects the controls, the overlay is not in effect whatever this
            // flag says, so toggling it changes nothing and no animation starts.
            if (!statusBarUnderlayProtectingControls) {
                updateStatusBarAnimations();
            }
        }
    }

    /**
     * Update the action bar's background drawable according to whether the header is
     * in a floating state or not.
     */
    public final void updateBackground() {
        // Floating header gets the transparent background, and the toolbar shows through it; a
        // docked header gets the opaque one.
        currentBackground = headerFloating ? transparentBackground : opaqueBackground;
        applyToolbarBackground(currentBackground);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateStatusBarAnimations() {
        if (Build.VERSION.SDK_INT >= 21 && headerLayout != null) {
            // Example: search opened while the underlay is not protecting gives active true, so
            // the status bar gets the overlay color and the opaque background fades to alpha 0.
            final boolean active = statusBarOverlayActive && !statusBarUnderlayProtectingControls;

            // Change the status bar color
            if (colorAnimator != null) {
                // Cancelling first keeps an earlier animation from writing statusBarColor at the
                // same time as the new one.
                colorAnimator.cancel();
            }

            // The overlay color applies while the overlay is active and the underlay does not
            // protect the controls. Otherwise the status bar returns to defaultStatusColor.
            final int statusBarOverlayColor;
            if (active) {
                statusBarOverlayColor = headerLayout.getResources()
                        .getColor(R.color.status_bar_overlay);
            } else {
                statusBarOverlayColor = defaultStatusColor;
            }
            // The "statusBarColor" property maps to Window.setStatusBarColor, and with one value
            // ofArgb animates from the current color.
            colorAnimator =
                    ObjectAnimator.ofArgb(window, "statusBarColor", statusBarOverlayColor);
            colorAnimator.setDuration(300).start();

            // Fade the opaque toolbar background
            if (alphaAnimator != null) {
                alphaAnimator.cancel();
            }
            // Opaque background fades out while the overlay is active and back to fully opaque
            // otherwise.
            final int targetAlpha = active ? 0 : 255;
            alphaAnimator = ObjectAnimator.ofInt(opaqueBackground, "alpha", targetAlpha);
            alphaAnimator.setDuration(300).start();
        }
    }

    @Override
    public final void onSearchOpened() {
        setStatusBarOverlay(true);
    }

    @Override
    public final void onSearchClosed() {
        setStatusBarOverlay(false);
    }

    public final void release() {
        // The transparent background is set before headerLayout is cleared, because
        // applyToolbarBackground reaches the toolbar through headerLayout.
        applyToolbarBackground(transparentBackground);
        window = null;
        headerLayout = null;
    }

    private void applyToolbarBackground(Drawable background) {
        if (headerLayout != null) {
            headerLayout.getToolbarContainer().setBackgroundDrawable(background);
        }
    }
}
