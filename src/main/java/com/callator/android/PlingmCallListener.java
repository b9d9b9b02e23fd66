package com.callator.android;

import android.view.View;

/**
 * Free call to an app user's number from the contact details.
 */
class PlingmCallListener implements View.OnClickListener {

    private final ContactsDetailScreen screen;
    private final String number;
    private final long contactId;

    PlingmCallListener(ContactsDetailScreen screen, String name, String number, long contactId) {
        this.screen = screen;
        this.number = number;
        this.contactId = contactId;
    }

    public void onClick(View view) {
        screen.performCall(number, contactId, false);
    }
}
