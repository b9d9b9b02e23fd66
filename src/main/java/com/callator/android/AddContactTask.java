/*
 * Stores one contact number as a favourite on a background thread. Once saving finishes, it asks
 * the favourites screen to resync on the main thread.
 */
package com.callator.android;

import android.os.AsyncTask;

import com.callator.android.data.AppInitializer;
import com.callator.android.model.ContactEntry;

/**
 * Saves a chosen number of a contact as a favourite, then reloads the favourites tab.
 */
class AddContactTask extends AsyncTask<Void, Void, Void> {

    private final FavoritesActivity activity;
    private final long contactId;
    private final String name;
    private final String number;

    AddContactTask(FavoritesActivity activity, long contactId, String name, String number) {
        this.activity = activity;
        this.contactId = contactId;
        this.name = name;
        this.number = number;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Built only from the values captured at construction, and marked as a favourite before it
        // is saved.
        ContactEntry entry = new ContactEntry();
        entry.contactId = contactId;
        entry.name = name;
        entry.number = number;
        entry.setFavorite(true);
        AppInitializer.getInstance().saveOrUpdateContact(entry);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground has returned, so the sync starts only once
        // the save is complete.
        activity.startForceSync();
    }
}
