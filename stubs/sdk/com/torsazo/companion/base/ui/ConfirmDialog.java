// Stand-in for the maker's companion library ConfirmDialog (not served here): a Dialog with a
// message and a cancel and a confirm button.
package com.torsazo.companion.base.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConfirmDialog extends AlertDialog {
    private ButtonListener listener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    public void setMessage(String message) {
        super.setMessage(message);
    }

    public void setButtonTexts(String cancel, String confirm) {
        setButton(BUTTON_NEGATIVE, cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onCancelClicked();
                }
            }
        });
        setButton(BUTTON_POSITIVE, confirm, new OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onConfirmClicked();
                }
            }
        });
    }

    public void setButtonListener(ButtonListener listener) {
        this.listener = listener;
    }

    public interface ButtonListener {
        void onCancelClicked();

        void onConfirmClicked();
    }
}
