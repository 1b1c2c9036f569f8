/*
 * Wraps one AlertDialog built once in the constructor, and isShowing lets a caller avoid showing
 * it twice. The positive button asks the NavigationManager to open settings, and the negative one
 * turns off the AppSettings flag for this tip. Both buttons also dismiss the dialog, as
 * AlertDialog buttons do.
 */
package com.torsazo.appstore.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.torsazo.appstore.R;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.util.AppSettings;

/**
 * Shown when the companion app opened the store while the Android Wear version is selected: it
 * offers the settings, where the version is switched, or to stop showing this tip.
 */
public class CompanionDialog {
    private final AlertDialog dialog;

    public CompanionDialog(final MainActivity activity, final NavigationManager navigationManager) {
        dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.companion_dialog_message)
                .setPositiveButton(R.string.companion_dialog_switch, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        navigationManager.openSettings();
                    }
                })
                .setNegativeButton(R.string.dialog_never_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // Only the flag is written here; whether the tip appears again depends on
                        // callers reading it before show.
                        AppSettings.getInstance(activity).setSystemTipDialogShow(false);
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
