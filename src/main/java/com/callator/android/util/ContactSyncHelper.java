package com.callator.android.util;

import android.content.Context;
import android.content.Intent;

import com.callator.android.service.SipService;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;

/**
 * Starts the SDK's address book sync (which finds the app users among the contacts) and the SIP
 * registration.
 */
public class ContactSyncHelper {
    private static ContactSyncHelper instance;

    private final Context context;

    public ContactSyncHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ContactSyncHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContactSyncHelper(context);
        }
        return instance;
    }

    /**
     * Asks the SDK for a full sync of the address book (it runs only while a user is logged in)
     * and notes the time.
     */
    public void sync() {
        ContactSyncManager.getInstance().sync(true);
        new Preferences(context).getSyncInfo().setLastSyncTime(System.currentTimeMillis());
    }

    public void runSync() {
        sync();
    }

    public void syncContacts() {
        sync();
    }

    /**
     * Starts the SIP service, which registers the account and reports its state.
     */
    public void registerSip() {
        context.startService(new Intent(context, SipService.class));
    }
}
