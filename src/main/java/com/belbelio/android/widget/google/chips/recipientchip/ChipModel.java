/*
 * A package-private contract for a chip's data: contact id, recipient, optional custom label,
 * selection state and the text shown for the chip.
 */
package com.belbelio.android.widget.google.chips.recipientchip;

import com.belbelio.android.widget.google.chips.Recipient;

interface ChipModel {
    long getContactId();

    void setCustomLabel(String label);

    void setSelected(boolean selected);

    Recipient getRecipient();

    CharSequence getDisplayText();
}
