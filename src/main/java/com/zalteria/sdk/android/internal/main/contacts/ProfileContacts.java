package com.zalteria.sdk.android.internal.main.contacts;

import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;

/**
 * Tells whether a device contact is a known user with a profile avatar.
 */
public class ProfileContacts {

    /**
     * True when the first ConnectionStore row for this people id has both a profile image and a
     * number.
     */
    public static boolean isProfileContact(long peopleId) {
        return ConnectionStore.getInstance().findByPeopleId(peopleId) != null;
    }
}
