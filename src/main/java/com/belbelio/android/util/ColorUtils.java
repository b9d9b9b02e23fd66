/*
 * Maps an integer to one colour from a small palette of theme and resource colours, and darkens a
 * colour by lowering its HSV value. pickColor chooses the palette slot from the remainder, so
 * consecutive inputs get different colours.
 */
package com.belbelio.android.util;

import android.graphics.Color;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;

public class ColorUtils {

    public static int pickColor(int color) {

        int colorRef = 0;
        // The remainder 0 to 4 picks the slot: 7 gives 2, the base gray. Negative inputs give
        // negative remainders and fall to the default.
        switch (color % 5) {

        case 0:
            colorRef = ThemeUtils.getBaseColor();
            break;
        case 1:
            colorRef = ThemeUtils.getSecondaryColor();
            break;
        case 2:
            colorRef = VocaApplication.getInstance().getResources().getColor(R.color.base_gray_color);
            break;
        case 3:
            colorRef = VocaApplication.getInstance().getResources().getColor(R.color.base_sec_gray_color);
            break;
        case 5:
            colorRef = darkenColor(ThemeUtils.getBaseColor(), 0.2f);
            break;
        default:
            colorRef = ThemeUtils.getBaseColor();
            break;
        }

        return colorRef;
    }

    /**
     * Subtracts factor from the brightness on the 0 to 1 scale and clamps at 0. With 0.2f, a value
     * of 0.9 becomes 0.7 and a value of 0.1 becomes black. Hue and saturation stay the same, and
     * HSVToColor returns a fully opaque colour.
     */
    public static int darkenColor(int color, float factor) {

        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float value = hsv[2];
        if (value - factor <= 0) {
            hsv[2] = 0f;
        } else {
            hsv[2] = value - factor;
        }
        color = Color.HSVToColor(hsv);
        return color;
    }

}
