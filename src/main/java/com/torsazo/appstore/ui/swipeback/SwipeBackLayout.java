/*
 * attachToFragment adds the strip only when the fragment already has a view, as a child of that
 * view. After that, each touch on the strip moves the whole page view, not the strip's own
 * position. On release the page either goes back through the fragment's navigation manager or
 * animates home.
 */
package com.torsazo.appstore.ui.swipeback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.torsazo.appstore.ui.swipeback.page.SwipeBackFragment;

/**
 * A thin strip along the left edge of a page. Dragging it to the right moves the page along; let
 * go past a third of the page's width, the page goes back, otherwise it slides into place again.
 */
public class SwipeBackLayout extends FrameLayout {
    private SwipeBackFragment fragment;
    private float downX;

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lays the strip over the fragment's view, which stays where it is.
     */
    public void attachToFragment(SwipeBackFragment fragment) {
        this.fragment = fragment;
        ViewGroup page = (ViewGroup) fragment.getView();
        if (page != null) {
            page.addView(this, new LayoutParams(edgeWidth(), LayoutParams.MATCH_PARENT));
        }
    }

    private int edgeWidth() {
        // 16 dp in pixels, truncated; a density of 2.625 gives 42 px.
        return (int) (16 * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View page = fragment.getView();
        if (page == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because the strip moves with the page, so an x
                // relative to the view would shift under the finger.
                downX = event.getRawX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Dragging left of the down point clamps at 0, so the page never moves left.
                page.setTranslationX(Math.max(0, event.getRawX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
                // A page 900 px wide must be dragged past 300 px; without a navigation manager the
                // page always slides back.
                if (page.getTranslationX() > page.getWidth() / 3f && fragment.navigationManager != null) {
                    // The offset is reset before going back so the page is not left shifted.
                    page.setTranslationX(0);
                    fragment.navigationManager.back();
                } else {
                    page.animate().translationX(0).start();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back at once, without animation.
                page.setTranslationX(0);
                return true;
            default:
                return false;
        }
    }
}
