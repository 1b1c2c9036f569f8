/*
 * Turns a Ranking into a RecyclerView list where position 0 is always the summary row and position
 * n shows slot n - 1. setComments only stores the ranking and does not notify the adapter, so the
 * caller must do that for the list to redraw. Both row types share an AppCommentScoreView with id
 * score_panel, which onBindViewHolder looks up once before it branches on the position.
 */
package com.torsazo.appstore.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.R;
import com.torsazo.appstore.entity.Ranking;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.ui.view.AppCommentScoreView;
import com.torsazo.appstore.ui.view.CircleNetworkImageView;

import java.util.List;

/**
 * Comment page of one app: a summary row (average score and the count for each star), then one
 * row per comment. A comment Slot carries the avatar in key, the text in title, the nickname in
 * iconUrl, the score in rank and the time in seconds in timestamp.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Position 0 maps to TYPE_SUMMARY and every other position to TYPE_COMMENT, and
     * onCreateViewHolder picks the layout from that type.
     */
    private static final int TYPE_SUMMARY = 0;
    private static final int TYPE_COMMENT = 1;

    private final Context context;
    /**
     * Null until setComments is called, and while it is null the list is empty.
     */
    private Ranking ranking;

    public CommentAdapter(Context context) {
        this.context = context;
    }

    public void setComments(Ranking ranking) {
        this.ranking = ranking;
    }

    private List<Slot> slots() {
        return ranking == null ? null : ranking.getSlots();
    }

    @Override
    public int getItemCount() {
        if (ranking == null) {
            return 0;
        }
        // The summary row counts even without slots. For example, 4 slots give 5 rows, and a
        // ranking with null slots gives only the summary row.
        return 1 + (slots() == null ? 0 : slots().size());
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_SUMMARY : TYPE_COMMENT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_SUMMARY ? R.layout.comment_list_header : R.layout.comment_list_item;
        // The subclass is anonymous because RecyclerView.ViewHolder is abstract. Views are looked
        // up by id on every bind, not cached in the holder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        // Both layouts must hold a score_panel view, because it is looked up before the row type
        // is checked.
        AppCommentScoreView score = (AppCommentScoreView) view.findViewById(R.id.score_panel);
        if (position == 0) {
            score.setScore(ranking.getScore());
            ((TextView) view.findViewById(R.id.comment_average)).setText(
                    context.getString(R.string.comment_average, ranking.getScore(), ranking.getCount()));
            StringBuilder stars = new StringBuilder();
            List<Integer> counts = ranking.getIds();
            // Counts are listed from the last index down, and index i - 1 holds the count shown
            // for i. For example, counts [2, 5, 9] give lines for 3 with 9, then 2 with 5, then 1
            // with 2.
            for (int i = counts == null ? 0 : counts.size(); i > 0; i--) {
                stars.append(context.getString(R.string.comment_star_count, i, counts.get(i - 1)));
                // A newline goes only between lines, so the text has no trailing newline.
                if (i > 1) {
                    stars.append('\n');
                }
            }
            ((TextView) view.findViewById(R.id.comment_stars)).setText(stars);
            return;
        }
        // Comment rows start at position 1 because the summary takes position 0. The timestamp
        // below is in seconds and is multiplied by 1000 because DateFormat takes milliseconds.
        Slot slot = slots().get(position - 1);
        score.setScore(slot.getRank());
        ((CircleNetworkImageView) view.findViewById(R.id.avatar)).setImage(slot.getKey(), true);
        ((TextView) view.findViewById(R.id.name)).setText(slot.getIconUrl());
        ((TextView) view.findViewById(R.id.content)).setText(slot.getTitle());
        ((TextView) view.findViewById(R.id.comment_time)).setText(DateFormat.format(
                context.getString(R.string.update_time_format), slot.getTimestamp() * 1000L));
    }
}
