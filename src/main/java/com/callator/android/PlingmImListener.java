package com.callator.android;

import android.view.View;

/**
 * Opens a chat with an app user's number from the contact details.
 */
class PlingmImListener implements View.OnClickListener {

    private final ContactsDetailScreen screen;
    private final String name;
    private final String number;

    PlingmImListener(ContactsDetailScreen screen, String name, String number) {
        this.screen = screen;
        this.name = name;
        this.number = number;
    }

    public void onClick(View view) {
        screen.sendMessage(name, number);
    }
}
