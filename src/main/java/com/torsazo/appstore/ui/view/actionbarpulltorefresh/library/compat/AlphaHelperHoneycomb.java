/*
 * Sets the view's alpha through View.setAlpha, which requires API 11 or newer.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.compat;

import android.view.View;

class AlphaHelperHoneycomb {

    static void setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

}
