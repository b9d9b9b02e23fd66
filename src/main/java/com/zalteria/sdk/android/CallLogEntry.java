/*
 * Holds one call-log record as plain mutable fields behind getters and setters that store whatever
 * they are given without checks. CallDirection turns stored integer codes back into enum values.
 * ConversationStore declares insert, whose listener receives an entry, and save, which takes one
 * back. A new entry starts with repeatCount 1, rowId 0, profileId -1 and direction UNKNOWN, while
 * the strings and numberType start null.
 */
package com.zalteria.sdk.android;

public class CallLogEntry {
    public static enum CallDirection {
        UNKNOWN(0), OUTGOING(1), INCOMING(2), MISSED(3);

        private final int code;

        private CallDirection(int code) {
            this.code = code;
        }

        /**
         * Maps through a hard-coded switch rather than the code field, so a new constant needs its
         * own case here; 1 gives OUTGOING, while 0, a negative number or any other unmatched code
         * such as 7 falls through to UNKNOWN.
         */
        public static CallDirection fromCode(int code) {
            switch (code) {
                case 1:
                    return OUTGOING;
                case 2:
                    return INCOMING;
                case 3:
                    return MISSED;
                default:
                    break;
            }

            return UNKNOWN;
        }

        public int getCode() {
            return code;
        }
    }
    
    protected boolean conference;

    protected int repeatCount;

    protected long callTime;

    /**
     * Two ids declared together; both stay 0 until their setters run.
     */
    protected long contactId, identifierId;

    protected int callDuration;

    protected long lastSubLog;

    protected long rowId = 0;

    protected String address;

    protected CallDirection direction = CallDirection.UNKNOWN;

    /**
     * Stays -1 until setProfileId is called.
     */
    protected long profileId = -1;
    
    protected String name;
    
    protected String number;
    
    protected ZKTelephony.NumberType numberType;

    protected int unseenMissedCount;

    public CallLogEntry() {
        repeatCount = 1;
    }

    public String getAddress() {
        return address;
    }

    public long getRowId() {
        return rowId;
    }

    public long getContactId() {
        return contactId;
    }

    public long getIdentifierId() {
        return identifierId;
    }

    public CallDirection getDirection() {
        return direction;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value given to setNumber. setAddress writes the separate address field.
     */
    public String getNumber() {
        return number;
    }

    public ZKTelephony.NumberType getNumberType() {
        return numberType;
    }

    public boolean isConference() {
        return conference;
    }

    public int getUnseenMissedCount() {
        return unseenMissedCount;
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public long getCallTime() {
        return callTime;
    }

    public int getCallDuration() {
        return callDuration;
    }

    public long getLastSubLog() {
        return lastSubLog;
    }

    public long getProfileId() {
        return profileId;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public void setIdentifierId(long identifierId) {
        this.identifierId = identifierId;
    }

    /**
     * There is no null check, so passing null replaces the UNKNOWN default and getDirection can
     * then return null.
     */
    public void setDirection(CallDirection direction) {
        this.direction = direction;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setNumberType(ZKTelephony.NumberType numberType) {
        this.numberType = numberType;
    }

    public void setUnseenMissedCount(int unseenMissedCount) {
        this.unseenMissedCount = unseenMissedCount;
    }

    public void setConference(boolean conference) {
        this.conference = conference;
    }

    /**
     * Stores the count as given, replacing the 1 set by the constructor; zero and negative values
     * are not rejected.
     */
    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public void setCallDuration(int callDuration) {
        this.callDuration = callDuration;
    }

    public void setLastSubLog(long lastSubLog) {
        this.lastSubLog = lastSubLog;
    }

    public void setProfileId(long profileId) {
        this.profileId = profileId;
    }
}
