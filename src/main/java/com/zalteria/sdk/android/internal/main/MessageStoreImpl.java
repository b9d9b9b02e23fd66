/*
 * Implements MessageStore by delegating message and chat queries to the ChatStore and chat
 * MessageStore singletons. The chat list merges the chat manager's cursor with the messages
 * cursor. A static cached count set to 0 lets it skip the messages query entirely, and each merged
 * call refreshes that count.
 */
package com.zalteria.sdk.android.internal.main;

import android.database.Cursor;
import android.database.MergeCursor;

import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.MessageStore;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;

public class MessageStoreImpl implements MessageStore {

    private static final String TAG = MessageStoreImpl.class.getSimpleName();
    private static MessageStoreImpl instance;

    /**
     * -1 means the count is not known yet. A value of 0 makes getChatListCursor skip the messages
     * query. The field is volatile so that writes from setCachedCount and getChatListCursor are
     * seen across threads.
     */
    private static volatile int cachedCount = -1;

    private MessageStoreImpl() {
        // Implement singleton
    }

    public static MessageStoreImpl getInstance() {
        if (instance == null) {
            instance = new MessageStoreImpl();
        }
        return instance;
    }

    @Override
    public Cursor getMessagesCursor() {
        return ChatStore.getInstance().queryChatsFiltered(false);
    }

    @Override
    public Cursor getRecentMessages(int limit) {
        return ChatStore.getInstance().queryChats(limit);
    }

    @Override
    public ZKMessage getMessage(long messageId) {
        return com.zalteria.sdk.android.internal.main.chat.MessageStore.getInstance()
                .getMessageById(messageId);
    }

    @Override
    public Cursor getChatListCursor() {
        Cursor cursor;
        // The volatile field is read once into a local, so the branch and the later comparison
        // both use the same value.
        int cachedCount = MessageStoreImpl.cachedCount;
        if (cachedCount == 0) {
            cursor = ZalteriaSdk.getChatManager().queryChats();
        } else {
            Cursor contactCallHistory = ZalteriaSdk.getChatManager().queryChats();
            // InnerApiProvider.getMessageStore returns this same singleton, so this is
            // getMessagesCursor, which means ChatStore.queryChatsFiltered(false).
            Cursor messages = InnerApiProvider.getMessageStore().getMessagesCursor();
            int cursorCount = 0;
            if (messages != null) {
                cursorCount = messages.getCount();
            }
            // Example: starting from -1, a messages cursor with 0 rows stores 0. From then on,
            // every call takes the first branch until setCachedCount sets a non-zero value.
            if (cachedCount != cursorCount) {
                MessageStoreImpl.cachedCount = cursorCount;
            }
            // Chat-manager rows come first and message rows follow in the merged cursor.
            Cursor[] cursors = new Cursor[] {contactCallHistory, messages};
            cursor = new MergeCursor(cursors);
        }
        return cursor;
    }

    /**
     * Lets other code reset the cache. Any value other than 0 forces the next getChatListCursor to
     * query messages again.
     */
    public void setCachedCount(int cachedCount) {
        MessageStoreImpl.cachedCount = cachedCount;
    }
}
