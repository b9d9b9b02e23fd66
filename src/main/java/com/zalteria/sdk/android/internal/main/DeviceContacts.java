package com.zalteria.sdk.android.internal.main;

import com.zalteria.sdk.android.Disposable;
import com.zalteria.sdk.android.internal.main.contacts.ContactSearchProvider;

/**
 * Served by SdkManager.getDeviceContacts. dispose releases what the SDK keeps in memory about the
 * device contacts; the next query reads them again.
 */
public class DeviceContacts implements Disposable {

    private static final DeviceContacts INSTANCE = new DeviceContacts();

    private DeviceContacts() {
    }

    public static DeviceContacts getInstance() {
        return INSTANCE;
    }

    @Override
    public void dispose() {
        ContactSearchProvider.clearCache();
        ContactLookup.reset();
    }
}
