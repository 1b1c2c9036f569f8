/*
 * Callback interface receiving a header View together with its integer offset.
 */
package com.torsazo.appstore.ui.view.actionbarpulltorefresh.library.callback;

import android.view.View;

public interface ViewOffsetListener {

    void onOffsetChanged(View header, int offset);

}
