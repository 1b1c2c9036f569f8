/*
 * Tracks the first and last visible adapter positions of a RecyclerView as it scrolls and calls
 * the subclass's loadMore when scrolling stops with the last item in view. onScrolled identifies
 * the layout manager once and caches positions in protected fields. onScrollStateChanged reads the
 * cached last position together with the layout manager's item count to decide whether to load
 * more, and it also pauses or resumes Picasso requests tagged with the view's Context. Subclasses
 * implement loadMore and can read the position fields after calling super.onScrolled.
 */
package com.torsazo.appstore.ui.fragment;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import com.squareup.picasso.Picasso;

/**
 * {@link RecyclerView.OnScrollListener OnScrollListener} that asks for more
 * items once the list has been scrolled to its last item, and pauses image
 * loading while the list settles.
 */
public abstract class AppListRecyclerViewScrollerListener extends RecyclerView.OnScrollListener {
    private String tag = this.getClass().getSimpleName();
    public enum LAYOUT_MANAGER_TYPE {
        LINEAR,
        GRID,
        STAGGERED_GRID
    }

    /**
     * Detected on the first onScrolled call and reused after that, so the instanceof checks run
     * once per listener.
     */
    protected LAYOUT_MANAGER_TYPE layoutManagerType;
    /**
     * Refreshed on every onScrolled call; onScrollStateChanged compares it with the item count to
     * decide whether to load more.
     */
    protected int lastVisiblePosition;
    protected int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    protected int firstVisiblePosition = 0;

    /**
     * Per-span buffer for the staggered layout, with one slot per span; it is allocated on first
     * use and refilled on each later scroll.
     */
    private int[] lastVisiblePositions;

    /**
     * Called when the list has come to rest on its last item, to load
     * additional items. Returns whether more items were requested.
     */
    protected abstract boolean loadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Any other layout manager throws a RuntimeException, because there is no way to read its
        // visible positions.
        if (layoutManagerType == null) {
            if (layoutManager instanceof LinearLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.LINEAR;
            } else if (layoutManager instanceof GridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.GRID;
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                layoutManagerType = LAYOUT_MANAGER_TYPE.STAGGERED_GRID;
            } else {
                throw new RuntimeException(
                        "Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
            }
        }

        switch (layoutManagerType) {
            case LINEAR:
                lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                firstVisiblePosition = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                break;
            case GRID:
                lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                firstVisiblePosition = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                break;
            case STAGGERED_GRID:
                if (lastVisiblePositions == null)
                    lastVisiblePositions = new int[
                            ((StaggeredGridLayoutManager) layoutManager).getSpanCount()];
                ((StaggeredGridLayoutManager) layoutManager)
                        .findLastVisibleItemPositions(lastVisiblePositions);
                // A staggered grid reports one last position per span, and the largest is the last
                // item on screen: for example, {15, 17, 16} gives 17.
                lastVisiblePosition = findMax(lastVisiblePositions);
                break;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Stored before the checks below, which read the field rather than newState.
        this.scrollState = newState;
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int visibleItemCount = layoutManager.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        // The child-count guard matters for an empty list: with 0 items, totalItemCount - 1 is -1,
        // and the default lastVisiblePosition of 0 would otherwise pass. With 20 items and last
        // position 19, loadMore is called once the list is idle.
        if ((visibleItemCount > 0) && (this.scrollState == RecyclerView.SCROLL_STATE_IDLE)
                && (lastVisiblePosition >= totalItemCount - 1)) {
            loadMore();
        }


        Picasso picasso = Picasso.with(recyclerView.getContext());
        if (picasso != null) {
            // Only SCROLL_STATE_SETTLING, such as a fling, pauses image loading; idle and finger
            // dragging both resume it.
            if (this.scrollState != RecyclerView.SCROLL_STATE_IDLE
                    && this.scrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                picasso.pauseTag(recyclerView.getContext());
            } else {
                picasso.resumeTag(recyclerView.getContext());
            }
        }
    }

    /*
     * Returns the maximum value in the given array
     */
    private int findMax(int[] lastPositions) {
        // Starts from the first element, so the array needs at least one entry; a span count of
        // one or more gives that.
        int max = lastPositions[0];
        for (int value : lastPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
}
