package com.callator.android;

/**
 * One phone number of the contact shown by ContactsDetailScreen, and whether it belongs to an app
 * user.
 */
class ContactRow {
    String number;
    boolean isCallator;

    /**
     * The screen is the row's owner; number and isCallator are filled in by it.
     */
    ContactRow(ContactsDetailScreen screen) {
    }
}
