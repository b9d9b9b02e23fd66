/*
 * Plain data holder for one transferred message: public fields, no behaviour or checks.
 */
package com.zalteria.sdk.android.internal.transfer.model;

public class TransferData {
    public String objectId;
    public String uuid;
    public String conversationObjectId;
    public String senderNumber;
    public boolean fromSelf;
    public String body;
    public long timestamp;
}
