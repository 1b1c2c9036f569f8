/*
 * Wraps one app row view for a RecyclerView list.
 */
package com.torsazo.appstore.ui.adapter;

import android.support.v7.widget.RecyclerView;

import com.torsazo.appstore.ui.view.AppListItemVIew;

/**
 * Holder of one app row; itemView is typed as the row view.
 */
public class AppListItemHolder extends RecyclerView.ViewHolder {

    /**
     * Shadows the base itemView with the same view, so binding code needs no cast.
     */
    public AppListItemVIew itemView;

    public AppListItemHolder(AppListItemVIew view) {
        super(view);
        itemView = view;
    }
}
