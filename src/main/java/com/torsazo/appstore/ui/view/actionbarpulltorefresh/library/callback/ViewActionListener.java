/*
 * Callback interface that receives one View through onAction.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.callback;

import android.view.View;

public interface ViewActionListener {

    void onAction(View view);

}
