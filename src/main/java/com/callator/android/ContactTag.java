package com.callator.android;

/**
 * The tag of a contacts list row: the contact's name and id (a letter and -1 for a section
 * header).
 */
class ContactTag {
    final String name;
    final long contactId;

    ContactTag(String name, long contactId) {
        this.name = name;
        this.contactId = contactId;
    }
}
