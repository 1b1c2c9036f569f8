// Stand-in for the maker's companion library BaseActivity (not served here): an AppCompatActivity
// with a page name and a title setter.
package com.torsazo.companion.base.ui;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected String getPageName() {
        return getClass().getSimpleName();
    }

    public void updateTitle(String title) {
        setTitle(title);
    }
}
