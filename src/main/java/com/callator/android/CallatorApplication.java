package com.callator.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDexApplication;
import android.view.View;

/**
 * The old version's Application: the login flag of this process and dialog builders. It has no
 * start-up work of its own; the program's Application (VocaApp) extends it.
 */
public class CallatorApplication extends MultiDexApplication {
    private static boolean userLoggedIn = false;

    public static void setUserLoggedIn(boolean loggedIn) {
        userLoggedIn = loggedIn;
    }

    public boolean isUserLoggedIn() {
        return userLoggedIn;
    }

    /**
     * "versionName (versionCode)", or "" when the package cannot be read.
     */
    public String getVersionString() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Null texts leave out the title, the message or the button.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message, String positiveText,
            DialogInterface.OnClickListener positiveListener, String negativeText,
            DialogInterface.OnClickListener negativeListener, DialogInterface.OnCancelListener cancelListener,
            View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        if (view != null) {
            builder.setView(view);
        }
        builder.setOnCancelListener(cancelListener);
        return builder.create();
    }

    /**
     * An indeterminate progress dialog, not yet shown.
     */
    public static AlertDialog createProgressDialog(Context context, String title, String message,
            boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
