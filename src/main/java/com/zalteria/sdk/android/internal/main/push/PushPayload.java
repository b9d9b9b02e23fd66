/*
 * Serializable holder for the fields of a push message, filled through setters. Only push type,
 * terminating number and message type can be read back; toString reports every field that is not
 * null.
 */
package com.zalteria.sdk.android.internal.main.push;

import java.io.Serializable;

public class PushPayload implements Serializable {

    private String pushType = null;
    private String originatingNumber = null;
    private String terminatingNumber = null;
    private String messageType = null;
    private String callerName = null;
    private String networkCode = null;
    private String networkId = null;

    public PushPayload() {

    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getTerminatingNumber() {
        return terminatingNumber;
    }

    public void setOriginatingNumber(String originatingNumber) {
        this.originatingNumber = originatingNumber;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setTerminatingNumber(String number) {
        this.terminatingNumber = number;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setCallerName(String callerName) {
        this.callerName =  callerName;
    }

    public void setNetworkCode(String networkCode) {
        this.networkCode =  networkCode;
    }

    public void setNetworkId(String networkId) {
        this.networkId =  networkId;
    }

    /**
     * Writes one "mName : value" line per non-null field in a fixed order. With only pushType and
     * networkId set, the result is "mPushType : " + pushType + newline, then "mNetworkId : " +
     * networkId + newline; with nothing set it is an empty string. The output includes phone
     * numbers and the caller name when they are set.
     */
    @Override
    public String toString() {

        StringBuffer buffer = new StringBuffer();

        if (pushType != null) {
            buffer.append("mPushType : " + pushType);
            buffer.append("\n");
        }

        if (originatingNumber != null) {
            buffer.append("mOriginatingNumber : " + originatingNumber + "\n");
        }

        if (terminatingNumber != null) {
            buffer.append("mTerminatingNumber : " + terminatingNumber + "\n");
        }

        if (messageType != null) {
            buffer.append("mMessageType : " + messageType + "\n");
        }

        if (callerName != null) {
            buffer.append("mCallerName : " + callerName + "\n");
        }

        if (networkCode != null) {
            buffer.append("mNetworkCode : " + networkCode + "\n");
        }

        if (networkId != null) {
            buffer.append("mNetworkId : " + networkId + "\n");
        }

        return buffer.toString();
    }
}
