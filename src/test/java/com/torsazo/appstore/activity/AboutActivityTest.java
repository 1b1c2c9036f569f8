/*
 * Checks that AboutActivity fills R.id.about_version from the about_version format string with
 * "1.0", so the expected text follows the resource wording.
 */
package com.torsazo.appstore.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.torsazo.appstore.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersion() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView version = (TextView) activity.findViewById(R.id.about_version);
        assertEquals(activity.getString(R.string.about_version, "1.0"), version.getText().toString());
    }
}
