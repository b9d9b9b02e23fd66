/*
 * A plain record of a number, a profile image and several integer ids and flags, all public.
 */
package com.zalteria.sdk.android.internal.main.data.source.model;

public class CallRecord {
    public int otherCapabilities;
    public String number;
    public String profileImage;
    public int peopleId;
    public int zalteriaUserId;
    public int isSameReseller;
}
