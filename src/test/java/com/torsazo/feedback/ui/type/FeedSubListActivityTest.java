/*
 * Opens FeedSubListActivity against a StoreServer started for each test, whose host is stored
 * under server_host in default shared preferences. One test checks what reaches the server: the
 * text, the wwid and type from the intent, the package name, and the bytes of an image chosen
 * through ImageGridPickerActivity. The other checks that an empty form is refused with a toast and
 * nothing is sent.
 */
package com.torsazo.feedback.ui.type;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.protobuf.ByteString;
import com.torsazo.appstore.AppStart;
import com.torsazo.be.feedbackhub.FeedbackProto;
import com.torsazo.feedback.R;
import com.torsazo.feedback.ui.ImageGridPickerActivity;
import com.torsazo.stub.server.FeedbackEndpoints;
import com.torsazo.stub.server.StoreServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedSubListActivityTest {
    private StoreServer server;
    private Application app;

    @Before
    public void setUp() {
        // A fresh server per test, stopped in tearDown, so feedbacks received in one test never
        // count in another.
        server = StoreServer.start();
        app = RuntimeEnvironment.getApplication();
        // commit stores the host synchronously, before any activity is opened.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_host", server.host()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The wwid and type extras come back in the request as getWwid and getFeedbackClassification.
     */
    private FeedSubListActivity open() {
        Intent intent = new Intent(app, FeedSubListActivity.class)
                .putExtra("wwid", "w-42")
                .putExtra("type", "mobvoistore");
        return Robolectric.buildActivity(FeedSubListActivity.class, intent).setup().get();
    }

    @Test
    public void feedbackWithTextAndPickedImageReachesTheServer() throws Exception {
        // Four known bytes, so the attachment can be compared byte for byte.
        File image = new File(app.getCacheDir(), "screen.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        final FeedSubListActivity activity = open();
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("The list does not load");

        activity.findViewById(R.id.feedback_images).performClick();
        // The images button must start the picker with an empty selection. The test answers for
        // the picker with receiveResult instead of running it.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageGridPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(pick.getStringArrayListExtra("selected_images").isEmpty());
        ArrayList<String> picked = new ArrayList<>();
        picked.add(image.getAbsolutePath());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("selected_images", picked));

        activity.findViewById(R.id.feedback_submit).performClick();
        // The send does not finish within the click; the activity finishing is what marks it done.
        AppStart.waitFor("the feedback to be sent", activity::isFinishing);

        List<FeedbackProto.FeedbackRequest> received = FeedbackEndpoints.feedbacks(server);
        assertEquals(1, received.size());
        FeedbackProto.FeedbackRequest feedback = received.get(0);
        assertEquals("The list does not load", feedback.getFeedbackContent());
        assertEquals("w-42", feedback.getWwid());
        assertEquals("mobvoistore", feedback.getFeedbackClassification());
        assertEquals(app.getPackageName(), feedback.getExtrasMap().get("package_name"));
        // Attachments are keyed by the file's name, not its full path.
        assertEquals(ByteString.copyFrom(new byte[]{1, 2, 3, 4}), feedback.getAttachmentsMap().get("screen.png"));
        assertEquals(app.getString(R.string.feedback_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsNotSent() {
        FeedSubListActivity activity = open();
        // With nothing typed and no image, submit must show the empty message, keep the activity
        // open and post nothing.
        activity.findViewById(R.id.feedback_submit).performClick();
        assertEquals(app.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(FeedbackEndpoints.feedbacks(server).isEmpty());
    }
}
