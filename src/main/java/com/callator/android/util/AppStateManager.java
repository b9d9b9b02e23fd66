package com.callator.android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

/**
 * The one progress dialog the registration screens show while they wait for the server.
 */
public class AppStateManager {
    private static ProgressDialog progressDialog;

    /**
     * Shows a progress dialog in place of the one shown before.
     */
    public static synchronized void showProgressDialog(Context context, String title, String message) {
        release();
        progressDialog = ProgressDialog.show(context, title, message, true, false);
    }

    /**
     * Closes the progress dialog.
     */
    public static synchronized void release() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // its window is gone already
                }
            }
            progressDialog = null;
        }
    }

    /**
     * Closes the progress dialog when the screen that showed it is closing.
     */
    public static synchronized void update() {
        if (progressDialog != null) {
            Context owner = progressDialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (!(owner instanceof Activity) || ((Activity) owner).isFinishing()) {
                release();
            }
        }
    }
}
