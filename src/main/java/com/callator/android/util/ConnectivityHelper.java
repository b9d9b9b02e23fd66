/*
 * Wraps the SDK's network check and shows fixed alerts. Both check methods return the same
 * HttpClient.isNetworkAvailable result. The three no-connection methods show the same title and
 * message, while showNetworkError uses strings of its own.
 */
package com.callator.android.util;

import android.app.AlertDialog;
import android.content.Context;

import com.callator.android.R;
import com.zalteria.sdk.android.internal.api.HttpClient;

/**
 * Network checks and the alerts shown when there is no network.
 */
public class ConnectivityHelper {

    /**
     * Gives the same answer as isNetworkAvailable, so callers may use either.
     */
    public static boolean isConnected(Context context) {
        return HttpClient.isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return HttpClient.isNetworkAvailable(context);
    }

    /**
     * Uses the network_alert strings instead of the no_internet_connection ones that the other
     * alert methods share.
     */
    public static void showNetworkError(Context context) {
        showAlert(context, R.string.network_alert_title, R.string.network_alert_message);
    }

    public static void showNoConnection(Context context) {
        showAlert(context, R.string.no_internet_connection_alert_title,
                R.string.no_internet_connection_alert_message);
    }

    public static void showNoNetworkAlert(Context context) {
        showAlert(context, R.string.no_internet_connection_alert_title,
                R.string.no_internet_connection_alert_message);
    }

    public static void showNoNetworkDialog(Context context) {
        showAlert(context, R.string.no_internet_connection_alert_title,
                R.string.no_internet_connection_alert_message);
    }

    /**
     * A plain alert with an OK button that only closes it; the context must be an Activity.
     */
    private static void showAlert(Context context, int titleId, int messageId) {
        // The dialog is built and shown in one chain and no reference to it is kept, so this class
        // cannot dismiss it later.
        new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(messageId)
                .setPositiveButton(R.string.ok_button, null)
                .show();
    }
}
