/*
 * Holds a copy of the app list and, keyed by package name, the row view each app was last bound
 * to. Binding stores the adapter position on the WatchApp itself. The refresh methods test that
 * position against visibleStart and visibleEnd to update only rows on screen, and fall back to a
 * full rebind when no view is known. After setApps, the caller must notify the adapter itself.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.ui.view.AppListItemVIew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App rows of a list page, one AppListItemVIew per app. A tap on a row opens the app's detail.
 */
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter positions of the first and last visible rows, set from outside. While both stay -1
     * nothing is refreshed.
     */
    public int visibleStart = -1;
    /**
     * Inclusive end of the visible range.
     */
    public int visibleEnd = -1;
    /**
     * Never empty: an empty list is stored as null.
     */
    ArrayList<WatchApp> apps;
    /**
     * Cleared in setApps because the entries belong to the old positions.
     */
    Map<String, AppListItemVIew> boundViews;
    Context context;
    /**
     * May be null, in which case taps do nothing.
     */
    NavigationManager navigator;
    private AppListController.ItemActions uiCallback;
    AppListController.AppItemListener controller;
    String listType;
    StatsTracker.ListPage page;

    public AppListAdapter(Context context, AppListController.AppItemListener controller, NavigationManager navigator,
                          String listType, StatsTracker.ListPage page) {
        this.context = context;
        this.controller = controller;
        this.navigator = navigator;
        this.listType = listType;
        this.page = page;
        boundViews = new HashMap<String, AppListItemVIew>();
    }

    public void setUiCallback(AppListController.ItemActions uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * Null or empty input is stored as null. Nothing is notified here.
     */
    public void setApps(List<WatchApp> apps) {
        if (apps == null || apps.size() <= 0) {
            this.apps = null;
        } else {
            // Copied, so later changes to the caller's list do not reach the adapter.
            this.apps = new ArrayList<WatchApp>(apps);
        }
        boundViews.clear();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The layout's root must be an AppListItemVIew, or the cast fails.
        return new AppListItemHolder((AppListItemVIew) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.app_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AppListItemVIew itemView = ((AppListItemHolder) holder).itemView;
        // apps is non-null here, because getItemCount returns 0 when it is null.
        final WatchApp app = apps.get(position);
        boundViews.put(app.getPackageName(), itemView);
        // The position is kept on the app so that the refresh methods can test it against the
        // visible range.
        app.position = position;
        itemView.init(controller, uiCallback, listType, page);
        itemView.buildView(app);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigator != null) {
                    // Passes the row's icon view along with the app; listType fills both list
                    // arguments.
                    navigator.openAppInfo(app.appInfo, v.findViewById(R.id.iv_icon), listType, listType);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps == null ? 0 : apps.size();
    }

    public void showMessageAndRefresh(WatchApp app, String message) {
        // The toast shows only when the app currently has a bound row.
        if (boundViews.get(app.getPackageName()) != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            refreshAppStatus(app);
        }
    }

    public void refreshAppStatus(WatchApp app) {
        // Example: with rows 3 to 10 visible, an app at position 5 is redrawn and one at 12 is
        // skipped; a negative position is always skipped.
        if (app.position >= visibleStart && app.position <= visibleEnd && app.position >= 0) {
            AppListItemVIew itemView = boundViews.get(app.getPackageName());
            if (itemView == null) {
                // A visible app with no recorded row falls back to rebinding the whole list.
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppStatus(app);
        }
    }

    public void refreshDownloadProgress(WatchApp app) {
        // Uses the same visibility test as refreshAppStatus, but redraws only the download
        // progress of the row.
        if (app.position >= visibleStart && app.position <= visibleEnd && app.position >= 0) {
            AppListItemVIew itemView = boundViews.get(app.getPackageName());
            if (itemView == null) {
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppDownloadProgress(app);
        }
    }
}
