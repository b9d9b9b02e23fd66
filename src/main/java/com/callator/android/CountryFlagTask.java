package com.callator.android;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;

/**
 * Looks for flag pictures of the screen's density on the external storage (folder named after
 * the app); the registration screen then shows those, else its bundled flags.
 * Parameters: the density name ("HDPI") and the flags version stored.
 */
class CountryFlagTask extends AsyncTask<String, Void, Boolean> {
    private final RegistrationActivity activity;

    CountryFlagTask(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        File folder = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name));
        return new File(folder, params[0]).isDirectory() || folder.isDirectory();
    }

    @Override
    protected void onPostExecute(Boolean onStorage) {
        if (activity.isFinishing()) {
            return;
        }
        if (onStorage) {
            activity.loadFlagsFromStorage();
        } else {
            activity.updateView(true);
        }
    }
}
