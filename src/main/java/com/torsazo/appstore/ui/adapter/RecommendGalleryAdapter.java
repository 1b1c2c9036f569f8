/*
 * Binds a list of Badge entries to image items in a RecyclerView. Each image loads from its
 * badge's summary and, when tapped, asks NavigationManager to open that badge as a banner; a null
 * navigator turns taps into no-ops.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torsazo.appstore.R;
import com.torsazo.appstore.controllers.AppListController;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.image.FifeImageView;

import java.util.ArrayList;
import java.util.List;

public class RecommendGalleryAdapter extends RecyclerView.Adapter {

  Context context;
  ArrayList<Badge> items;
  private NavigationManager navigator;
  private AppListController.ItemActions listener;

  public RecommendGalleryAdapter(Context context, NavigationManager navigator) {
    this.navigator = navigator;
    this.context = context;
  }

  public void setListener(AppListController.ItemActions listener) {
    this.listener = listener;
  }

  /**
   * A null or empty list clears the items. Otherwise the list is copied.
   */
  public void setItems(List<Badge> items) {
    if (items != null && items.size() > 0) {
      this.items = new ArrayList<>(items);
    } else {
      this.items = null;
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Every item uses the same layout, inflated with no parent.
    return new GalleryViewHolder(
        View.inflate(parent.getContext(), R.layout.recommend_gallery_item, null));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The item must be a Badge, since bind casts it back for the click listener.
    GalleryViewHolder galleryViewHolder = (GalleryViewHolder) holder;
    galleryViewHolder.bind(items.get(position));
  }

  @Override
  public int getItemCount() {
    return items == null ? 0 : items.size();
  }

  /**
   * Holds the badge bound at that moment, so each bind attaches a fresh listener and a recycled
   * view does not open its earlier badge.
   */
  class GalleryClickListener implements View.OnClickListener {

    Badge item;

    GalleryClickListener(Badge item) {
      this.item = item;
    }

    @Override
    public void onClick(View v) {
      if (navigator != null) {
        navigator.openBanner(item);
      }
    }
  }

  private class GalleryViewHolder extends RecyclerView.ViewHolder {

    public FifeImageView image;

    public GalleryViewHolder(View itemView) {
      super(itemView);
      image = itemView.findViewById(R.id.gallery_image);
    }

    /**
     * Each call replaces the image's click listener with one for this item.
     */
    public void bind(Node item) {
      image.setImage(item.getSummary(), true);
      image.setOnClickListener(new GalleryClickListener((Badge) item));
    }
  }
}
