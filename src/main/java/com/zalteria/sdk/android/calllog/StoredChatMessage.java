/*
 * Serializable ChatMessage record that is built by default construction and then filled through
 * setters. Until a setter runs, getSender and getState return null and getTimestamp returns 0.
 * Only sender, state and timestamp can be read back, since id, messageId and archiveId have
 * setters and no getters.
 */
package com.zalteria.sdk.android.calllog;

import com.zalteria.sdk.android.ChatMessage;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;

import java.io.Serializable;

public class StoredChatMessage implements ChatMessage,Serializable {
    /**
     * The message carries two string identifiers alongside the numeric id, and each one is set on
     * its own.
     */
    private String messageId, archiveId;
    private Participant sender;
    private long timestamp;
    private long id;
    private ZKMessage.ZKMessageState state;
    
    public void setId(long id) {
        this.id = id;
    }
    
    @Override
    public ZKMessage.ZKMessageState getState() {
        return state;
    }
    
    @Override
    public Participant getSender() {
        return sender;
    }
    
    /**
     * Stores the given Participant reference without copying it, so later changes to that object
     * show through getSender.
     */
    public void setSender(Participant sender) {
        this.sender = sender;
    }
    
    public void setArchiveId(String archiveId) {
        this.archiveId = archiveId;
    }
    
    @Override
    public long getTimestamp() {
        return timestamp;
    }
    
    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    
    /**
     * Accepts null, which getState then returns as is.
     */
    public void setState(ZKMessage.ZKMessageState state) {
        
        
        this.state = state;
    }

    public void setMessageId(String messageId) {        
        this.messageId = messageId;
    }

}
