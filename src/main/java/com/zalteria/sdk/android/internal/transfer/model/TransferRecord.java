package com.zalteria.sdk.android.internal.transfer.model;

/**
 * One row of the old app's _conversations table (see CursorColumns). A new record has type 0,
 * which equals TYPE_SINGLE, so isGroup() starts out false.
 */
public class TransferRecord {
    public static int TYPE_SINGLE = 0;
    public static int TYPE_GROUP = 1;

    private String objectId;
    private String participants;
    private String lastMessage;
    private String convId;
    private String subject;
    private String lastSender;
    private long lastParseTimestamp;
    private long timestamp;
    private int badge;
    private int type;
    private int state;

    public String getConvId() {
        return convId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setConvId(String convId) {
        this.convId = convId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setLastParseTimestamp(long lastParseTimestamp) {
        this.lastParseTimestamp = lastParseTimestamp;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSubject() {
        return subject;
    }

    public void setBadge(int badge) {
        this.badge = badge;
    }

    public void setLastSender(String lastSender) {
        this.lastSender = lastSender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * True for any type other than TYPE_SINGLE. TYPE_GROUP counts as a group, and so does any
     * other non-zero value passed to setType.
     */
    public boolean isGroup() {
        boolean result = false;
        if (type != TYPE_SINGLE) {
            result = true;
        }
        return result;
    }

    public String getParticipants() {
        return participants;
    }

    public void setParticipants(String participants) {
        this.participants = participants;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }
}
