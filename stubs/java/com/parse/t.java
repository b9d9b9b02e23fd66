/*
 * Stand-in for Parse's ParseException under the obfuscated name the old app's Parse build gave it
 * (com.parse.t). No registry serves this obfuscated build.
 */
package com.parse;

public class t extends Exception {

    public t(String message) {
        super(message);
    }
}
