/*
 * Checks the change-of-number code on a worker thread, blocking on an SdkAnswer. Back on the main
 * thread it either saves the new number and finishes with RESULT_OK, or clears the input and shows
 * the error. A progress dialog is shown before the request and released after it.
 */
package com.callator.android;

import android.app.AlertDialog;
import android.os.AsyncTask;

import com.belbelio.android.util.ErrorMessages;
import com.callator.android.util.AppStateManager;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Sends the code of the change of number to the server (the SDK's verifyNumberChangeCode); on success
 * the new number becomes the account's and the screen closes with RESULT_OK.
 * Parameter: the code.
 */
class VerifyCodeTask extends AsyncTask<String, Void, Integer> {
    private final ChangeUsernameConfirmVerificationCode activity;

    VerifyCodeTask(ChangeUsernameConfirmVerificationCode activity) {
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
        AccountManager2.getInstance().verifyNumberChangeCode(params[0], answer);
        // 0 means success; any other value, including SdkAnswer.TIMEOUT, takes the error branch.
        return answer.await();
    }

    @Override
    protected void onPostExecute(Integer error) {
        AppStateManager.release();
        if (activity.isFinishing()) {
            return;
        }
        if (error == 0) {
            // The new number arrives in the "newUsername" extra that VerifyUsernameTask puts into
            // this screen's intent; it becomes both the registered number and the username.
            String number = activity.getIntent().getStringExtra("newUsername");
            activity.sessionStore.getAccount().setRegisteredNumber(number);
            activity.sessionStore.getAccount().setUsername(number);
            activity.setResult(ChangeUsernameConfirmVerificationCode.RESULT_OK);
            activity.finish();
        } else {
            activity.codeInput.getText().clear();
            new AlertDialog.Builder(activity).setMessage(ErrorMessages.getErrorMessage(error))
                    .setPositiveButton(R.string.ok_button, null).show();
        }
    }
}
