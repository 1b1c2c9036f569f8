/*
 * Lists the versions of one app, one row per AppInfo, showing version name, formatted file size
 * and update time. Tapping a row's option text first records the click with StatsTracker, then
 * asks the ItemActions listener to download that version for the WatchApp given to setApp, and
 * finally navigates back. Without a listener, a tap only goes back; without a navigator, it stays
 * on the list.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.stats.StatsTracker;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class VersionListAdapter extends RecyclerView.Adapter {

  Context context;
  private WatchApp app;
  private List<AppInfo> items;
  private NavigationManager navigator;
  private AppListController.ItemActions listener;

  public VersionListAdapter(Context context, NavigationManager navigator) {
    this.navigator = navigator;

    this.context = context;
  }

  public void setListener(AppListController.ItemActions listener) {
    this.listener = listener;
  }

  public void setApp(WatchApp app) {
    this.app = app;
  }

  /**
   * Unlike a clear, a null or empty list leaves the current items in place; any other list is
   * copied.
   */
  public void setItems(List<AppInfo> items) {
    if (!CollectionUtil.isNullOrEmpty(items)) {
      this.items = new ArrayList<>(items);
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new VersionViewHolder(
        LayoutInflater.from(parent.getContext())
            .inflate(R.layout.app_version_list_item, parent, false));
  }

  /**
   * Example: with three items, rows 0 and 1 show the divider and row 2 hides it. The click
   * listener is recreated on every bind, so it carries the current row's version.
   */
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    VersionViewHolder versionViewHolder = (VersionViewHolder) holder;
    versionViewHolder.bind(items.get(position));

    versionViewHolder.optText.setOnClickListener(new VersionClickListener(items.get(position)));
    if (position == getItemCount() - 1) {
      versionViewHolder.divider.setVisibility(View.GONE);
    } else {
      versionViewHolder.divider.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  /**
   * The field app holds the row's AppInfo and shadows the adapter's WatchApp field of the same
   * name.
   */
  class VersionClickListener implements View.OnClickListener {

    AppInfo app;

    VersionClickListener(AppInfo app) {
      this.app = app;
    }

    @Override
    public void onClick(View v) {
      if (listener != null) {
        StatsTracker
            .getInstance().trackAppClick(new StatsTracker.ListPage("version_list", "version_list"), app);
        // The qualified access reaches the adapter's WatchApp, while the plain app is this row's
        // version.
        listener.downloadVersion(VersionListAdapter.this.app, app);
      }
      if (navigator != null) {
        navigator.back();
      }
    }
  }

  private class VersionViewHolder extends RecyclerView.ViewHolder {

    public TextView optText;
    public TextView versionText;
    public TextView sizeText;
    public TextView updateTimeText;
    public View divider;

    public VersionViewHolder(View itemView) {
      super(itemView);

      optText = itemView.findViewById(R.id.app_list_item_opt2);
      versionText = itemView.findViewById(R.id.version);
      sizeText = itemView.findViewById(R.id.size);
      updateTimeText = itemView.findViewById(R.id.update_time);
      divider = itemView.findViewById(R.id.line);
    }


    public void bind(AppInfo appInfo) {
      // The size is formatted in readable units for the context's locale.
      String size = Formatter.formatFileSize(context, appInfo.getFileSize());
      sizeText.setText(size);
      versionText.setText("V" + appInfo.getVersionName());
      Calendar c = Calendar.getInstance();
      // the update time is in seconds
      c.setTimeInMillis(appInfo.getUpdateTime() * 1000L);
      // The date pattern comes from a string resource, so the displayed format can change without
      // code changes.
      String time = DateFormat
          .format(context.getResources().getString(R.string.version_list_update_time_format), c)
          .toString();
      // An empty result or the literal text "null" is replaced by a fixed placeholder.
      if (TextUtils.isEmpty(time) || "null".equals(time)) {
        time = "暂无";
      }
      updateTimeText.setText(time);
    }
  }
}
