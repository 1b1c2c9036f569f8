/*
 * Holds the three state views and a show step that makes the chosen view VISIBLE and the others
 * GONE, skipping any id not found under the root. The public show methods only pick which view to
 * pass, so the last call wins.
 */
package com.torsazo.appstore.ui.layout;

import android.view.View;
import android.widget.TextView;

import com.torsazo.appstore.R;

/**
 * Switches a screen between its content, error and loading views, found by id under a root view;
 * exactly one of them is visible. The error view's retry_button calls the listener's onRetry and
 * its error_msg shows the message (layout error_indicator holds both). The initial mode picks the
 * view shown first: 0 loading, 2 content.
 */
public class ContentStateManager {
    private static final int MODE_LOADING = 0;
    private static final int MODE_DATA = 2;
    private final View contentView;
    private final View errorView;
    private final View loadingView;

    public ContentStateManager(View root, int contentId, int errorId, int loadingId,
                               final ContentStateListener listener, int initialMode) {
        contentView = root.findViewById(contentId);
        errorView = root.findViewById(errorId);
        loadingView = root.findViewById(loadingId);
        // If the error view or its retry button is missing, retry is not wired.
        View retry = errorView != null ? errorView.findViewById(R.id.retry_button) : null;
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is used only here, so a null listener fails only when retry is
                    // clicked.
                    listener.onRetry();
                }
            });
        }
        // Any other initial mode leaves every view as the layout inflated it.
        if (initialMode == MODE_LOADING) {
            showLoadingIndicator();
        } else if (initialMode == MODE_DATA) {
            showContentView();
        }
    }

    public void showLoadingIndicator() {
        show(loadingView);
    }

    public void showContentView() {
        show(contentView);
    }

    public void showErrorView(String message) {
        if (errorView != null) {
            // The message is set before the view is shown, so it appears with the new text.
            TextView text = (TextView) errorView.findViewById(R.id.error_msg);
            if (text != null) {
                text.setText(message);
            }
        }
        show(errorView);
    }

    private void show(View shown) {
        // A null shown view, such as an absent error view, hides all three views.
        for (View view : new View[]{contentView, errorView, loadingView}) {
            if (view != null) {
                view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
            }
        }
    }

    public interface ContentStateListener {
        void onRetry();
    }
}
