/*
 * Sends one comment update and, on success, refreshes the comment data for its block. start turns
 * loading on and sends the Slot. A success callback starts a CommentListRequest for the block and
 * a UserCommentRequest for the app, both in a MessageManager task. A Volley error turns loading
 * off and shows get_fail. A failure reported through the update callback only tells the view that
 * comments ended for this block.
 */
package com.torsazo.appstore.module.data;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.Slot;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;

/**
 * Pushes a comment update for one slot. On success it reloads the slot's block and the app's info.
 */
public class SubmitCommentRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.CommentUpdateCallback {

    Slot comment;
    WatchApp app;

    public SubmitCommentRequest(WatchApp app, Slot comment, int blockIndex, AppListManager listManager) {
        // blockIndex becomes this loader's id, which the reload requests and the view message
        // reuse.
        super(blockIndex, listManager);
        this.comment = comment;
        this.app = app;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        stopLoading();
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        startLoading();
        AppRequestManager.getInstance().updateComment(comment, this, this);
    }

    @Override
    public void onCommentUpdated(final Slot detail) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // Both reloads use the original comment values, not the detail returned by the
                // server. The block always restarts at page 1.
                new CommentListRequest(comment.getColumns(), type, 1, listManager).start();
                // comment.getWeight() is passed as UserCommentRequest's uid, and that constructor
                // also sets app.queryId to this block id.
                new UserCommentRequest(app, type, comment.getWeight(), listManager).start();
            }
        });
    }

    @Override
    public void onCommentUpdateFailed() {
        // A failed update shows no error message; the view only gets a progress update for this
        // block.
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        // Qualified with SubmitCommentRequest.this so that this loader's block id
                        // is used inside the anonymous observer.
                        observer.onCommentsEnd(SubmitCommentRequest.this.type);
                    }
                });
            }
        });
    }
}
