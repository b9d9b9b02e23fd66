/*
 * Makes one static setup call with the given context; the splash screen calls it each time it
 * opens the next screen.
 */
package com.belbelio.ui;

import android.content.Context;

import kit.c_2;

public class SdkInitializer {

    public static void initialize(Context context) {
        c_2.a(context, new com.a.a.a_2());
    }
}
