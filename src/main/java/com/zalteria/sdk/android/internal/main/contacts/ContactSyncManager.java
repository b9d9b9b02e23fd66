/*
 * Keeps the SDK's stored address book in step with device contacts, syncing on request and after
 * contact changes. The singleton registers a ContentObserver on the Contacts URI the first time
 * getInstance is called. Each change waits one second, starts a non-forced sync if the app is in
 * the foreground, and clears the search, lookup and chat recipient caches. startSync gates runs
 * with the is_contact_syncing flag and the last sync time in SdkSettings, then runs doSync on a
 * new thread. doSync loads contacts, reconciles stored group identifiers and keeps only new
 * contacts; for each batch it fetches a count, uploads and saves, then ends with a favourites
 * refresh and a change notification.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import android.database.ContentObserver;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.DebugLog;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.chat.ChatSession;
import com.zalteria.sdk.android.internal.main.AppStorage;
import com.zalteria.sdk.android.internal.main.ContactLookup;
import com.zalteria.sdk.android.internal.main.chat.AddressBookTable;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupIdentifierDao;
import com.zalteria.sdk.android.internal.main.chat.RecordWithId;
import com.zalteria.sdk.android.internal.main.contacts.ContactLoader.Contact;
import com.zalteria.sdk.android.internal.main.data.source.model.TimedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This uses a single content observer across the application life-cycle.
 *
 */
public class ContactSyncManager {

    private static final String TAG = ContactSyncManager.class.getSimpleName();

    private volatile ContactObserver observer;
    private static final ContactSyncManager INSTANCE = new ContactSyncManager();
    /**
     * LOCK is the instance itself, so registerObserver's synchronized block and the synchronized
     * startSync share one monitor.
     */
    private static final Object LOCK = INSTANCE;

    private ContactSyncManager() {

    }

    /**
     * Every call may try to register the observer; the volatile field and double check mean only
     * one observer is created and registered.
     */
    public static ContactSyncManager getInstance() {
        ContactSyncManager instance = INSTANCE;
        instance.registerObserver();
        return instance;
    }

    private void saveContacts(ArrayList<Contact> list) {
        AddressBookTable table = AddressBookTable.getInstance();
        // Null or empty lists are ignored.
        if (null != list && list.size() > 0) {
            table.insertContacts(list);
        }

    }

    /**
     * Stored records whose reference id is absent from the loaded list go into the first argument
     * of applyChanges. Records whose number or name differ are changed in place and go into the
     * second. A null list is treated as empty. With no stored records nothing happens. With an
     * empty loaded list, only dao.deleteEveryRow() runs and nothing is applied.
     */
    private void reconcileContacts(ArrayList<Contact> list) {
        if (list == null) {
            list = new ArrayList<Contact>(0);
        }
        ContactGroupIdentifierDao dao = ContactGroupIdentifierDao.getInstance();
        ArrayList<RecordWithId> records = dao.getAll();
        if (records.size() == 0) {
            return;
        }
        if (list.size() == 0) {
            dao.deleteEveryRow();
            return;
        }

        // Keyed by contact.id, the phone row id that group members keep as identifier_id (read
        // back as getUpdatedAt). If two loaded contacts share an id, the later one wins.
        HashMap<Long, Contact> listMap = new HashMap<Long, Contact>(
                list.size());
        for (Contact contact : list) {
            listMap.put(contact.id, contact);
        }

        ArrayList<RecordWithId> deletes = new ArrayList<RecordWithId>(16);
        ArrayList<RecordWithId> updates = new ArrayList<RecordWithId>(16);
        for (RecordWithId record : records) {
            Contact clistContact = listMap.get(record
                    .getUpdatedAt());

            // Contact not found.
            if (null == clistContact) {
                deletes.add(record);
                continue;
            }
            if (!TextUtils.equals(record.getTitle(),
                    clistContact.phoneNumber)
                    || !TextUtils.equals(record.getDescription(),
                    clistContact.displayName)) {
                // Number/name no longer matching.
                record.setTitle(clistContact.phoneNumber);
                record.setDescription(clistContact.displayName);
                updates.add(record);
                continue;
            }

        }

        if (deletes.size() != 0 || updates.size() != 0) {
            dao.applyChanges(deletes, updates);
        }
    }

