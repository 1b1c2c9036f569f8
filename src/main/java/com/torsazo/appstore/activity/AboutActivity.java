/*
 * Shows the About screen: BaseActivity makes the layout's toolbar the action bar, and the version
 * line fills the about_version format with CommonConfig's version name.
 */
package com.torsazo.appstore.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torsazo.android.common.utils.CommonConfig;
import com.torsazo.appstore.R;
import com.torsazo.appstore.activity.base.BaseActivity;

/**
 * The About screen: the app's name and version.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.aboaut_title);
        TextView version = (TextView) findViewById(R.id.about_version);
        version.setText(getString(R.string.about_version, CommonConfig.getVersionName()));
    }
}
