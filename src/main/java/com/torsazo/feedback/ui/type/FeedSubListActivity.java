/*
 * Collects the feedback text and picked image paths, sends them on a background thread and reports
 * the result back on the UI thread. Image paths go to the picker and come back under the
 * "selected_images" extra, and the count label is refreshed after each return. The submit button
 * stays disabled while a send is running and is enabled again only on failure; success closes the
 * screen.
 */
package com.torsazo.feedback.ui.type;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.feedback.FeedbackManager;
import com.torsazo.feedback.R;
import com.torsazo.feedback.bean.FeedbackInfo;
import com.torsazo.feedback.ui.BaseFeedbackActivity;
import com.torsazo.feedback.ui.ImageGridPickerActivity;
import com.torsazo.tichome.feedback.FeedbackApi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The feedback screen: the user writes the feedback, may attach images picked through
 * ImageGridPickerActivity, and sends it through FeedbackApi. Extras: "wwid" (the user, may be
 * null) and "type" (the feedback classification).
 */
public class FeedSubListActivity extends BaseFeedbackActivity implements View.OnClickListener {
    private static final int REQUEST_IMAGES = 1;

    private EditText contentView;
    private TextView imagesView;
    private View submitButton;
    /**
     * Starts empty, so the label first shows a count of zero.
     */
    private ArrayList<String> selectedImages = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.feedback_sub_list;
    }

    @Override
    protected String getPageName() {
        return "feedback";
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.feedback_title);
        contentView = (EditText) findViewById(R.id.feedback_content);
        imagesView = (TextView) findViewById(R.id.feedback_images);
        submitButton = findViewById(R.id.feedback_submit);
        imagesView.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        showImageCount();
    }

    private void showImageCount() {
        // The current count is formatted into the feedback_images string; with three picked images
        // it shows 3.
        imagesView.setText(getString(R.string.feedback_images, selectedImages.size()));
    }

    @Override
    public void onClick(View view) {
        if (view == imagesView) {
            Intent intent = new Intent(this, ImageGridPickerActivity.class);
            // Hands the current choice to the picker; its answer replaces the whole list rather
            // than adding to it.
            intent.putStringArrayListExtra("selected_images", selectedImages);
            startActivityForResult(intent, REQUEST_IMAGES);
        } else if (view == submitButton) {
            // Trimmed, so text made only of spaces counts as empty and is refused with a toast
            // before any logging or sending.
            String content = contentView.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
                return;
            }
            logClick("feedback_submit");
            submit(content);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no data, keeps the earlier choice.
        if (requestCode == REQUEST_IMAGES && resultCode == Activity.RESULT_OK && data != null) {
            selectedImages = data.getStringArrayListExtra("selected_images");
            showImageCount();
        }
    }

    /**
     * FeedbackApi blocks until the server answers, so the sending runs on its own thread.
     */
    private void submit(final String content) {
        // Disabled first, so a second tap cannot start another send while this one runs.
        submitButton.setEnabled(false);
        final FeedbackInfo info = FeedbackManager.getInstance().getFeedbackInfo();
        final String wwid = getIntent().getStringExtra("wwid");
        final String type = getIntent().getStringExtra("type");
        // A copy taken on the UI thread; the worker thread reads only this list.
        final ArrayList<String> images = new ArrayList<>(selectedImages);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> extras = new HashMap<>();
                extras.put("package_name", info.getPackageName());
                Map<String, byte[]> attachments = new HashMap<>();
                for (String path : images) {
                    // Attachments are keyed by file name alone, so two paths ending in the same
                    // name keep only the last one read; an unreadable file maps to null.
                    attachments.put(new File(path).getName(), readFile(path));
                }
                // A blocking call whose int result decides the outcome shown below.
                final int id = FeedbackApi.submitFeedback(wwid, info.getKey(), type, content,
                        extras, attachments);
                // Toasts, finish and the button must be touched on the UI thread, hence the hop
                // back.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Zero and positive ids count as success; only a negative id re-enables
                        // the button so the user can try again.
                        if (id >= 0) {
                            Toast.makeText(FeedSubListActivity.this, R.string.feedback_sent, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedSubListActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                            submitButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The file's bytes, or null when it cannot be read (FeedbackApi leaves such attachments out).
     */
    private static byte[] readFile(String path) {
        // try-with-resources closes the stream on both the normal and the failing path.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of file; a 20000-byte file takes
            // reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // Any read error, a missing file included, gives null instead of stopping the whole
            // send.
            return null;
        }
    }
}
