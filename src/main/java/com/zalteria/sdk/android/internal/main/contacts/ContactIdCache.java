package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.contacts.ContactLoader.Contact;
import com.zalteria.sdk.android.internal.main.data.source.model.CallRecord;

import java.util.HashSet;
import java.util.List;

/**
 * In memory copy of the raw contact ids on the device with contact support.
 *
 */
public class ContactIdCache {

    /**
     * LOCK serializes full reloads and all changes to the sets made by addEntries and removeId.
     */
    private static Object LOCK = new Object();
    private static volatile HashSet<Long> contactIds = new HashSet<Long>();
    private static volatile HashSet<String> numbers = new HashSet<String>();
    private static volatile boolean loaded;

    /**
     * Always reloads, whether or not data is already loaded.
     */
    public static void reload() {
        synchronized (LOCK) {
            loadFromDatabase();
        }

    }

    /**
     * Merges into the current sets rather than replacing them. It then marks the cache loaded, so
     * a later lookup will not read the database. A null or empty list only sets the flag.
     */
    public static void addEntries(List<Contact> list) {
        HashSet<Long> copy;
        HashSet<String> number;
        if (list != null && list.size() != 0) {
            copy = new HashSet<Long>(list.size());
            number = new HashSet<String>(list.size());
            for (Contact contact : list) {
                copy.add(contact.contactId);
                number.add(contact.normalizedNumber);
            }
        } else {
            copy = new HashSet<Long>(0);
            number = new HashSet<String>(0);
        }

        synchronized (LOCK) {
            HashSet<Long> ids = new HashSet<Long>(contactIds);
            ids.addAll(copy);
            HashSet<String> nums = new HashSet<String>(numbers);
            nums.addAll(number);
            contactIds = ids;
            numbers = nums;
            loaded = true;
        }
    }

    /**
     * Checks cache for a contact given the id.
     *
     * @param contactId The contact id to look for.
     * @return True if found, false otherwise.
     */
    public static boolean containsId(long contactId) {
        ensureLoaded();
        return (ContactIdCache.contactIds != null && ContactIdCache.contactIds
                .contains(contactId));
    }

    public static boolean containsNumber(String number) {
        if (number != null) {
            // One leading '+' is dropped, so "+123" and "123" hit the same entry.
            if (number.startsWith("+")) {
                number = number.substring(1);
            }

            ensureLoaded();
            return (ContactIdCache.numbers != null && ContactIdCache.numbers
                    .contains(number));
        }

        return false;
    }

    private static void ensureLoaded() {
        if (!loaded) {
            synchronized (LOCK) {
                if (!loaded) {
                    loadFromDatabase();
                }
            }
        }
    }

    public static void removeId(long id) {
        synchronized (LOCK) {
            HashSet<Long> ids = new HashSet<Long>(contactIds);
            ids.remove(id);
            contactIds = ids;
        }
    }

    /**
     * New sets are built and then swapped in, so readers see either the old or the new set and
     * never a half-filled one.
     */
    private static void loadFromDatabase() {
        List<CallRecord> list = ConnectionStore.getInstance().getAll();

        HashSet<Long> copy = new HashSet<Long>();

        HashSet<String> number = new HashSet<String>(list.size());
        for (CallRecord rec : list) {
            // Contact ids are the records' people ids.
            copy.add((long) rec.peopleId);
            number.add(rec.number);
        }

        contactIds = copy;
        numbers = number;
        loaded = true;
    }
}
