/*
 * An image span that draws a chip's drawable inline in text and passes every model call to its own
 * ChipModelImpl, built from the recipient. getBounds reports the drawable's current bounds, so it
 * reflects whatever bounds were last set on that drawable.
 */
package com.belbelio.android.widget.google.chips.recipientchip;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.belbelio.android.widget.google.chips.Recipient;

public class ChipSpan extends ImageSpan implements BoundedChipModel {

    private final ChipModelImpl model;

    public ChipSpan(Drawable d, Recipient recipient, int verticalAlignment) {
        // verticalAlignment takes ImageSpan's alignment constants, such as ALIGN_BOTTOM or
        // ALIGN_BASELINE.
        super(d, verticalAlignment);
        model = new ChipModelImpl(recipient);
    }

    @Override
    public long getContactId() {
        return model.getContactId();
    }

    @Override
    public void setCustomLabel(String label) {
        model.setCustomLabel(label);
    }

    @Override
    public void setSelected(boolean selected) {
        model.setSelected(selected);
    }

    @Override
    public Recipient getRecipient() {
        return model.getRecipient();
    }

    @Override
    public CharSequence getDisplayText() {
        return model.getDisplayText();
    }

    @Override
    public Rect getBounds() {
        return getDrawable().getBounds();
    }

    @Override
    public String toString() {
        return model.toString();
    }
}
