package com.callator.android.IM;

/**
 * Told about changes to conversations and their messages. Every method has an empty default, so a
 * screen overrides only the events it shows.
 */
public interface ConversationChangeListener {

    /**
     * The messages of the conversation on screen were added, removed or reloaded.
     */
    default void onMessagesChanged() {
    }

    /**
     * The conversation list or the store behind it changed.
     */
    default void onDataChanged() {
    }

    /**
     * The list rows from replaceStart up to replaceEnd (exclusive) show changed conversations.
     */
    default void onItemsChanged(int replaceStart, int replaceEnd) {
    }
}
