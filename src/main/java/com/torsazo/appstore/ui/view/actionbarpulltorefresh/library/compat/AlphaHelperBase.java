/*
 * Alpha setter used below API 11 that changes nothing, since View.setAlpha is unavailable there.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.compat;

import android.view.View;

class AlphaHelperBase {

    static void setAlpha(View view, float alpha) {

    }

}
