/*
 * Screen that shows device images, newest first, in a four-column grid. The user picks images
 * there or takes a new photo. A loader queries MediaStore and onLoadFinished refills loadedImages,
 * which goes to the adapter together with selectedImages. The adapter adds and removes paths in
 * selectedImages directly, and that same list is returned as the "selected_images" extra on submit
 * or after a photo. The adapter's photoFile is kept across recreation through the saved instance
 * state.
 */
package com.torsazo.feedback.ui;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.torsazo.feedback.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridPickerActivity extends BaseFeedbackActivity implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, ImageGridPickerAdapter.OnSelectionLimitListener {
    private RecyclerView imageList;
    private ImageGridPickerAdapter adapter;
    private TextView submitButton;
    /**
     * This is the same list object the adapter holds; loadImagesFromCursor clears and refills it,
     * then hands it back.
     */
    private List<String> loadedImages = new ArrayList<>();
    /**
     * initViews replaces this with the caller's list from the intent. The caller must supply that
     * extra, because the adapter constructor reads its size.
     */
    private ArrayList<String> selectedImages = new ArrayList<String>();
    /**
     * Index 1, DATA, is the file path column that loadImagesFromCursor reads.
     */
    private final String[] projection = new String[]{
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATE_ADDED
    };


    @Override
    protected int getLayoutId() {
        return R.layout.feedback_image_grid_picker;
    }

    @Override
    protected String getPageName() {
        return "image_picker";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.image_picker);
        // initViews creates the adapter, so it must run before the saved photoFile is put back
        // into it.
        initViews();
        // The camera may outlive this process; the file it writes to comes back with the state.
        if (savedInstanceState != null) {
            adapter.photoFile = (File) savedInstanceState.getSerializable("photo_file");
        }
        // Loader id 0, with this activity as callbacks; onCreateLoader builds the query.
        getLoaderManager().initLoader(0, null, this);
    }

    private void initViews() {
        submitButton = findViewById(R.id.image_picker_submit);
        submitButton.setOnClickListener(this);
        imageList = findViewById(R.id.image_list);
        selectedImages = getIntent().getStringArrayListExtra("selected_images");
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        imageList.setLayoutManager(gridLayoutManager);
        adapter = new ImageGridPickerAdapter(this, loadedImages, selectedImages);
        adapter.setListener(this);
        GridSpacingDecoration itemDecoration = new GridSpacingDecoration(getResources().getDimensionPixelSize(R.dimen.feedback_item_decoration));
        imageList.addItemDecoration(itemDecoration);
        imageList.setAdapter(adapter);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo_file", adapter.photoFile);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries all images on external storage with no filter, sorted by DATE_ADDED descending
        // so the newest come first.
        return new CursorLoader(ImageGridPickerActivity.this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
    }

    public void loadImagesFromCursor(Loader<Cursor> loader, Cursor data) {
        // Clearing first means a reload replaces the list instead of adding to it. A null or empty
        // cursor leaves it empty, and the grid then shows only the camera cell.
        loadedImages.clear();
        if (data != null) {
            while (data.moveToNext()) {
                // getColumnIndexOrThrow throws if the cursor lacks the DATA column.
                String path = data.getString(data.getColumnIndexOrThrow(projection[1]));
                loadedImages.add(path);
            }
        }
        // updateData recomputes the limit flag from the current selection and rebinds every cell.
        adapter.updateData(loadedImages, selectedImages);
    }

    @Override
    public void onLoadFinished(Loader loader, Cursor data) {
        loadImagesFromCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 0 is the one the adapter's startTakePhoto uses. A cancelled capture
            // leaves the picker open.
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // The adapter sets photoFile just before it launches the camera; onCreate
                    // restores it when the process was recreated meanwhile.
                    File file = adapter.photoFile;
                    // The camera cell only launches below the limit, so adding the photo keeps the
                    // selection at or under it.
                    selectedImages.add(file.getAbsolutePath());
                    // Without the scan the new photo would not show up in MediaStore queries.
                    scanMediaFile(this, file);
                    // Returns at once with the current selection plus the new photo, with no
                    // submit needed.
                    Intent i = new Intent();
                    i.putStringArrayListExtra("selected_images", selectedImages);
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Broadcasts a media scanner request for a single file.
     */
    public static void scanMediaFile(Context context, File file) {
        Intent media_scan_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        media_scan_intent.setData(Uri.fromFile(file));
        context.sendBroadcast(media_scan_intent);
    }

    @Override
    public void onSelectionLimitChanged(boolean limitReached) {
        if (limitReached) {
            // Puts the limit (9) into the title text while the selection is full.
            String format = getString(R.string.image_picker_exceed, ImageGridPickerAdapter.SELECTED_IMAGE_LIMIT);
            updateTitle(format);
        } else {
            updateTitle(getString(R.string.image_picker));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.image_picker_submit) {
            // The click is logged under the page name "image_picker".
            logClick("img_pick_submit");
            Intent i = new Intent();
            i.putStringArrayListExtra("selected_images", selectedImages);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }
}
