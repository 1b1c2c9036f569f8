/*
 * Keeps the last scroll offset and applies it to a header view, either by moving the view or by
 * toggling its visibility.
 */
package com.torsazo.appstore.ui.headerlist;

import android.view.View;

/**
 * Moves a header view with the scroll offset of the list under it: a negative offset pushes the
 * header up by that many pixels.
 */
public class HeaderListAdapter {
    private final View header;
    private int offset;

    public HeaderListAdapter(View header) {
        this.header = header;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * With a null header, the offset is only recorded.
     */
    public void setOffset(int offset) {
        this.offset = offset;
        if (header != null) {
            header.setTranslationY(offset);
        }
    }

    /**
     * For a header that stays in place, such as a shadow: it shows only while the list is
     * scrolled (offset below 0).
     */
    public void updateForOffset(int offset) {
        this.offset = offset;
        if (header != null) {
            // INVISIBLE rather than GONE keeps the header's space in the layout.
            header.setVisibility(offset < 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
