/*
 * Builds its whole view tree in code. It has a full-width plate with a hidden navigation button
 * and a single-line query field, plus an 8 dp notification dot pinned to the top end corner and
 * hidden at start. The query field reports focus, text changes and the search key to a
 * PlaySearchToolbar, which must be attached with setSearchToolbar. Until then, all three events
 * are dropped.
 */
package com.torsazo.appstore.ui.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsazo.appstore.R;

/**
 * A search box: a plate with the navigation button and the query field, and the notification dot.
 * Typing and submitting are reported to the toolbar that holds it.
 */
public class PlaySearch extends FrameLayout {
    public final SearchPlate mSearchPlate;
    /**
     * Null until setSearchToolbar is called, and every listener checks it.
     */
    private PlaySearchToolbar toolbar;

    public PlaySearch(Context context) {
        this(context, null);
    }

    public PlaySearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSearchPlate = new SearchPlate(context);
        // The plate is added first so that the dot, added later, is drawn above it.
        addView(mSearchPlate, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        View dot = new View(context);
        dot.setId(R.id.dot_notification);
        dot.setBackgroundResource(R.drawable.dot_notification);
        dot.setVisibility(GONE);
        // The dot is 8 dp, so on a screen with density 2 it is 16 px wide and tall.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        addView(dot, new LayoutParams(size, size, Gravity.TOP | Gravity.END));
    }

    void setSearchToolbar(PlaySearchToolbar toolbar) {
        this.toolbar = toolbar;
    }

    public void setQuery(String query) {
        // Setting the text also fires afterTextChanged, so the toolbar hears onQueryChanged for
        // queries set in code too.
        mSearchPlate.mQueryText.setText(query);
    }

    /**
     * The plate: navigation button and query field side by side on a light background.
     */
    public class SearchPlate extends LinearLayout {
        public final PlaySearchNavigationButton mNavButton;
        public final EditText mQueryText;

        SearchPlate(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackgroundResource(R.color.play_white);
            mNavButton = new PlaySearchNavigationButton(context);
            // The navigation button starts hidden, and nothing in this class shows it.
            mNavButton.setVisibility(GONE);
            addView(mNavButton);
            mQueryText = new EditText(context);
            mQueryText.setId(R.id.search_box_text);
            mQueryText.setSingleLine(true);
            // The keyboard shows a search action, which onEditorAction below handles.
            mQueryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            mQueryText.setTextColor(getResources().getColor(R.color.play_fg_primary));
            mQueryText.setBackgroundResource(R.color.transparent);
            // Zero width with weight 1 lets the field take all the space the button leaves.
            addView(mQueryText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            mQueryText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The query is trimmed, so a query of only spaces counts as empty.
                    String query = v.getText().toString().trim();
                    if (toolbar == null || query.isEmpty()) {
                        // Returning false lets the editor do its default handling when nothing was
                        // submitted.
                        return false;
                    }
                    toolbar.onSearch(query);
                    return true;
                }
            });
            // Gaining focus counts as a click on the search box, and losing focus reports nothing.
            mQueryText.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus && toolbar != null) {
                        toolbar.onSearchClicked();
                    }
                }
            });
            mQueryText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit is sent untrimmed, including one that empties the field.
                    if (toolbar != null) {
                        toolbar.onQueryChanged(s.toString());
                    }
                }
            });
        }
    }
}
