/*
 * A TextView that switches between three lines ending in an ellipsis and unlimited lines. It
 * starts collapsed, and needExpand tells a caller whether expanding would show anything more.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text that starts collapsed to a few lines ending in an ellipsis, and opens to its full length.
 */
public class TextEllipse extends TextView {
    private static final int COLLAPSED_LINES = 3;

    public TextEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Collapsing in the constructor applies the three-line limit before any text is laid out.
        collapse();
    }

    /**
     * True when the text has more lines than the collapsed form shows. Only meaningful once laid out.
     */
    public boolean needExpand() {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int lines = layout.getLineCount();
        // Either test is enough: expanded text shows its full line count, and collapsed text shows
        // an ellipsis on its last line.
        return lines > COLLAPSED_LINES || (lines > 0 && layout.getEllipsisCount(lines - 1) > 0);
    }

    public void expand() {
        setEllipsize(null);
        setMaxLines(Integer.MAX_VALUE);
    }

    public void collapse() {
        setEllipsize(TextUtils.TruncateAt.END);
        setMaxLines(COLLAPSED_LINES);
    }
}
