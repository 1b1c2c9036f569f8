/*
 * Loads one user's comment slot for one app and attaches it to that app. start sends the app id
 * and uid. On success, a MessageManager task stores the Slot in app.userComment and then tells the
 * AppListView observer with the app. A Volley error turns loading off and shows the get_fail
 * string for this loader's id.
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
 * Loads the slot info for one app and then shows the app as installed.
 */
public class UserCommentRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.CommentCallback {

    WatchApp app;
    /**
     * Passed to loadComment together with the app id; SubmitCommentRequest supplies a Slot weight
     * here.
     */
    int uid;

    public UserCommentRequest(WatchApp app, int type, int uid, AppListManager listManager) {
        super(type, listManager);
        this.app = app;
        // This writes to the caller's WatchApp, so the shared object now records this block index.
        this.app.queryId = type;
        this.uid = uid;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        stopLoading();
        showError(TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail));
    }

    public void start() {
        // app.appInfo must be non-null. No loading flag is posted here.
        AppRequestManager.getInstance().loadComment(app.appInfo.getAppId(), uid, this, this);
    }

    @Override
    public void onCommentLoaded(final Slot slot) {
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                // The slot is set before the message is posted, so the view sees it.
                app.userComment = slot;
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        // Receives the whole WatchApp, whose userComment and queryId are already
                        // set.
                        observer.onUserCommentLoaded(app);
                    }
                });
            }
        });
    }
}
