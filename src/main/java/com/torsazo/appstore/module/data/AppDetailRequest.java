/*
 * Loads one app's detail and, from the same response, starts two follow-up loaders: a
 * CommentListRequest for page 1 of the app's block and, when a userId is given, a
 * UserCommentRequest. start() picks the id path or the package path, and on the package path it
 * may start the follow-ups early from the local list. onAppListLoaded converts the first returned
 * app, points idOrPackage at its package name, starts the follow-ups and posts an AppItemEvent to
 * OBSERVER_APP_STATE observers. The two boolean flags are the shared state that keeps each
 * follow-up to one start, whichever method reaches it first.
 */
package com.torsazo.appstore.module.data;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.appstore.TorsazoStoreApp;
import com.torsazo.appstore.R;
import com.torsazo.appstore.core.messagemgr.MessageID;
import com.torsazo.appstore.core.messagemgr.MessageManager;
import com.torsazo.appstore.core.view.AppListView;
import com.torsazo.appstore.entity.AppGroup;
import com.torsazo.appstore.entity.AppInfo;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.entity.WatchApp;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;
import com.torsazo.appstore.module.network.AppRequestManager;
import com.torsazo.appstore.module.network.BaseLoader;
import com.torsazo.appstore.util.CollectionUtil;

import java.util.List;
import java.util.Map;

/**
 * Loads one app's detail, by numeric id or by package name. The same response also starts the
 * related paged block and the app-info load.
 */
public class AppDetailRequest extends BaseLoader implements Response.ErrorListener,
        AppRequestManager.AppsCallback {

    /**
     * These flags make each follow-up load start at most once per loader. Both start() and
     * onAppListLoaded can trigger them.
     */
    private boolean pageRequested;
    /**
     * Guards requestDetailSync the way pageRequested guards requestById. Neither flag is ever
     * reset, so a second start() on the same loader sends the detail request again but starts no
     * follow-ups.
     */
    private boolean detailRequested;
    /**
     * Holds either a decimal id string or a package name. onAppListLoaded overwrites it with the
     * loaded app's package name.
     */
    private String idOrPackage;
    /**
     * Kept as text and parsed only in requestDetailSync.
     */
    private String userId;
    /**
     * Passed unchanged to both detail requests.
     */
    private final Map<String, String> params;

    /**
     * type goes to the base loader and is reused as the block index for both follow-ups. extras is
     * stored as the same map object.
     */
    public AppDetailRequest(int type, String userId, String idOrPackage,
                        Map<String, String> extras, AppListManager listManager) {
        super(type, listManager);
        this.idOrPackage = idOrPackage;
        params = extras;
        this.userId = userId;
    }

    @Override
    public void onAppListLoaded(final List<AppInfo> apps) {
        // The response work runs as a posted MessageTask, and the view is reached only through a
        // second post to OBSERVER_APP_STATE.
        MessageManager.getInstance().post(new MessageManager.MessageTask() {
            @Override
            public void run() {
                final AppListManager.AppItemEvent event;
                // Only the first returned app is shown. An empty or null list produces an event
                // with a null item.
                if (apps != null && apps.size() > 0) {
                    event = new AppListManager.AppItemEvent(type,
                            getConverter().convert(apps.get(0)));
                    if (event.item.appInfo != null
                            && !CollectionUtil.isNullOrEmpty(event.item.appInfo.getGroups())) {
                        for (AppGroup group : event.item.appInfo.getGroups()) {
                            if (group.getChildCount() > 0) {
                                // Nested children of type "type_app" are run through the converter
                                // too. They must be AppInfo instances, or the cast fails.
                                for (Node node : group.getChildren()) {
                                    if ("type_app".equals(node.getType())) {
                                        getConverter().convert((AppInfo) node);
                                    }
                                }
                            }
                        }
                    }
                    // From here on, idOrPackage holds the package name, so a later start() takes
                    // the package path.
                    idOrPackage = event.item.appInfo.getPackageName();
                    // Uses the server's app id, so the follow-up page targets that id even when
                    // start() took the package path.
                    requestById(event.item.appInfo.getAppId());
                    requestDetailSync(event.item);
                } else {
                    event = new AppListManager.AppItemEvent(type, null);
                }

                // The event is final so this observer can capture it. It is shown whether or not
                // an app was found.
                MessageManager.getInstance().post(MessageID.OBSERVER_APP_STATE, new MessageManager.MessageObserver<AppListView>() {
                    @Override
                    public void onMessage() {
                        observer.onAppDetailLoaded(event);
                    }
                });
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A failure posts no AppItemEvent. Only a status event carrying the failure string reaches
        // the list manager.
        listManager.postStatus(new ListManagerBase.AppStatusEvent(type, TorsazoStoreApp.getInstance().getResources().getString(R.string.get_fail)));
    }

    /**
     * Both request kinds get this loader as the response listener and the error listener.
     */
    public void start() {
        startLoading();
        // A digits-only value is parsed as an int id. Digits beyond the int range make
        // Integer.valueOf throw.
        if (TextUtils.isDigitsOnly(idOrPackage)) {
            // For the id "123", loadDetail gets 123 and CommentListRequest(123, type, 1, ...)
            // starts at once. requestDetailSync waits for the response, since no WatchApp is known
            // yet.
            AppRequestManager.getInstance().loadDetail(Integer.valueOf(idOrPackage), params, this, this);
            requestById(Integer.valueOf(idOrPackage));
        } else {
            AppRequestManager.getInstance().loadDetailByPackage(idOrPackage, params, this, this);
            // When the package is already in the local list, follow-up loads start before the
            // response arrives. The flags stop the response from repeating them.
            WatchApp app = listManager.findAppByName(idOrPackage);
            if (app != null && app.appInfo != null) {
                requestById(app.appInfo.getAppId());
                requestDetailSync(app);
            }
        }
    }

    /**
     * Starts page 1 of the block for the given app id, with this loader's type as the block index.
     */
    private void requestById(int id) {
        if (!pageRequested) {
            pageRequested = true;
            new CommentListRequest(id, type, 1, listManager).start();
        }
    }

    /**
     * Hands the WatchApp and the parsed user id to a UserCommentRequest under this loader's type.
     */
    private void requestDetailSync(WatchApp app) {
        // userId must parse as an int whenever it is non-empty. An empty userId skips the
        // app-info load.
        if (!TextUtils.isEmpty(userId) && !detailRequested) {
            detailRequested = true;
            new UserCommentRequest(app, type, Integer.valueOf(userId), listManager).start();
        }
    }
}
