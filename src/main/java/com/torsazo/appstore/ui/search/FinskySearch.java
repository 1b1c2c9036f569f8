/*
 * A search box that differs from PlaySearch only by its query hint. The one-argument constructor
 * passes a null attribute set.
 */
package com.torsazo.appstore.ui.search;

import android.content.Context;
import android.util.AttributeSet;

import com.torsazo.appstore.R;

/**
 * The store's search box: a PlaySearch that asks for apps.
 */
public class FinskySearch extends PlaySearch {

    public FinskySearch(Context context) {
        this(context, null);
    }

    public FinskySearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchPlate.mQueryText.setHint(R.string.search_hint);
    }
}
