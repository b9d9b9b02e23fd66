package com.zalteria.sdk.android;

import java.util.ArrayList;
import java.util.List;

public interface ZKConversation {
    void archive();

    void deleteMessages(List<ZKMessage> list);

    void leave();

    ArrayList<ZKMessage> getMessages();

    List<Participant> getParticipants();

    boolean hasParticipant(String id);

    String getId();

    String getTitle();

    boolean isMuted();

    Participant getOwner();

    long getCreatedTimestamp();

    int getMessageCount();

    ConversationState getState();

    int getUnreadCount();

    void markAllRead();

    /**
     * Takes the builder rather than a built message and may throw the checked
     * FileTransferException.
     */
    void sendMessage2(ZKMessage.ZKMessageBuilder message) throws FileTransferException;

    void setParticipants(List<Participant> list);

    void setStatus(int i);

    void setSubject(String string);

    boolean isGroup();

    boolean isArchived();

    /**
     * ZKMessageBuilder uses IM as its chat type unless setChatType is called.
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

    String getSubject();

    /**
     * The id of the profile the conversation belongs to; empty for IM chats.
     */
    String getSubject2();
}
