/*
 * Reads the SMS parts from a received-SMS broadcast and passes each body, with its sender, to a
 * single listener. The caller registers the receiver with getIntentFilter and sets the listener;
 * while no listener is set, broadcasts are dropped.
 */
package com.torsazo.appstore.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/**
 * Hands each incoming SMS to the listener, so a screen can fill in the captcha it carries.
 */
public class SmsCodeReceiver extends BroadcastReceiver {

    public interface SmsCodeListener {
        void onSmsReceived(String content, String from);
    }

    /**
     * Only one listener is held: a later setListener replaces it, and null stops delivery.
     */
    private SmsCodeListener listener;

    public static IntentFilter getIntentFilter() {
        return new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
    }

    public void setListener(SmsCodeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }
        // There is one call per message part, so a long SMS split into several parts reaches the
        // listener as several calls.
        for (SmsMessage message : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
            listener.onSmsReceived(message.getMessageBody(), message.getOriginatingAddress());
        }
    }
}
