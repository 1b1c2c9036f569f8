/*
 * Base for tab pages that are built directly from a context rather than through a Fragment
 * superclass. It keeps the navigation manager, page listener, inflater and context it is given. At
 * construction it fetches the app's shared AppListController. The info, actionBarHost and config
 * arguments are accepted but not stored.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;

import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.actionbar.ActionBarHost;
import com.torsazo.appstore.ui.adapter.TabPagerAdapter;
import com.torsazo.appstore.ui.layout.ListLayoutConfig;

public abstract class AbstractTabFragment implements TabbedPageHost {

    protected final NavigationManager navigationManager;
    protected final TabPagerAdapter.PageListener adapter;
    protected final LayoutInflater inflater;
    protected final Context context;
    /**
     * Not final, unlike the other fields; subclasses attach themselves to this controller to
     * receive list updates.
     */
    protected AppListController controller;

    public AbstractTabFragment(Context context, NavigationManager navigationManager,
            LayoutInflater inflater, TabPagerAdapter.PageInfo info, ActionBarHost actionBarHost,
            TabPagerAdapter.PageListener adapter, ListLayoutConfig config){
        this.navigationManager = navigationManager;
        this.adapter = adapter;
        this.inflater = inflater;
        this.context = context;
        // The application context must be a TorsazoStoreApp, or this cast throws during
        // construction.
        controller =((TorsazoStoreApp) context.getApplicationContext()).getUserController();
    }
    
}
