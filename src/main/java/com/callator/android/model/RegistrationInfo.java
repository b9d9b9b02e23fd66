/*
 * Plain holder for registration data. The constructor stores the seven values as given into public
 * final fields, which callers read directly. Nothing here rejects nulls or empty strings, so each
 * field holds whatever the caller passed.
 */
package com.callator.android.model;

/**
 * The account data sent when the device registers with the server.
 */
public class RegistrationInfo {
    public final String username;
    public final String name;
    public final String accountType;
    public final String password;
    public final String userId;
    public final String phone;
    public final String token;

    public RegistrationInfo(String username, String name, String accountType, String password, String userId,
            String phone, String token) {
        this.username = username;
        this.name = name;
        this.accountType = accountType;
        this.password = password;
        this.userId = userId;
        this.phone = phone;
        this.token = token;
    }
}
