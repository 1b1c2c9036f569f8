/*
 * Activity contract read by BaseFragment.onActivityCreated: it supplies the controller, navigation
 * manager and action bar, and lets fragments set the title, progress, tab and content frame.
 */
package com.torsazo.appstore.ui.fragment;

import android.view.ViewGroup;

import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;

public interface FragmentHost {

    public AppListController getController();

    public void setContentFrame(ViewGroup newView);

    public void setTitle(String title);

    public void setProgressVisible(boolean visible);

    public void addContentView(ViewGroup newView);

    public void setSelectedTab(int position);

    public void hideContent();

    public void showContent();

    public NavigationManager getNavigationManager();

    public ActionBarHost getActionBarHost();

    public void onSearchSubmitted();

}
