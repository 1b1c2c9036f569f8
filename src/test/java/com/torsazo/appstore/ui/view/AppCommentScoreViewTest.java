/*
 * Checks how AppCommentScoreView turns a score into its five star images, read back through the
 * drawable resource each child ImageView was created from.
 */
package com.torsazo.appstore.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.torsazo.appstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppCommentScoreViewTest {

    /**
     * Encodes the five stars as one string, '*' full, '/' half and '.' anything else, so each
     * score is checked with a single assertEquals.
     */
    private static String stars(AppCommentScoreView view, float score) {
        view.setScore(score);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            int id = shadowOf(((ImageView) view.getChildAt(i)).getDrawable()).getCreatedFromResId();
            s.append(id == R.drawable.item_star_1 ? '*' : id == R.drawable.item_star_half ? '/' : '.');
        }
        return s.toString();
    }

    @Test
    public void fractionBelowAThirdIsDarkUpToSixTenthsHalfAndAboveFull() {
        AppCommentScoreView view = new AppCommentScoreView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().build());
        // 3.2 leaves .2, below a third, so the fourth star stays dark. 3.4 leaves .4 and gives a
        // half star. 3.7 leaves .7, above six tenths, and rounds up to a full one.
        assertEquals("***..", stars(view, 3.2f));
        assertEquals("***/.", stars(view, 3.4f));
        assertEquals("****.", stars(view, 3.7f));
        assertEquals("*****", stars(view, 5f));
    }
}
