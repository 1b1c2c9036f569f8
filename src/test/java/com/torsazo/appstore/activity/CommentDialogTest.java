/*
 * Tests CommentDialog on a blank activity and collects whatever its save callback receives in the
 * saved list. One test checks that saving without a star only shows a toast, and that a tapped
 * star and typed text come back as rank and title. The other checks that an existing Slot prefills
 * the text and score hint, that 100 characters disable saving, and that empty text falls back to
 * the score hint.
 */
package com.torsazo.appstore.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.Slot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {
    /**
     * Holds each Slot passed to the callback. JUnit builds a new instance per test method, so the
     * list starts empty in every test.
     */
    private final List<Slot> saved = new ArrayList<>();

    private CommentDialog show(Slot slot) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        CommentDialog dialog = new CommentDialog(activity, slot, saved::add);
        dialog.show();
        return dialog;
    }

    @Test
    public void noStarsRefusesToSaveAndATappedStarSavesTheTextWithItsRank() {
        CommentDialog dialog = show(new Slot());
        dialog.findViewById(R.id.save).performClick();
        assertTrue(saved.isEmpty());
        assertEquals("Please rate the app first", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) dialog.findViewById(R.id.score_panel)).getChildAt(3).performClick();
        ((EditText) dialog.findViewById(R.id.content)).setText("Works well");
        // The hint counts typed characters against 100: "Works well" has 10.
        assertEquals("10/100", ((TextView) dialog.findViewById(R.id.input_hint)).getText().toString());
        dialog.findViewById(R.id.save).performClick();
        assertEquals(4, saved.get(0).getRank());
        assertEquals("Works well", saved.get(0).getTitle());
    }

    @Test
    public void anEditedCommentStartsFromItsTextAndAHundredCharactersDisableSaving() {
        Slot mine = new Slot();
        mine.setRank(2);
        mine.setTitle("Too slow");
        CommentDialog dialog = show(mine);
        EditText content = (EditText) dialog.findViewById(R.id.content);
        assertEquals("Too slow", content.getText().toString());
        assertEquals("Poor", ((TextView) dialog.findViewById(R.id.score_hint)).getText().toString());

        // Builds a 100-character string by replacing each of 100 NUL chars with 'a'.
        content.setText(new String(new char[100]).replace('\0', 'a'));
        assertFalse(dialog.findViewById(R.id.save).isEnabled());
        content.setText("");
        dialog.findViewById(R.id.save).performClick();
        // With the content emptied, the saved title falls back to the rank's hint text, "Poor" for
        // rank 2.
        assertEquals("Poor", saved.get(0).getTitle());
    }
}
