package com.zalteria.sdk.android;

import android.net.Uri;

/**
 * Interface for conversations in order to obtain generic information and set the group picture from
 * an UI perspective.
 * 
 * It is also used as part of {@link ConversationHolder} implementations.
 *
 */
public interface Conversation {

    /**
     * On and Off appear in both MuteMode and NotificationMode; qualify them with the enum name
     * whenever both are imported.
     */
    static enum MuteMode {
        On,
        Off,
        DoNotDisturb
    }

    static enum DeletionState {
        Created,
        Deleting
    }

    static enum NotificationMode {
        Default,
        Off,
        Custom
    }

    /**
     * Returns the ID of the Conversation.
     */
    long getId();

    /**
     * Returns the profile's phone number.
     */
    String getNumber();
    String getProfileId();

    /**
     * Takes a local image Uri; getAvatarUri returns the avatar Uri of the conversation.
     */
    void setAvatarUri(Uri localImageUri);
    Uri getAvatarUri();

    /**
     * @return whether this is the SIM profile
     */
    boolean isSimProfile();
}
