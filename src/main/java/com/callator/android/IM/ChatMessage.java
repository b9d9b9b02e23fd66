package com.callator.android.IM;

import java.util.Date;

/**
 * One chat message as the old IM store keeps it (a row of the _messages table).
 */
public class ChatMessage {

    /** Sent out through the SDK. */
    public static final int STATUS_SENT = 1;
    /** The SDK did not take the message. */
    public static final int STATUS_FAILED = 2;
    /** Made on this device and shown; the value the chat screen gives every new message. */
    public static final int STATUS_NEW = 5;

    long rowId = -1;
    private String text;
    private Conversation conversation;
    private String conversationId;
    private String senderId;
    private int status;
    private String uuid;
    private String objectId;
    private Date date;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Conversation getConversation() {
        return conversation;
    }

    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * The SDK's message id, once known.
     */
    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * True when the current user wrote the message.
     */
    public boolean isOutgoing() {
        return senderId != null && senderId.equals(AccountInfo.getUserId());
    }
}
