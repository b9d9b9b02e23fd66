/*
 * Static connected and logged-in flags that start false and are exposed only through getters;
 * nothing in this class changes them.
 */
package com.zalteria.sdk.android.internal.main;

public class ServiceFlags {
    private static boolean connected = false;
    private static boolean loggedIn = false;

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

}
