package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.ContactEntry;

/**
 * Adds display name and avatar URL to ContactEntry.
 */
public class ContactInfo extends ContactEntry {
    protected String avatarUrl;
    protected String displayName;

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    @Override
    public String toString() {
        // Uses the inherited label and returns "" when it is null, so the result is never null.
        return this.label != null ? this.label : "";
    }
}
