package com.callator.android.contacts;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.callator.android.IM.MessageActivity;

/**
 * Hands out the address-book access of a screen (ContactLookup) and builds the intent that opens
 * a chat with a number. The context is only stored, so a screen may make one before onCreate.
 */
public class ComposeIntentFactory {

    private final Context context;
    private ContactLookup lookup;

    private ComposeIntentFactory(Context context) {
        this.context = context;
    }

    public static ComposeIntentFactory getInstance(Context context) {
        return new ComposeIntentFactory(context);
    }

    public static ComposeIntentFactory from(Context context) {
        return getInstance(context);
    }

    public static ComposeIntentFactory create(Context context) {
        return getInstance(context);
    }

    public ContactLookup getLookup() {
        if (lookup == null) {
            lookup = new ContactLookup(context);
        }
        return lookup;
    }

    public ContactLookup getContactLookup() {
        return getLookup();
    }

    public ContactLookup create() {
        return getLookup();
    }

    public ContactLookup build() {
        return getLookup();
    }

    public ComposeIntentFactory getIntentBuilder() {
        return this;
    }

    /**
     * Opens the chat screen on a conversation with this one number (made when there is none);
     * the participant name comes from the address book, else the number itself.
     */
    public Intent buildChatIntent(String number) {
        String name = getLookup().findName(number);
        Intent intent = new Intent(context, MessageActivity.class);
        intent.setAction("ADD_CONVERSATION");
        intent.putExtra("ParticipantsCount", 1);
        intent.putExtra("Participant0", number);
        intent.putExtra("ParticipantName0", TextUtils.isEmpty(name) ? number : name);
        return intent;
    }
}
