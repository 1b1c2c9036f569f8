/*
 * Declares an interface for objects that expose one View through getView.
 */
package com.torsazo.appstore.ui.adapter;

import android.view.View;

public interface ViewProvider {
    public View getView();
}
