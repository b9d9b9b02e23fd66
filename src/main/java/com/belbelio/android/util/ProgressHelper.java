/*
 * Shows at most one blocking progress dialog at a time through a static reference. dismissProgress
 * clears that reference so the next showProgress can build a new dialog.
 */
package com.belbelio.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.WindowManager;

import com.callator.android.R;

public class ProgressHelper {
    private static final String TAG = ProgressHelper.class.getSimpleName();

    private static ProgressDialog progressDialog;

    public static void dismissProgress() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {}
        // Cleared even when dismiss threw, so a dialog whose window is gone does not block later
        // showProgress calls.
        progressDialog = null;
    }

    public static void showProgress(Context context) {
        // A call while a dialog exists does nothing. After a BadTokenException the reference is
        // still set, so new dialogs stay blocked until dismissProgress.
        if (context != null && progressDialog == null) {

            progressDialog = new ProgressDialog(context);

            try {
                progressDialog.show();
            } catch(WindowManager.BadTokenException e) {
                // Avoid crash due to invalid token
            }

            progressDialog.setCancelable(false);
            // Set after show, because show runs the dialog's onCreate, and that would put the
            // standard progress layout over an earlier content view.
            progressDialog.setContentView(R.layout.progress_dialog_layout);
        }
    }
}
