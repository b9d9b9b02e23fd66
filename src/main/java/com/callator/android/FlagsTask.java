package com.callator.android;

import android.os.AsyncTask;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Takes the flag pictures from a folder on the external storage: the density's sub-folder
 * ("HDPI") when there is one, else the folder itself. A folder holding PNG files becomes the
 * flags directory of the account, and the screen shows its flags.
 * Parameters: the density name and the folder path.
 */
class FlagsTask extends AsyncTask<String, Void, String> {
    private final RegistrationActivity activity;

    FlagsTask(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        File folder = new File(params[1], params[0]);
        if (!folder.isDirectory()) {
            folder = new File(params[1]);
        }
        String[] flags = folder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".png");
            }
        });
        if (flags == null || flags.length == 0) {
            return null;
        }
        activity.preferenceStore.account().setFlagsDirectory(folder.getPath());
        return folder.getPath();
    }

    @Override
    protected void onPostExecute(String folder) {
        if (!activity.isFinishing()) {
            activity.updateView(true);
        }
    }
}
