/*
 * Returns true only for indexes 0 through 3 inclusive; negatives and 4 upward return false.
 */
package com.zalteria.sdk.android.internal.api;

public class IndexValidator {

    public static boolean isValidIndex(int index) {
        boolean ret;
        if (index >= 0 && index < 4) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
}
