package com.callator.android;

import android.os.AsyncTask;

/**
 * Loads the text that explains why the number is needed, then shows it.
 */
class WhyWeAskTask extends AsyncTask<Void, Void, String> {
    private final RegistrationActivity activity;

    WhyWeAskTask(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(Void... params) {
        return activity.getString(R.string.why_we_ask_text);
    }

    @Override
    protected void onPostExecute(String text) {
        RegistrationActivity.whyWeAskText = text;
        if (!activity.isFinishing()) {
            activity.showWhyWeAskDialog();
        }
    }
}
