/*
 * Declares read access to stored messages and chats as Cursors, plus a lookup of one message by
 * id.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.database.Cursor;

import com.zalteria.sdk.android.ZKMessage;

public interface MessageStore {

    Cursor getMessagesCursor();
    Cursor getRecentMessages(int limit);
    ZKMessage getMessage(long messageId);

    Cursor getChatListCursor();
}
