package com.zalteria.sdk.android;

import android.content.Intent;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * A ChatManager keeps track of chats and chat messages. It also acts
 * as a proxy for APIs that are related to chat and chat messages.
 */
public interface ChatManager {

    /**
     * Fires for changes to the list of chats; events inside one chat go to ChatListener.
     */
    public interface ChatsListListener {
        /**
         * This event is triggered when any chat related changes like adding or removing a chat
         */
        void onChatsListChanged();
    }

    public interface ChatListener {
        void onNewParticipantAdded(Participant p);

        /**
         * incoming separates messages received from others from ones sent on this side.
         */
        void onNewMessageAdded(ZKMessage message, boolean incoming);

        void onMessageDataChanged(ZKMessage message);

        void onMessageDeleted(long messageId);

        void onChatDataChanged();

        void onChatNameUpdated(long chatId, String chatName);

        void onChatDescriptionChanged(String chatDescription);
        
        void onComposingStateChanged(String identity, boolean composes);

        void onChatAvatarUpdated();
    }

    public interface IMConnectionListener {
        /**
         * This event is triggered when IM access is possible or not
         */
        void onIMConnectionChanged(boolean canUse);
    }


    /**
     * The callback to be called when media compression has finished
     */
    public interface CompressListener {
        /**
         * Both callbacks carry the id so one listener running several compressions can match each
         * result. A failure gives a code and reason instead of a path.
         */
        void onCompressCompleted(int id, String path);
        void onCompressFailed(int id, int code, String reason);
    }

    /**
     * Lets one compress a media file
     * @see CompressListener
     */
    void compressFile(CompressListener listener, String path, int requestId);

    /**
     * Chat listeners are tied to a chat id; file transfer and list listeners take none.
     */
    void addChatListener(long chatId, ChatListener listener);
    void addChatsListListener(ChatsListListener listener);
    void addIMConnectionListener(IMConnectionListener listener);

    ZKConversation getChat(long chatId);
    /**
     * @return the chats as a cursor
     */
    Cursor queryChats();

    void removeChatsListListener(ChatsListListener listener);
    void removeIMConnectionListener(IMConnectionListener listener);
    ContactGroup getUnreadSummary(Intent data, int requestCode);
    /**
     * Gives the current state; IMConnectionListener reports each later change through canUse.
     */
    boolean isIMConnected();
    int getChatErrorCode(long chatId);
    ZKConversation chatFromCursor(Cursor cursor);
    void removeFileTransferListener(FileTransferListener listener);
    void setActiveChat(long chatId);
    void removeChatListeners(long chatId);
    int getUnreadCount();
    void addFileTransferListener(FileTransferListener listener);
    /**
     * The list holds the Participant objects of the new chat; a long is returned.
     */
    long createChat(ArrayList<Participant> participants);
}
