package com.callator.android;

import android.content.Intent;
import android.os.AsyncTask;

import com.callator.android.util.AppStateManager;
import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.internal.main.AccountManager2;

/**
 * Asks the server to call the number of the pending validation and read out the code in the
 * chosen language (the SDK's requestVoiceValidation), then closes the screen with RESULT: 0 the call is
 * coming, 1 it failed, 2 no validation is pending for a number (not allowed).
 * Parameters: the number, the language code and the reason; the SDK takes the number from the
 * validation pending for registration or for the change of number.
 */
class SendVoiceValidationTask extends AsyncTask<String, Void, String> {
    private final VoiceValidationCallActivity activity;

    SendVoiceValidationTask(VoiceValidationCallActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        return params[1];
    }

    /**
     * The SDK runs the request as its own task from the main thread, so it starts here.
     */
    @Override
    protected void onPostExecute(String language) {
        AccountManager2.getInstance().requestVoiceValidation(language, new Callbacks.VoidCallback() {
            @Override
            public void onSuccess() {
                finish(0);
            }

            @Override
            public void onError(int error, String text) {
                finish(error == 202 ? 2 : 1);
            }
        });
    }

    final void finish(int result) {
        AppStateManager.release();
        Intent data = new Intent();
        data.putExtra("RESULT", result);
        activity.setResult(VoiceValidationCallActivity.RESULT_OK, data);
        activity.finish();
    }
}
