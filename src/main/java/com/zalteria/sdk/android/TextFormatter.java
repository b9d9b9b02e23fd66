/*
 * Single hook that builds text from the previous text, the new text, a position, a target and an
 * on-network flag.
 */
package com.zalteria.sdk.android;

public interface TextFormatter {
    public String format(boolean onNetwork, String target, String prevText, String newText, int pos);
}
