/*
 * Sends the request for a validation SMS for the registration screen's number on a worker thread
 * and, on success, opens the code screen. onPreExecute shows a progress dialog. doInBackground
 * builds the number and country, saves the country, and blocks on an SdkAnswer until the SDK
 * answers. onPostExecute closes the dialog and then either starts ConfirmVerificationCode or shows
 * the error.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;

import com.belbelio.android.util.ErrorMessages;
import com.callator.android.util.AppStateManager;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Asks the server to send the validation SMS to the number typed on the registration screen (the
 * SDK's requestSmsValidation), then opens the code screen.
 */
class ProceedTask extends AsyncTask<Void, Void, Integer> {
    /**
     * The length of the codes the server sends.
     */
    static final int CODE_LENGTH = 4;

    private final RegistrationActivity activity;

    ProceedTask(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        AppStateManager.showProgressDialog(activity, activity.getString(R.string.please_wait),
                activity.getString(R.string.retrieving_data));
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // A "+" is put before the stored phone number, and the same string is passed as both the
        // first and third argument below.
        String number = "+" + activity.preferenceStore.account().getPhoneNumber();
        // An override country code, when set, wins over the country picked on the screen.
        String iso = activity.countryCodeOverride != null ? activity.countryCodeOverride
                : activity.selectedCountry.getIsoCode();
        activity.preferenceStore.getAccountSettings().setCountryIsoCode(iso);
        SdkAnswer answer = new SdkAnswer();
        AccountManager2.getInstance().requestSmsValidation(number, iso, number,
                SdkSettings.getInstance().getGcmRegId(), answer);
        // Blocks the worker thread until the SDK answers; the result is 0 on success, the SDK's
        // code on failure, or SdkAnswer.TIMEOUT (408) after 60 s.
        return answer.await();
    }

    @Override
    protected void onPostExecute(Integer error) {
        AppStateManager.release();
        if (activity.isFinishing()) {
            return;
        }
        if (error == 0) {
            Intent intent = new Intent(activity, ConfirmVerificationCode.class);
            intent.putExtra("smsLength", CODE_LENGTH);
            intent.putExtra("vvLength", CODE_LENGTH);
            activity.startActivity(intent);
        } else {
            new AlertDialog.Builder(activity).setMessage(ErrorMessages.getErrorMessage(error))
                    .setPositiveButton(R.string.ok_button, null).show();
        }
    }
}
