/*
 * Feeds a RecyclerView with search results. Row 0 is an empty spacer inflated from toolbar_space,
 * and each later row shows one app, so row n holds apps[n-1]. Binding records each app's row and
 * item view in boundViews. refreshAppStatus and refreshDownloadProgress use those records with the
 * visibleStart..visibleEnd window, set from outside, to redraw a single visible row, and fall back
 * to a full rebind when no view was recorded.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.fragment.SearchFragment;
import com.torsazo.appstore.ui.view.AppListItemVIew;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The fully qualified class name of SearchFragment, handed to each item view in init.
     */
    public static final String searchFragmentName = SearchFragment.class.getName();
    /**
     * Inclusive window of visible adapter positions, set from outside; -1 matches no row.
     */
    public int visibleStart = -1;
    public int visibleEnd = -1;
    ArrayList<WatchApp> apps;
    Map<String, AppListItemVIew> boundViews;
    Context context;
    NavigationManager navigator;
    private AppListController.ItemActions uiCallback;
    AppListController.AppItemListener controller;

    public SearchResultAdapter(Context context, AppListController.AppItemListener controller, NavigationManager navigator) {
        this.navigator = navigator;
        this.context = context;
        this.controller = controller;
        boundViews = new HashMap<String, AppListItemVIew>();
    }

    public void setUiCallback(AppListController.ItemActions uiCallback) {
        this.uiCallback = uiCallback;
    }

    /**
     * Null or empty input stores null, which leaves zero rows, spacer included. The list is copied
     * shallowly and stale bound views are dropped, but the adapter is not notified here.
     */
    public void setApps(List<WatchApp> apps) {
        if (apps == null || apps.size() <= 0)
            this.apps = null;
        else {
            this.apps = new ArrayList<WatchApp>(apps);
        }
        boundViews.clear();

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new ToolbarSpaceHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.toolbar_space, parent, false));

        } else {
            return new AppListItemHolder((AppListItemVIew) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.app_list_item, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof AppListItemHolder) {
            AppListItemVIew itemView = ((AppListItemHolder) holder).itemView;
            // Row 0 is the spacer, hence the offset of one.
            WatchApp app = apps.get(position - 1);

            boundViews.put(app.getPackageName(), itemView);
            // The stored position is the adapter position, 1 for the first result, which the
            // refresh methods compare against the visible window.
            app.position = position;
            itemView.init(controller, uiCallback, searchFragmentName, new StatsTracker.ListPage("search_result", "search_result"));
            itemView.buildView(app);

            itemView.setOnClickListener(new SearchItemClickListener(app));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        // Counts the results plus the spacer row, so 3 apps give 4 rows.
        return apps == null ? 0 : apps.size() + 1;
    }


    /**
     * The toast appears only for an app that has a bound view; the app's row is then refreshed if
     * it is visible.
     */
    public void showMessageAndRefresh(WatchApp app, String message) {
        AppListItemVIew itemView = boundViews.get(app.getPackageName());
        if (itemView != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            refreshAppStatus(app);
        }
    }

    /**
     * Redraws the app's row only when it has been bound and its position lies inside
     * visibleStart..visibleEnd; a visible row with no recorded view triggers a full rebind.
     */
    public void refreshAppStatus(WatchApp app) {
        if (app.position < 0) {
            return;            // not bound to view;
        }
        if (app.position >= visibleStart && app.position <= visibleEnd) {
            AppListItemVIew itemView = boundViews.get(app.getPackageName());
            if (itemView == null) {
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppStatus(app);
        }
    }

    /**
     * Uses the same checks as refreshAppStatus but updates only the download progress.
     */
    public void refreshDownloadProgress(WatchApp app) {
        if (app.position < 0) {
            return;            // not bound to view;
        }
        if (app.position >= visibleStart && app.position <= visibleEnd) {
            AppListItemVIew itemView = boundViews.get(app.getPackageName());
            if (itemView == null) {
                notifyDataSetChanged();
                return;
            }
            itemView.refreshAppDownloadProgress(app);
        }
    }

    static public class ToolbarSpaceHolder extends RecyclerView.ViewHolder {
        public ToolbarSpaceHolder(View view) {
            super(view);
        }
    }

    /**
     * Opens the app's detail page with the row's icon view, labelled as coming from search
     * results.
     */
    class SearchItemClickListener implements View.OnClickListener {
        final WatchApp app;

        SearchItemClickListener(WatchApp app) {
            this.app = app;
        }

        @Override
        public final void onClick(View v) {
            if (navigator != null)
                navigator.openAppInfo(app.appInfo, v.findViewById(R.id.iv_icon), "search_result", "search_result");
        }
    }
}
