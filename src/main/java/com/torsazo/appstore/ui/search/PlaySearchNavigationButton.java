/*
 * A search-plate navigation icon whose accessibility description follows its mode: mode 0 gets an
 * open or close label, and every other mode gets none.
 */
package com.torsazo.appstore.ui.search;

import android.content.Context;
import android.widget.ImageView;

import com.torsazo.appstore.R;

/**
 * Navigation button of the search plate. Mode 0 is the drawer mode of a root screen, any other
 * mode the back mode; only the drawer mode carries a description (open or close the drawer).
 */
public class PlaySearchNavigationButton extends ImageView {
    public int mCurrentMode;

    public PlaySearchNavigationButton(Context context) {
        super(context);
    }

    public void updateContentDescription(int mode, boolean drawerOpen) {
        mCurrentMode = mode;
        if (mode == 0) {
            // An open drawer gets the close label and a shut drawer the open label.
            setContentDescription(getResources().getString(drawerOpen ? R.string.play_drawer_close : R.string.play_drawer_open));
        } else {
            setContentDescription(null);
        }
    }
}
