// Stand-in for the Umeng push SDK's UmengMessageHandler: the app overrides it to show pushed messages.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithCustomMessage(Context context, UMessage message) {
    }

    /** The default notification: the message's title and text with the app's icon. */
    public Notification getNotification(Context context, UMessage message) {
        return new Notification.Builder(context)
                .setSmallIcon(getSmallIconId(context, message))
                .setContentTitle(message.title)
                .setContentText(message.text)
                .setTicker(message.ticker)
                .setAutoCancel(true)
                .build();
    }

    public int getSmallIconId(Context context, UMessage message) {
        return context.getApplicationInfo().icon;
    }
}
