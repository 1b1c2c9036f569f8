// Stand-in for the Facebook Android SDK: sign-in is not rebuilt here; called members only.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    /**
     * Does nothing here, where the SDK's sdkInitialize sets up the SDK.
     */
    public static void sdkInitialize(Context context) {
    }
}
