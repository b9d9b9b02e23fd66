/*
 * Deletes all stored recent calls off the UI thread, then asks the owning RecentActivity to force
 * a resync so the list is reloaded after the delete call has returned.
 */
package com.callator.android;

import android.os.AsyncTask;

import com.callator.android.data.AppInitializer;

/**
 * Deletes every recent call in the background, then reloads the tab.
 */
class ClearRecentsTask extends AsyncTask<Void, Void, Void> {

    private final RecentActivity activity;

    ClearRecentsTask(RecentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        AppInitializer.getInstance().deleteAllRecents();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.startForceSync();
    }
}
