// Stand-in for the Umeng push SDK's UTrack (message statistics); it only logs each call.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        Log.d("UTrack", "click " + message.title);
    }

    public void trackMsgDismissed(UMessage message) {
        Log.d("UTrack", "dismissed " + message.title);
    }
}
