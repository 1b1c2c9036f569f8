/*
 * Adapter for the picker grid. Position 0 is a camera cell, and positions 1 to n map to imagePaths
 * index position minus 1. Tapping an image adds or removes its path in selectedPaths, the caller's
 * own list, up to SELECTED_IMAGE_LIMIT. Reaching or leaving the limit flips limitReached, rebinds
 * every cell so the masks update, and notifies the listener. The camera cell starts the system
 * camera with photoFile as output, and the hosting Activity, which context must be, reads that
 * file in onActivityResult.
 */
package com.torsazo.feedback.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.torsazo.feedback.R;

import java.io.File;
import java.util.List;

import logging.core.TagLogger;

public class ImageGridPickerAdapter extends RecyclerView.Adapter<ImageGridPickerAdapter.PickerViewHolder> {
    /**
     * Maximum number of selected paths. At this size the unselected cells and the camera cell are
     * masked.
     */
    public static final int SELECTED_IMAGE_LIMIT = 9;
    private static final int VIEW_CAMERA = 0;
    private static final int VIEW_IMAGE = 1;

    interface OnSelectionLimitListener {
        void onSelectionLimitChanged(boolean limitReached);
    }

    private Context context;
    private List<String> imagePaths;
    private List<String> selectedPaths;
    /**
     * Cached copy of whether selectedPaths is at or above the limit; bindItem reads it for the
     * masks.
     */
    private boolean limitReached;
    /**
     * One CenterCrop is shared by all Glide loads.
     */
    private CenterCrop transformation;
    /**
     * Written by startTakePhoto just before launch; the host activity reads it, saves it and
     * restores it.
     */
    public File photoFile;
    private OnSelectionLimitListener listener;

    public void setListener(OnSelectionLimitListener listener) {
        this.listener = listener;
    }

    public ImageGridPickerAdapter(@NonNull Context context,
                           @NonNull List<String> imagePaths,
                           @NonNull List<String> selectedPaths) {
        this.context = context;
        this.imagePaths = imagePaths;
        this.selectedPaths = selectedPaths;
        // The incoming selection may already be full, so the flag is set from its size here.
        limitReached = this.selectedPaths.size() >= SELECTED_IMAGE_LIMIT;
        transformation = new CenterCrop(this.context);
    }

    public void updateData(@NonNull List<String> imagePaths,
                          @NonNull List<String> selectedPaths) {
        this.imagePaths = imagePaths;
        this.selectedPaths = selectedPaths;
        // The limit is recomputed because the new selection list may have a different size.
        limitReached = this.selectedPaths.size() >= SELECTED_IMAGE_LIMIT;
        notifyDataSetChanged();
    }

    @Override
    public PickerViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public PickerViewHolder createHolder(final ViewGroup parent, int viewType) {
        if (viewType == VIEW_CAMERA) {
            return new CameraItemViewHolder(LayoutInflater.from(context).inflate(R.layout.image_picker_camera_item, parent, false));
        }
        return new ImageItemViewHolder(LayoutInflater.from(context).inflate(R.layout.image_picker_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PickerViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(final PickerViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_CAMERA) {
            // The camera cell is masked at the limit. Its click handler still checks the size on
            // its own.
            if (limitReached) {
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPaths.size() < SELECTED_IMAGE_LIMIT) {
                        startTakePhoto();
                    }
                }
            });
        } else {
            // The offset of 1 skips the camera cell, so position 1 shows imagePaths[0].
            Glide.with(context)
                    .load(imagePaths.get(position - 1))
                    .asBitmap()
                    .transform(transformation)
                    .into(((ImageItemViewHolder) holder).previewImage);
            boolean selected = selectedPaths.contains(imagePaths.get(position - 1));
            if (selected) {
                ((ImageItemViewHolder) holder).selectIndicator.setImageResource(R.drawable.feedback_selected);
            } else {
                ((ImageItemViewHolder) holder).selectIndicator.setImageResource(R.drawable.image_unselect);
            }
            // At the limit only selected cells stay unmasked, so they can still be tapped to
            // deselect.
            if (limitReached && !selected) {
                holder.maskView.setVisibility(View.VISIBLE);
            } else {
                holder.maskView.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position at click time rather than the position captured at bind
                    // time.
                    String imagePath = imagePaths.get(holder.getAdapterPosition() - 1);
                    if (selectedPaths.contains(imagePath)) {
                        // Checked before the removal, while the size still equals the limit: going
                        // from 9 to 8 clears the flag.
                        if(selectedPaths.size() == SELECTED_IMAGE_LIMIT) {
                            setLimitReached(false);
                        }
                        selectedPaths.remove(imagePath);
                        ((ImageItemViewHolder) holder).selectIndicator.setImageResource(R.drawable.image_unselect);
                    } else {
                        // A tap on an unselected cell at the limit does nothing.
                        if (selectedPaths.size() < SELECTED_IMAGE_LIMIT) {
                            selectedPaths.add(imagePath);
                            ((ImageItemViewHolder) holder).selectIndicator.setImageResource(R.drawable.feedback_selected);
                            // Going from 8 to 9 sets the flag.
                            if(selectedPaths.size() == SELECTED_IMAGE_LIMIT) {
                                setLimitReached(true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Stores the flag, rebinds every cell so the masks change, then lets the listener update the
     * title.
     */
    private void setLimitReached(boolean limitReached) {
        this.limitReached = limitReached;
        notifyDataSetChanged();
        if(listener != null) {
            listener.onSelectionLimitChanged(limitReached);
        }
    }

    private void startTakePhoto() {
        TagLogger.tag("ImageGridPickerAdapter").log("startTakePhoto");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            // Photos go in a "photoTemp" folder at the external storage root. If the folder cannot
            // be created, nothing is launched and photoFile stays unchanged.
            File file = new File(Environment.getExternalStorageDirectory(), "photoTemp");
            if (!file.exists()) {
                if (!file.mkdirs()) {
                    TagLogger.tag("ImageGridPickerAdapter").log("fail to create photo temp dir");
                    return;
                }
            }
            // Each file is named from the current time in milliseconds.
            photoFile = new File(file, System.currentTimeMillis() + ".jpg");

            Uri uri;
            // From API 24, file URIs cannot be handed to other apps, so a FileProvider content URI
            // with the package name plus ".fileProvider" authority is used, with read and write
            // grants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", photoFile);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(photoFile);
            }
            // The camera writes to this URI. The result comes back to the hosting Activity with
            // request code 0, which is why context is cast to Activity.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra("return-data", false);
            ((Activity) context).startActivityForResult(intent, 0);
        } else {
            Toast.makeText(context, R.string.no_camera_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public int getItemCount() {
        // One extra item for the camera cell, so with no images the count is 1.
        return imagePaths.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_CAMERA : VIEW_IMAGE;
    }


    /**
     * Both cell layouts must contain an R.id.mask view, because this holder looks it up for either
     * kind.
     */
    public static class PickerViewHolder extends FeedbackViewHolder {
        ImageView maskView;

        public PickerViewHolder(View itemView) {
            super(itemView);
            maskView = itemView.findViewById(R.id.mask);
        }
    }

    public static class ImageItemViewHolder extends PickerViewHolder {
        ImageView previewImage;
        ImageView selectIndicator;

        public ImageItemViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.image_preview);
            selectIndicator = itemView.findViewById(R.id.select_indicator);
        }
    }

    public static class CameraItemViewHolder extends PickerViewHolder {
        ImageView previewImage;

        public CameraItemViewHolder(View itemView) {
            super(itemView);
            previewImage = itemView.findViewById(R.id.image_preview);
        }
    }
}
