/*
 * Verifies the code on a worker thread and, on success, copies the account the SDK now holds into
 * the app's Preferences before opening the main tabs. onPreExecute shows a progress dialog, and
 * doInBackground calls verifyCode with params[0] and blocks on an SdkAnswer. onPostExecute closes
 * the dialog and then either calls goToMainTabs or clears the code field and shows the error.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.belbelio.android.util.ErrorMessages;
import com.callator.android.util.AppStateManager;
import com.callator.android.util.Preferences;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Sends the validation code to the server, which logs the user in (the SDK's
 * verifyCode); the account is then kept in the old settings and the main screen opens.
 * Parameters: the code and the phone number shown on the screen.
 */
class RegisterTask extends AsyncTask<String, Void, Integer> {
    private final ConfirmVerificationCode activity;

    RegisterTask(ConfirmVerificationCode activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        AppStateManager.showProgressDialog(activity, activity.getString(R.string.please_wait),
                activity.getString(R.string.retrieving_data));
    }

    @Override
    protected Integer doInBackground(String... params) {
        SdkAnswer answer = new SdkAnswer();
        AccountManager2.getInstance().verifyCode(params[0], answer);
        int error = answer.await();
        // Preferences change only on success; the SDK's username is stored both as the username
        // and as the registered number.
        if (error == 0) {
            SdkSettings settings = SdkSettings.getInstance();
            Preferences preferences = activity.sessionHelper;
            preferences.getAccount().setUsername(settings.getUsername());
            preferences.getAccount().setAuthToken(settings.getUserToken());
            preferences.getAccount().setRegisteredNumber(settings.getUsername());
            preferences.getAccountSettings().setCountryIsoCode(settings.getCountryIso());
            preferences.getStore().setUserId(settings.getCustomerId());
            // The logged-in flag is set last, after the account fields.
            preferences.getUserSession().setLoggedIn(true);
        }
        return error;
    }

    @Override
    protected void onPostExecute(Integer error) {
        AppStateManager.release();
        // A finishing activity gets no dialog and no navigation, but the progress dialog is still
        // released first.
        if (activity.isFinishing()) {
            return;
        }
        if (error == 0) {
            activity.goToMainTabs();
        } else {
            activity.codeField.getText().clear();
            new AlertDialog.Builder(activity).setMessage(ErrorMessages.getErrorMessage(error))
                    .setPositiveButton(R.string.ok_button, null).show();
        }
    }
}
