/*
 * Static string helpers: format an app string resource with one int or string argument, upper-case
 * the first character, and build up to two initials from a display name.
 */
package com.belbelio.android.util;

import android.text.TextUtils;

public class StringUtils {

	public static String formatResourceWithInt(int resourceId, int formatValue) {
		return String.format(AppUtils.getAppString(resourceId), formatValue);
	}
	public static String formatResourceWithString(int resourceId, String formatValue) {
		return String.format(AppUtils.getAppString(resourceId), formatValue);
	}
	
	/**
	 * Only the first char changes and null or empty gives "". Example: "hello world" becomes
	 * "Hello world".
	 */
	public static String capitalize(String string) {
		 if (string == null || string.length() == 0) {
			 return "";
	    }
	    char c[] = string.toCharArray();
	    c[0] = Character.toUpperCase(c[0]);
	    return new String(c);
	}
	
    public static String getInitials(String name) {
        String initials;
        
        if(TextUtils.isEmpty(name)) {
            initials = "?";
        } else {
            // Splitting on single spaces yields empty pieces for repeated spaces, which the loop
            // skips; an all-space name splits to an empty array and gives "?".
            String names[] = name.split(" ");
            if(names == null || names.length == 0) {
                initials = "?";
            } else {
                String firstLetter = null;
                String secondLetter = null;
                // firstLetter keeps the first word's letter while secondLetter is overwritten by
                // every later word, so "Ana Maria Lopez" gives "AL" and "Ana" gives "A".
                for(String candidateName : names) {
                    if (!TextUtils.isEmpty(candidateName)) {
                        if (firstLetter == null) {
                            firstLetter = candidateName.substring(0, 1);
                        } else {
                            secondLetter = candidateName.substring(0, 1);
                        }                        
                    }
                }
                if (firstLetter == null) {
                    initials = "?";
                } else if (secondLetter == null) {
                    initials = firstLetter;
                } else {
                    initials = firstLetter + secondLetter;
                }
            }
        }
        return initials;        
    }

}
