package com.belbelio.android.util;

import android.graphics.Typeface;
import android.widget.TextView;

/**
 * The app's typefaces, taken from the system sans-serif family (the app ships no font files):
 * regular, bold, and the medium weight for action bar titles. Each is made once and reused.
 */
public class FontManager {
    private static Typeface regularTypeface;
    private static Typeface boldTypeface;
    private static Typeface actionBarTypeface;

    public static Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        }
        return regularTypeface;
    }

    public static Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        }
        return boldTypeface;
    }

    /**
     * Devices without "sans-serif-medium" get the plain sans-serif face.
     */
    public static Typeface getActionBarTypeface() {
        if (actionBarTypeface == null) {
            actionBarTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        }
        return actionBarTypeface;
    }

    /**
     * Gives the view the app's face in the given Typeface style (NORMAL, BOLD, ITALIC,
     * BOLD_ITALIC); -1, for a view that had no typeface yet, gives the plain regular face.
     */
    public static void applyStyle(TextView textView, int style) {
        textView.setTypeface(getRegularTypeface(), style);
    }
}
