package com.callator.android.IM;

import java.util.List;

/**
 * Looks up the members of listed conversations in the address book (names, contact and photo
 * ids) for the conversation list.
 */
class ContactLoader {

    private final MessageRecentsActivity activity;

    ContactLoader(MessageRecentsActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs off the UI thread; each conversation is looked up once.
     */
    void load(List conversations) {
        for (Object conversation : conversations) {
            ((Conversation) conversation).reloadParticipants(activity, false);
        }
    }
}
