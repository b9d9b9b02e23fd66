package com.callator.android.api;

/**
 * Reading SIP URIs.
 */
public class SipUri {

    /**
     * The user part of a contact: "\"Anna\" <sip:+4912345@example.org>" and "sip:+4912345@example.org"
     * both give "+4912345". Text that is no SIP URI is returned unchanged.
     */
    public static String getDisplayedSimpleContact(String contact) {
        if (contact == null) {
            return null;
        }
        String uri = contact;
        int open = uri.indexOf('<');
        int close = uri.indexOf('>', open + 1);
        if (open >= 0 && close > open) {
            uri = uri.substring(open + 1, close);
        }
        if (uri.startsWith("sip:") || uri.startsWith("sips:")) {
            uri = uri.substring(uri.indexOf(':') + 1);
            int at = uri.indexOf('@');
            int params = uri.indexOf(';');
            int end = at >= 0 ? at : (params >= 0 ? params : uri.length());
            return uri.substring(0, end);
        }
        return contact;
    }
}
