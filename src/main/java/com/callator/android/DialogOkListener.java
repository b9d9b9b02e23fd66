package com.callator.android;

import android.app.Dialog;
import android.view.View;

/**
 * The OK button of the registration screen's dialogs: it closes the dialog.
 */
class DialogOkListener implements View.OnClickListener {
    private final RegistrationActivity activity;
    private final Dialog dialog;

    DialogOkListener(RegistrationActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }
}
