/*
 * Finds address-book contacts for recent calls that have none and updates the stored recents on a
 * worker thread. onPreExecute runs on the main thread: it sets RecentActivity.isUpdating and
 * copies the adapter's calls, so the loop works on its own snapshot. onPostExecute clears the
 * flag.
 */
package com.callator.android;

import android.os.AsyncTask;
import android.widget.ListAdapter;

import com.callator.android.data.AppInitializer;
import com.callator.android.model.RecentCall;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks the numbers of the recent calls without a contact up in the address book and stores the
 * contacts found. When any was found the tab reloads once more.
 */
class UpdateDataTask extends AsyncTask<Void, Void, Boolean> {

    private final RecentActivity activity;
    private final List<RecentCall> calls = new ArrayList<RecentCall>();

    UpdateDataTask(RecentActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        RecentActivity.isUpdating = true;
        ListAdapter adapter = activity.getListAdapter();
        if (adapter instanceof RecentsAdapter) {
            calls.addAll(((RecentsAdapter) adapter).getCalls());
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AppInitializer store = AppInitializer.getInstance();
        boolean found = false;
        for (RecentCall call : calls) {
            // Calls that already have a positive contactId are not looked up again.
            if (call.contactId > 0) {
                continue;
            }
            long[] contact = activity.contactLookup.findContact(call.number);
            if (contact != null) {
                // The first element of the returned array is used as the contact id.
                store.updateRecentContact(contact[0], activity.contactLookup.nameForId(contact[0]), call.callType);
                found = true;
            }
        }
        return found;
    }

    @Override
    protected void onPostExecute(Boolean found) {
        RecentActivity.isUpdating = false;
        // refreshCount is incremented only when something was found, and startForceSync runs only
        // when the count was 0 before. For example, a first finding with count 0 reloads the tab,
        // while a later one with count 1 does not.
        if (found && activity.refreshCount++ == 0) {
            activity.startForceSync();
        }
    }
}
