/*
 * Keeps a list of contacts listeners through weak references and calls onContactsChanged on each
 * one still reachable. All list access is synchronized on the list, and notification runs on the
 * caller's thread while that lock is held.
 */
package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.ContactDatabase;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ContactsChangeNotifier {


    private static ContactsChangeNotifier INSTANCE;
    private ArrayList<WeakReference<ContactDatabase.ContactsListener>> listeners;

    private ContactsChangeNotifier() {
        listeners = new ArrayList<>();
    }

    public static synchronized ContactsChangeNotifier getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ContactsChangeNotifier();
        }
        return INSTANCE;
    }

    /**
     * There is no duplicate check: adding the same listener twice makes it run twice per
     * notification.
     */
    public void addListener(ContactDatabase.ContactsListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    public void notifyContactsChanged() {
        synchronized (listeners) {
            if (listeners.size() == 0) {
                return;
            }

            // Cleared references are skipped but stay in the list; they are pruned only by
            // removeListener.
            for (WeakReference<ContactDatabase.ContactsListener> listenerRef : listeners) {
                ContactDatabase.ContactsListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onContactsChanged();
                }
            }
        }
    }

    public void removeListener(ContactDatabase.ContactsListener listener) {
        synchronized (listeners) {
            Iterator<WeakReference<ContactDatabase.ContactsListener>> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                WeakReference<ContactDatabase.ContactsListener> listenerRef = iterator.next();
                ContactDatabase.ContactsListener target = listenerRef.get();
                // Removes every entry for this listener, and any cleared ones along the way.
                if (target == listener || target == null) {
                    iterator.remove();
                }
            }
        }
    }
}
