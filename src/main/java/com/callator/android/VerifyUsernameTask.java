/*
 * Requests the number change on a worker thread and, on success, opens the change-of-number code
 * screen for result. It reads the formatted number and its country from the activity.
 * onPostExecute passes the number on as "newUsername", with both code lengths set to
 * ProceedTask.CODE_LENGTH.
 */
package com.callator.android;

import android.content.Intent;
import android.os.AsyncTask;

import com.belbelio.android.util.ErrorMessages;
import com.callator.android.util.AppStateManager;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Asks the server to move the account to the new number (the SDK's changePhoneNumber), which
 * sends a code to it; the code screen then opens.
 */
class VerifyUsernameTask extends AsyncTask<String, Void, Integer> {
    private final ChangeUsernameActivity activity;

    VerifyUsernameTask(ChangeUsernameActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        AppStateManager.showProgressDialog(activity, activity.getString(R.string.please_wait),
                activity.getString(R.string.retrieving_data));
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Without a formatted number or a country iso, the SDK is not called and the fixed code
        // 102 goes straight to the error message.
        if (activity.formattedNumber == null || activity.numberCountryIso == null) {
            return 102;
        }
        SdkAnswer answer = new SdkAnswer();
        AccountManager2.getInstance().changePhoneNumber(activity.formattedNumber, activity.numberCountryIso, answer);
        return answer.await();
    }

    @Override
    protected void onPostExecute(Integer error) {
        AppStateManager.release();
        if (activity.isFinishing()) {
            return;
        }
        if (error == 0) {
            Intent intent = new Intent(activity, ChangeUsernameConfirmVerificationCode.class);
            intent.putExtra("newUsername", activity.formattedNumber);
            intent.putExtra("smsLength", ProceedTask.CODE_LENGTH);
            intent.putExtra("vvLength", ProceedTask.CODE_LENGTH);
            // The activity's own requestCode is used, so the result returns to that screen.
            activity.startActivityForResult(intent, activity.requestCode);
        } else {
            activity.showMessageDialog(ErrorMessages.getErrorMessage(error));
        }
    }
}
