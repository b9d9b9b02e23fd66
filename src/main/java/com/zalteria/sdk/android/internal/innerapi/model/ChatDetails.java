/*
 * Plain holder for chat room fields: id, name, subject, creator, owner, topic and two extra
 * strings. It is also reused as a top-up product through alias setters that write into those same
 * fields.
 */
package com.zalteria.sdk.android.internal.innerapi.model;

public class ChatDetails {


    private String roomId;

    private String roomName;

    private String subject;

    private String creator;

    private String ownerId;

    private String topic;

    private String extra;

    private String extraInfo;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String id) {
        roomId = id;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;

    }

    public String getRoomName() {
        return roomName;
    }

    public void setCreator(String cre) {
       creator = cre;
    }

    public String getTopic() {
        return topic;
    }

    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    public void setOwnerId(String ownerId) {
       this.ownerId = ownerId;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;

    }

    /**
     * The setters below fill a top-up product as TopUpStore reads one from top_up: the product id
     * is roomId, the currency subject, the price roomName and creator, the name extraInfo.
     */
    public void setId(String id) {
        roomId = id;
    }

    public void setCurrency(String currency) {
        subject = currency;
    }

    /**
     * The single value lands in two fields, so a later setRoomName or setCreator changes only one
     * of the two copies.
     */
    public void setValue(String value) {
        roomName = value;
        creator = value;
    }

    public void setDescription(String description) {
        extraInfo = description;
    }

    /**
     * Joins roomId, roomName, subject, creator and topic with " , ". Null fields print as "null";
     * for example, a product with id p1, value 4.99 and currency USD prints "p1 , 4.99 , USD ,
     * 4.99 , null".
     */
    @Override
    public String toString() {
        return roomId +" , "+ roomName + " , " + subject + " , "+creator + " , "+topic ;
    }
}
