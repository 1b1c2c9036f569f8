/*
 * Scrolls itself, not its children, by up to the header's height. onInterceptTouchEvent takes a
 * vertical drag once it passes touch slop and canScroll allows it. onTouchEvent then moves scrollY
 * with the finger, clamped between 0 and the first child's height. onMeasure resizes the last
 * child so that, with the header scrolled off, the middle children and the last one exactly fill
 * the panel.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Vertical panel whose first child is a header that scrolls away before the content below it
 * does. The last child takes the height left beside the children between, so once the header is
 * gone the content fills the panel. Dragging down brings the header back only when the callback
 * says the current tab's content is at its top.
 */
public class HeaderScrollView extends LinearLayout {

    public interface HeaderScrollCallback {
        /**
         * True while the content in tabView is scrolled away from its top.
         */
        boolean hasMore(View tabView);
    }

    private HeaderScrollCallback callback;
    private final int touchSlop;
    private float lastY;

    public HeaderScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(HeaderScrollCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        // An unspecified height gives no size to fill, so the children keep their normal measure.
        if (count < 2 || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }
        // The header is left out of the sum: a 1000 px panel with a 100 px tab strip between gives
        // the last child 900 px, which is what shows once the header is gone.
        int rest = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 1; i < count - 1; i++) {
            rest -= getChildAt(i).getMeasuredHeight();
        }
        View last = getChildAt(count - 1);
        last.measure(MeasureSpec.makeMeasureSpec(last.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, rest), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - lastY;
            if (Math.abs(dy) > touchSlop && canScroll(dy)) {
                // Resetting lastY here starts the scroll from the intercept point rather than
                // jumping by the slop.
                lastY = ev.getY();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A finger moving up gives a negative delta, which raises scrollY and hides more of
            // the header.
            int y = (int) (getScrollY() - (ev.getY() - lastY));
            scrollTo(0, Math.max(0, Math.min(getChildAt(0).getHeight(), y)));
        }
        lastY = ev.getY();
        return true;
    }

    private boolean canScroll(float dy) {
        if (getChildCount() < 2) {
            return false;
        }
        if (dy < 0) {
            // Upward drags are taken while any part of the header is still visible.
            return getScrollY() < getChildAt(0).getHeight();
        }
        // Downward drags are taken only when the panel is scrolled and the callback, asked about
        // the last child, says its content is at the top; with no callback, whenever the panel is
        // scrolled.
        return getScrollY() > 0
                && (callback == null || !callback.hasMore(getChildAt(getChildCount() - 1)));
    }
}
