/*
 * Tests ImageGridPickerActivity against a fake media store of ten images. Selection stops at nine,
 * with the limit text shown in the title. Submit returns the chosen paths in click order. A camera
 * photo is still returned when the activity is destroyed and rebuilt from saved state while the
 * camera runs.
 */
package com.torsazo.feedback.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;

import com.torsazo.appstore.AppStart;
import com.torsazo.feedback.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ImageGridPickerActivityTest {

    /** The device's image store with ten images, newest first. */
    public static class Images extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < 10; i++) {
                cursor.addRow(new Object[]{"img" + i + ".jpg", "/sdcard/DCIM/img" + i + ".jpg", 100, "image/jpeg", 1000 - i});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void picksAtMostNineImagesAndReturnsThem() throws Exception {
        // Registers the provider under the media store's authority, so queries to MediaStore URIs
        // reach Images.
        Robolectric.buildContentProvider(Images.class).create(MediaStore.AUTHORITY);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridPickerActivity.class)
                .putStringArrayListExtra("selected_images", new ArrayList<String>());
        ActivityController<ImageGridPickerActivity> controller =
                Robolectric.buildActivity(ImageGridPickerActivity.class, intent).setup();
        ImageGridPickerActivity activity = controller.get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.image_list);
        // Eleven tiles are the camera tile plus the ten images; the poll waits because the images
        // are not there yet when setup returns.
        AppStart.waitFor("the device's images", () -> list.getAdapter().getItemCount() == 11);

        // tile 0 is the camera; tiles 1..10 are the images
        for (int position = 1; position <= 10; position++) {
            // Scrolling first gives the tile a view holder, and idling the main looper runs the
            // layout pass before it is looked up.
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            // Idles again so whatever the click posted runs before the next tile is clicked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The tenth click is refused, and the title shows the limit text formatted with 9.
        assertEquals(activity.getString(R.string.image_picker_exceed, 9), activity.getTitle().toString());

        activity.findViewById(R.id.image_picker_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        List<String> selected = shadowOf(activity).getResultIntent().getStringArrayListExtra("selected_images");
        assertEquals(9, selected.size());
        // The order follows the clicks: img0 is first and img8 last, while img9 was never added.
        assertEquals("/sdcard/DCIM/img0.jpg", selected.get(0));
        assertEquals("/sdcard/DCIM/img8.jpg", selected.get(8));
    }

    @Test
    public void photoTakenWhileTheAppWasRecreatedIsReturned() throws Exception {
        // A resolvable camera activity lets the camera tile start its capture intent.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageGridPickerActivity.class)
                .putStringArrayListExtra("selected_images", new ArrayList<String>());
        ActivityController<ImageGridPickerActivity> controller =
                Robolectric.buildActivity(ImageGridPickerActivity.class, intent).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.image_list);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The capture request is kept so its result can be delivered to the rebuilt activity.
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // the app's process ends while the camera runs, and comes back for its result
        Bundle state = new Bundle();
        // The result below carries no data, so the returned path under /photoTemp/ can only come
        // from the state saved in this bundle.
        controller.pause().stop().saveInstanceState(state).destroy();
        ImageGridPickerActivity activity =
                Robolectric.buildActivity(ImageGridPickerActivity.class, intent).setup(state).get();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        // A photo taken from the camera ends the picker at once, with a one-entry result list.
        assertTrue(activity.isFinishing());
        List<String> selected = shadowOf(activity).getResultIntent().getStringArrayListExtra("selected_images");
        assertEquals(1, selected.size());
        assertTrue(selected.get(0).contains("/photoTemp/"));
    }
}
