package com.callator.android;

import android.view.View;

/**
 * Paid (phone network) call to a number from the contact details.
 */
class PstnCallListener implements View.OnClickListener {

    private final ContactsDetailScreen screen;
    private final String number;

    PstnCallListener(ContactsDetailScreen screen, String name, String number) {
        this.screen = screen;
        this.number = number;
    }

    public void onClick(View view) {
        screen.performCall(number, screen.contactId, true);
    }
}
