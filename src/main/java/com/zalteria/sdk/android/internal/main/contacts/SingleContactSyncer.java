/*
 * Adds or updates a single number in ConnectionStore and then refreshes the contact caches in the
 * background. A stored record for the number is marked through markAsReseller only when its
 * isSameReseller is 0; otherwise the method returns. With no record, the contact service is
 * searched for the number with a leading plus, and the first match's id is added as a connection.
 * After either change, a new thread reloads ContactIdCache, refreshes favourites and notifies
 * listeners.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.text.TextUtils;

import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.data.source.model.CallRecord;

import java.util.List;

/**
 * Does single contact syncs.
 */
public class SingleContactSyncer {

    private static final String TAG = SingleContactSyncer.class.getSimpleName();

    /* This uses a seperate thread for doing the sync */
    /***********************************
     * API
     ************************************/
    public static void syncSingleNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        boolean sync = false;

        ConnectionStore store = ConnectionStore.getInstance();
        CallRecord record = store.findByNumber(number);
        if (record != null) {
            // Only a record with a zero duration is updated.
            if (record.isSameReseller != 0) {
                return;
            }
            store.markAsReseller(number);

            sync = true;
        } else {
            List<ContactEntry> list = ZalteriaSdk.getContactService()
                    .findContactsByNumber("+" + number);

            if (null != list && list.size() > 0) {
                sync = true;
                ContactEntry entry = list.get(0);
                store.addConnection(entry.getId(), number);
            }
        }

        if (sync) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    ContactIdCache.reload();
                    ContactFavorites.refreshCache();
                    ContactsChangeNotifier.getInstance().notifyContactsChanged();
                }
            });

            t.start();
        }
    }
}
