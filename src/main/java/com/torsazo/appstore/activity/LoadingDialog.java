/*
 * A ProgressDialog with no settings of its own; its message and cancel behavior are left to
 * whoever shows it.
 */
package com.torsazo.appstore.activity;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner the account screens show while a request runs.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
    }
}
