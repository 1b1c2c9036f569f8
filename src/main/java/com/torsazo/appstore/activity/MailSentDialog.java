/*
 * An AlertDialog with a fixed message and a single OK button.
 */
package com.torsazo.appstore.activity;

import android.app.AlertDialog;
import android.content.Context;

import com.torsazo.appstore.R;

/**
 * Tells the user that the captcha mail is on its way.
 */
public class MailSentDialog extends AlertDialog {

    public MailSentDialog(Context context) {
        super(context);
        setMessage(context.getString(R.string.mail_sent));
        // A null listener means OK only dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener) null);
    }
}
