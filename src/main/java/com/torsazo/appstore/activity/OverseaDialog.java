/*
 * Builds its AlertDialog once: OK only dismisses it, while the negative button also clears the
 * AppSettings switch-dialog flag. show and isShowing forward to that one dialog.
 */
package com.torsazo.appstore.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.torsazo.appstore.R;
import com.torsazo.appstore.util.AppSettings;

/**
 * Shown when the installed companion app is for another region than the selected watch system;
 * it can be told not to show again.
 */
public class OverseaDialog {
    private final AlertDialog dialog;

    public OverseaDialog(final Context context) {
        dialog = new AlertDialog.Builder(context)
                .setMessage(R.string.oversea_dialog_message)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.dialog_never_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Only this write happens here; showing the dialog again depends on
                        // callers checking the flag.
                        AppSettings.getInstance(context).setSystemSwitchDialogShow(false);
                    }
                })
                .create();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show() {
        dialog.show();
    }
}
