/*
 * Declares a chat conversation: its messages, participants, state and unread count, plus sending
 * text or built messages, composing notices, renaming, leaving and deletion. Messages to send are
 * assembled with ZKMessage.ZKMessageBuilder and passed to sendMessage, which may throw
 * FileTransferException.
 */
package com.zalteria.sdk.android;

import java.util.ArrayList;
import java.util.List;

public interface ZKConversation {
    void delete();

    void deleteMessages(List<ZKMessage> list);

    void sendComposing();

    ArrayList<ZKMessage> getMessages();

    List<Participant> getParticipants();

    boolean rename(String id);

    String getId();

    String getLastText();

    boolean leaveChat();

    Participant getLastSender();

    long getLastActivity();

    int getLocalId();

    ConversationState getState();

    int getUnreadCount();

    void sendFinishedComposing();

    void sendMessage(ZKMessage.ZKMessageBuilder message) throws FileTransferException;

    void addParticipants(List<Participant> list);

    void setPageSize(int i);

    void sendText(String string);

    boolean isGroup();

    boolean isSupportChat();

    /**
     * Each ZKMessageBuilder carries one of these as its chat type, defaulting to IM.
     */
    public enum ConversationType {
        IM,
        SMS,
        VoiceMail;
    }

    public enum ConversationState {
        Creating,
        Created,
        Deleting,
        Leaving,
        Left,
        Inactive;
    }

    String getDisplayName();

    /**
     * The id of the profile the conversation belongs to; empty for IM chats.
     */
    String getProfileId();
}
