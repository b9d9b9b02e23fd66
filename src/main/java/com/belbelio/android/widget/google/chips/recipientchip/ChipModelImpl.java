/*
 * Copies a chip's fields from a Recipient once, at construction, and keeps a changeable custom
 * label and selection flag beside them. The display text uses the custom label when one is set and
 * otherwise falls back to the recipient's address.
 */
package com.belbelio.android.widget.google.chips.recipientchip;

import android.text.TextUtils;

import com.belbelio.android.widget.google.chips.Recipient;

class ChipModelImpl implements ChipModel {

    private boolean selected = false;
    private final CharSequence displayName;
    private final CharSequence address;
    private final long contactId;

    private final Long photoId;
    private final long rowId;
    private final String lookupKey;
    private final Recipient recipient;

    private CharSequence customLabel;

    public ChipModelImpl(Recipient recipient) {

        displayName = recipient.getDisplayName();
        // Only toString uses the trimmed copy, since getDisplayText reads the untrimmed address
        // from the recipient. A null address throws here.
        address = recipient.getAddress().trim();
        contactId = recipient.getContactId();
        photoId = recipient.getPhotoId();
        lookupKey = recipient.getLookupKey();
        rowId = recipient.getRowId();
        this.recipient = recipient;
    }

    @Override
    public long getContactId() {
        return contactId;
    }

    @Override
    public void setCustomLabel(String label) {
        // A null or empty label is stored as given, which avoids calling trim on null. Any other
        // label loses its surrounding whitespace, so a label of only spaces becomes empty.
        if (TextUtils.isEmpty(label))
            customLabel = label;
        else
            customLabel = label.trim();
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public Recipient getRecipient() {
        return recipient;
    }

    @Override
    public CharSequence getDisplayText() {
        // An empty label, including one trimmed down to nothing, falls back to the address.
        return !TextUtils.isEmpty(customLabel) ? customLabel : recipient.getAddress();

    }

    @Override
    public String toString() {
        return displayName + " <" + address + ">";
    }

}
