package com.zalteria.sdk.android;

/**
 * A ConversationHolder holds a {@link Conversation}.
 *
 */
public interface ConversationHolder {

    /**
     * Carries no detail about the change; a listener rereads getActiveProfile to see the new state.
     */
    public interface ConversationListener {
        /**
         * This event is triggered when the conversation changes
         */
        void onConversationChanged();
    }

    Conversation getActiveProfile();
    /**
     * Refreshes the holder
     */
    void refresh();
}
