// Stand-in for the Umeng push SDK's PushAgent (the real SDK and its push servers are not served here).
// Plain stand-in: it keeps the handler and the enabled flag; no message ever arrives from a server.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static PushAgent instance;
    private UmengMessageHandler messageHandler;
    private boolean enabled;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debugMode) {
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        this.messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    /**
     * Only sets a flag here, where the SDK's enable registers the device for push.
     */
    public void enable() {
        enabled = true;
        Log.d("PushAgent", "push enabled");
    }

    /** No registration with a push server happens here, so there is no id. */
    public String getRegistrationId() {
        return "";
    }
}
