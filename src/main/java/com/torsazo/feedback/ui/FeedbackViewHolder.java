/*
 * Plain RecyclerView holder that only keeps the item view; the picker's holders build on it.
 */
package com.torsazo.feedback.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FeedbackViewHolder extends RecyclerView.ViewHolder {
    public FeedbackViewHolder(View itemView) {
        super(itemView);
    }
}
