/*
 * Stand-in for Parse's SaveCallback under the obfuscated name the old app's Parse build gave it
 * (com.parse.aw); its a(t) is done(ParseException). No registry serves this obfuscated build.
 */
package com.parse;

public abstract class aw {

    /**
     * Called when a save has ended: error is null on success.
     */
    public abstract void a(t error);
}
