/*
 * Contract for a page hosted in the tabbed pager, covering its view, saved state, activation and
 * whether the collapsing header is expanded.
 */
package com.torsazo.appstore.ui.fragment;

import android.view.View;

import com.torsazo.appstore.util.ExtraStore;

public interface TabbedPageHost {

    public View getHostView();
    @Deprecated
    public void onLegacyUpdate();
    public void restoreState(ExtraStore extraStore);
    public ExtraStore saveState();
    public void setActive(boolean active);
    public void setHeaderExpanded(boolean expanded);
}
