package com.zalteria.sdk.android.internal.a.sip;

/**
 * The logged-in user as sent in the REST "userContainer": user name, phone number, account type,
 * country ISO, password, the stored login token and the customer id.
 */
public class AccountInfo {

    private final String username;

    private final String phoneNumber;

    private final String type;

    private final String countryIso;

    private final String password;

    private final String userToken;

    private final String customerId;

    public AccountInfo(String username, String phoneNumber, String type, String countryIso,
                       String password, String userToken, String customerId) {
        this.username = username;
        this.phoneNumber = phoneNumber;
        this.type = type;
        this.countryIso = countryIso;
        this.password = password;
        this.userToken = userToken;
        this.customerId = customerId;
    }

    public String getUsername() {
        return username;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getType() {
        return type;
    }

    public String getCountryIso() {
        return countryIso;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The login "auth" JSON as stored by SdkSettings.setUserToken.
     */
    public String getUserToken() {
        return userToken;
    }

    public String getCustomerId() {
        return customerId;
    }
}
