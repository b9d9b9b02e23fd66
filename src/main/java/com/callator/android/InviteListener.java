package com.callator.android;

import android.view.View;

/**
 * Invites a number of the contact details to the app, after the ten-for-ten notice.
 */
class InviteListener implements View.OnClickListener {

    private final ContactsDetailScreen screen;
    private final String number;

    InviteListener(ContactsDetailScreen screen, String name, String number) {
        this.screen = screen;
        this.number = number;
    }

    public void onClick(View view) {
        screen.showTenForTenDialog(view, number);
    }
}
