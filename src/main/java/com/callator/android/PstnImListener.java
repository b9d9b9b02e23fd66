package com.callator.android;

import android.view.View;

/**
 * Opens a chat with a number of the contact details' phone-network row.
 */
class PstnImListener implements View.OnClickListener {

    private final ContactsDetailScreen screen;
    private final String name;
    private final String number;

    PstnImListener(ContactsDetailScreen screen, String name, String number) {
        this.screen = screen;
        this.name = name;
        this.number = number;
    }

    public void onClick(View view) {
        screen.sendMessage(name, number);
    }
}
