package com.callator.android;

import android.app.ListActivity;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;

/**
 * Base of the list tabs. While a tab is in front, a change of the address book calls
 * performSync on the main thread.
 */
public abstract class AbstractListTabActivity extends ListActivity {

    private final ContentObserver contactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            if (getListAdapter() != null) {
                performSync();
            }
        }
    };

    /**
     * Refreshes the list from its data.
     */
    protected abstract void performSync();

    @Override
    protected void onResume() {
        super.onResume();
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
    }

    @Override
    protected void onPause() {
        getContentResolver().unregisterContentObserver(contactsObserver);
        super.onPause();
    }
}
