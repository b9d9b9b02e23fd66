/*
 * Runs ContactSyncHelper.sync once on the AsyncTask background thread. The task takes no input and
 * yields no result.
 */
package com.callator.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.callator.android.util.ContactSyncHelper;

/**
 * Starts an address book sync off the main thread.
 */
public class ContactsSyncTask extends AsyncTask<Void, Void, Void> {
    private final Context context;

    public ContactsSyncTask(Context context) {
        // The application context keeps no screen alive while the sync runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... params) {
        new ContactSyncHelper(context).sync();
        return null;
    }
}
