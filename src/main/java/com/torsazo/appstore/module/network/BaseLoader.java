/*
 * Gives each data request the id of the block it loads for and a way to report loading state and
 * errors for that id. Subclasses call startLoading or showLoading, stopLoading or hideLoading, and
 * showError or onError. Each pair has the same effect: it posts an ActionFlags or AppStatusEvent
 * with the id to the list manager.
 */
package com.torsazo.appstore.module.network;

import com.torsazo.appstore.convert.AppEntityConverter;
import com.torsazo.appstore.manager.AppListManager;
import com.torsazo.appstore.manager.ListManagerBase;

/**
 * Base of the data loaders: keeps the id of the view that asked for the data and reports loading
 * state and errors for that id through the list manager.
 */
public abstract class BaseLoader {

    protected final AppListManager listManager;
    /**
     * Id of the view (query) that asked for the data; {@link #id} holds the same value.
     */
    protected final int type;
    protected final int id;

    public BaseLoader(int id, AppListManager listManager) {
        this.id = id;
        // type and id always hold the same value.
        this.type = id;
        this.listManager = listManager;
    }

    protected AppEntityConverter getConverter() {
        // A new converter is created on every call.
        return new AppEntityConverter(listManager);
    }

    protected void startLoading() {
        listManager.postFlags(new ListManagerBase.ActionFlags(type, true, false));
    }

    protected void stopLoading() {
        listManager.postFlags(new ListManagerBase.ActionFlags(type, false, false));
    }

    protected void showError(String message) {
        listManager.postStatus(new ListManagerBase.AppStatusEvent(type, message));
    }

    protected void showLoading() {
        startLoading();
    }

    protected void hideLoading() {
        stopLoading();
    }

    protected void onError(String message) {
        showError(message);
    }
}
