/*
 * Runs the favourites check in doInBackground, looking up each favourite's contact id by name. It
 * then hands the reread favourites to the activity's list adapter on the UI thread.
 */
package com.callator.android;

import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.data.AppInitializer;
import com.callator.android.model.ContactEntry;

import java.util.List;

/**
 * Checks the favourites against the address book: a favourite whose contact is gone is removed,
 * a renamed contact's favourite takes the new name. The list then shows the result.
 */
class LoadContactsTask extends AsyncTask<Void, Void, List<ContactEntry>> {

    private final FavoritesActivity activity;

    LoadContactsTask(FavoritesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected List<ContactEntry> doInBackground(Void... params) {
        AppInitializer store = AppInitializer.getInstance();
        ContactLookup lookup = ComposeIntentFactory.getInstance(activity).getContactLookup();
        // Each changed entry is saved as soon as it changes; an entry whose name still matches is
        // not written.
        for (ContactEntry entry : store.getFavorites()) {
            String name = lookup.nameForId(entry.contactId);
            if (name == null) {
                // A missing contact is handled by clearing the favourite flag and saving the
                // entry, not by deleting it here.
                entry.setFavorite(false);
                store.saveOrUpdateContact(entry);
            } else if (!name.equals(entry.name)) {
                entry.name = name;
                store.saveOrUpdateContact(entry);
            }
        }
        // Read again after the loop so that unflagged entries drop out and new names show.
        return store.getFavorites();
    }

    @Override
    protected void onPostExecute(List<ContactEntry> favorites) {
        ListAdapter adapter = activity.getListAdapter();
        // If the list holds any other adapter, the loaded favourites are not shown.
        if (adapter instanceof ContactAdapter) {
            ((ContactAdapter) adapter).setEntries(favorites);
        }
    }
}
