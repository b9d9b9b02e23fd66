/*
 * Extends ContactEntry with a phone number and a region code, both set through setters after
 * construction.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.ContactEntry;

/**
 * Adds phone number and region code to ContactEntry.
 */
public class ContactInfo extends ContactEntry {
    protected String phoneNumber;
    protected String regionCode;

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    /**
     * Returns the inherited label, or an empty string when the label is null, so toString never
     * returns null.
     */
    @Override
    public String toString() {
        return this.label != null ? this.label : "";
    }
}
