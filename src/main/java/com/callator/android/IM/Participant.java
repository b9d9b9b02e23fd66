package com.callator.android.IM;

/**
 * A conversation member as the user-info screen lists it. number has no leading "+".
 */
public class Participant {
    public String name;
    public String number;
    public boolean isContact;

    public Participant(String name, String number, boolean isContact) {
        this.name = name;
        this.number = number;
        this.isContact = isContact;
    }
}
