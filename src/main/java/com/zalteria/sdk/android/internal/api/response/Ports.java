/*
 * Holds two port numbers as mutable statics, each in int and string form.
 */
package com.zalteria.sdk.android.internal.api.response;

public class Ports {
    public static int primaryPort = 6666;
    public static int secondaryPort = 6667;
    
    public static String primaryPortString = "6666";
    public static String secondaryPortString = "6667";
}
