package com.zalteria.sdk.android;

/**
 * The contact service under the name the app uses; ContactFilter and ContactsListener are
 * ContactDatabase's.
 */
public interface ContactService extends ContactDatabase {
}
