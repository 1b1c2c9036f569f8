/*
 * Chooses an alpha helper by platform level: from API 11 the view's alpha changes, and on older
 * versions the view is left as it is.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.compat;

import android.os.Build;
import android.view.View;

public class ViewAlphaCompat {

    public static void setAlpha(View view, float alpha) {
        if (Build.VERSION.SDK_INT >= 11) {
            AlphaHelperHoneycomb.setAlpha(view, alpha);
        } else {
            AlphaHelperBase.setAlpha(view, alpha);
        }
    }

}
