// Stand-in for the maker's companion library CommonDialog (not served here): an AlertDialog with
// a message, a cancel and a confirm button.
package com.torsazo.companion.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CommonDialog {
    private final Context context;
    private final AlertDialog dialog;
    private String buttonText;
    private DialogListener listener;

    public CommonDialog(Context context) {
        this.context = context;
        dialog = new AlertDialog.Builder(context).create();
    }

    public void setMessage(int resId) {
        dialog.setMessage(context.getString(resId));
    }

    public void setContent(int titleRes, int messageRes) {
        dialog.setTitle(titleRes);
        setMessage(messageRes);
    }

    public void setButtonText(String text) {
        buttonText = text;
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setupButtons() {
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText != null ? buttonText : context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface DialogListener {
        void onCancel();

        void onConfirm();
    }
}
