/*
 * Lazily created singleton that starts an update check through UmengUpdateAgent with the automatic
 * popup turned off and passes results to an UpdateListener that holds this manager. notifyUpdate
 * posts message 3 to a handler on the main looper. setContext must run before checkForUpdate,
 * because forceUpdate receives the stored context.
 */
package com.torsazo.appstore.base.ota;

import android.content.Context;
import android.os.Looper;

import com.torsazo.appstore.ui.drawer.UpdateHandler;
import com.umeng.update.UmengUpdateAgent;

public class OtaUpdateManager {

    public static enum UPDATE_TYPE {
        PHONE,
        WEAR;
    }

    private static OtaUpdateManager instance;

    Context context;
    private UpdateHandler updateHandler = new UpdateHandler(Looper.getMainLooper());


    public static OtaUpdateManager getInstance() {
        if (instance == null) {
            instance = new OtaUpdateManager();
        }
        return instance;
    }

    private OtaUpdateManager() {
    }

    public void setContext(Context appContext) {
        // Once a context is stored, later calls leave it unchanged.
        if (context == null) {
            this.context = appContext;
        }
    }


    public void checkForUpdate() {
        UmengUpdateAgent.setUpdateAutoPopup(false);
        UmengUpdateAgent.setUpdateListener(new UpdateListener(this));
        UmengUpdateAgent.forceUpdate(context);

    }

    final void notifyUpdate() {
        if (updateHandler != null) {
            updateHandler.obtainMessage(3).sendToTarget();
        }
    }
}
