/*
 * Adds to the chip model the rectangle that a chip takes up on screen.
 */
package com.belbelio.android.widget.google.chips.recipientchip;

import android.graphics.Rect;

public interface BoundedChipModel extends ChipModel {

    Rect getBounds();
}