    /* This uses a seperate thread for doing the sync */
    private synchronized void startSync(final boolean forceRefresh) {
        // With no network the method returns before touching the syncing flag.
        if (!HttpClient.isNetworkAvailable(ZalteriaSdk.getContext())) {
            return;
        }

        boolean syncing = SdkSettings.getInstance().getBoolean("is_contact_syncing");
        // Without force, a set flag blocks the run unless the last sync is at least two minutes
        // old. For example, with the flag set, a last sync 60 s ago returns here, while one 150 s
        // ago proceeds. A forced call ignores the flag.
        if (!forceRefresh) {
            // Sync is already in progress. Ignore.
            if (syncing) {
                if (!isSyncDue()) {
                    return;
                }
            }
        }
        // The flag is set before the thread starts and cleared when its run ends, so calls
        // arriving in between see it set.
        SdkSettings.getInstance().putBoolean("is_contact_syncing", true);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Do the actual sync
                doSync(forceRefresh);
                // The last sync time, which isSyncDue reads, is only written when the network is
                // still available after the run.
                if (HttpClient.isNetworkAvailable(ZalteriaSdk
                        .getContext())) {
                    long t = System.currentTimeMillis();
                    SdkSettings.getInstance().setLastContactSync(t);
                }
                SdkSettings.getInstance().putBoolean("is_contact_syncing", false);
            }
        }, "CtxCheckingThread");
        t.start();
    }

    /**
     * A contact counts as new when its contactId has no stored numbers or none of them equals its
     * phoneNumber. A contact with an empty phoneNumber never matches, so it is always new when its
     * id has entries. If the table has no numbers at all, the whole list is copied.
     */
    private ArrayList<Contact> filterNewContacts(ArrayList<Contact> list) {
        ArrayList<Contact> copyList = new ArrayList<Contact>();
        if (null != list && list.size() != 0) {
            AddressBookTable table = AddressBookTable.getInstance();
            long start = System.currentTimeMillis();

            HashMap<Long, ArrayList<TimedText>> map = table.getContactPhoneNumbers();

            long end = System.currentTimeMillis();
            DebugLog.logError(TAG, "Read 1: " + (end - start));
            if (map == null || map.size() == 0) {
                copyList.addAll(list);
                return copyList;
            }

            for (Contact c : list) {
                boolean exist = false;
                ArrayList<TimedText> ret = map.get(c.contactId);
                if (null == ret) {
                    copyList.add(c);
                    continue;
                }
                for (TimedText txt : ret) {
                    if (TextUtils.isEmpty(c.phoneNumber)) {
                        continue;
                    }
                    if (c.phoneNumber.equals(txt.phoneNumber)) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    copyList.add(c);
                }

            }
        }

        return copyList;

    }

    // Do the actual sync.
    private void doSync(boolean force) {
        // A forced sync empties the address book table first, so every loaded contact is then new.
        if (force) {
            clearContactStore();
        }

        SyncRefresher.getInstance().syncStart = System.currentTimeMillis();

        SyncRefresher.getInstance().loadStart = System.currentTimeMillis();

        ArrayList<Contact> loadedList = ContactLoader.loadContacts();

        SyncRefresher.getInstance().diffStart = System.currentTimeMillis();
        SyncRefresher.getInstance().diffEnd = System.currentTimeMillis();

        // Reconciliation runs on the full loaded list before the new-contact filter, so group
        // identifiers are updated even when nothing new is uploaded.
        reconcileContacts(loadedList);

        SyncRefresher.getInstance().filterEnd = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        ArrayList<Contact> tempList = filterNewContacts(loadedList);

        // With nothing new the run ends here, skipping the favourites refresh and the change
        // notification.
        if (tempList == null || tempList.size() <= 0)
            return;

        // When every loaded contact is new, the stored contacts are cleared first.
        boolean refetch = false;
        // refetch is set when the sizes match, i.e. no loaded contact was found in the table.
        if (loadedList.size() == tempList.size()) {
            refetch = true;
        }

        // Just to be safe, we will divide the population to batches of 2000
        // if the data set is huge.
        ArrayList<ArrayList<Contact>> list = new ArrayList<ArrayList<Contact>>();
        ArrayList<Contact> templist = new ArrayList<Contact>();
        // A batch closes after indices 2000, 4000 and so on, so the first batch holds 2001
        // contacts and each later full batch 2000; 4500 new contacts give batches of 2001, 2000
        // and 499.
        for (int i = 0; i < tempList.size(); i++) {
            templist.add(tempList.get(i));
            if (i % 2000 == 0 && i != 0) {
                list.add(templist);
                templist = new ArrayList<Contact>();
            }
        }

        if (templist != null && templist.size() > 0) {
            list.add(templist);
        }

        if (list == null || list.size() <= 0)
            return;

        // The table is cleared only after batching, just before the uploads begin.
        if (refetch) {
            clearContactStore();
        }
        for (int i = 0; i < list.size(); i++) {
            templist = list.get(i);
            // Do the contact count
            ContactCountFetcher countFetcher = new ContactCountFetcher();
            // Only the sign of the count is used: a negative count skips this batch's upload,
            // while 0 or more proceeds.
            int count = countFetcher.fetchContactCount(templist);
            if (count < 0)
                continue;
            AddressBookUploader uploader = new AddressBookUploader();
            // A batch is written to the address book table only after its upload succeeds; failed
            // batches are not retried in this run.
            if (uploader.uploadAddressBook(templist)) {

                SyncRefresher.getInstance().batchStart = System
                        .currentTimeMillis();
                saveContacts(templist);
                SyncRefresher.getInstance().batchEnd = System
                        .currentTimeMillis();
            }
        }
        // These run after all batches, whether or not any upload succeeded.
        ContactFavorites.refreshCache();

        ContactsChangeNotifier.getInstance().notifyContactsChanged();

        SyncRefresher.getInstance().syncEnd = System.currentTimeMillis();

    }

    // Do the sync only if the app is in foreground.
    private void syncIfEnabled() {
        if (AppStorage.isForeground()) {
            startSync(false);
        }
    }

    private void registerObserver() {
        if (this.observer == null) {
            synchronized (LOCK) {
                if (this.observer == null) {
                    this.observer = new ContactObserver();

                    // notifyForDescendants is false, so only notifications for the Contacts URI
                    // itself reach the observer.
                    ZalteriaSdk
                            .getContext()
                            .getContentResolver()
                            .registerContentObserver(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    false, observer);
                }
            }
        }
    }

    /**
     * The observer class that will be registered to listen to contact changes.
     *
     */
    public class ContactObserver extends ContentObserver {

        public ContactObserver() {
            // With a null handler, onChange is delivered on the thread the content resolver uses
            // rather than being posted to a looper.
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true lets changes made by this app also trigger onChange.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Each change gets its own Timer, so a burst of changes schedules one delayed run per
            // notification; cancelling inside the task ends that timer's thread after it runs
            // once.
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            syncIfEnabled();

                            // The caches are cleared even when the sync was skipped because the
                            // app is in the background.
                            ContactSearchProvider.clearCache();
                            ContactLookup.reset();

                            ChatSession.clearRecipientCache();
                        }
                    },
                    1000
            );

        }
    }

    private void clearContactStore() {
        AddressBookTable table = AddressBookTable.getInstance();
        table.clearAll();
    }

    private boolean isSyncDue() {
        long last = SdkSettings.getInstance().getLastContactSync();
        // 120000 ms is two minutes; taking the absolute difference also treats a last-sync time in
        // the future as due once it is far enough away.
        return Math.abs(System.currentTimeMillis() - last) >= 120000;
    }

    /*************************************
     * PUBLIC API
     **********************************/
    public void sync(boolean force) {
        // Requests are ignored unless a user is logged in.
        if (SdkSettings.getInstance().isUserLoggedIn()) {
            startSync(force);
        }
    }

    public void syncNow() {
        sync(false);
    }

    /**
     * This uses the same gate as syncIfEnabled: only the foreground check applies, not the login
     * check in sync.
     */
    public void refreshIfEnabled() {
        if (AppStorage.isForeground()) {
            startSync(false);
        }
    }
}
