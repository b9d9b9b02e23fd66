package com.callator.android.model;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * A country the user can register in or call from: the SDK's country (name, ISD code as bare
 * digits, ISO code) with the forms the old screens read, and the dialling prefixes of the country
 * from libphonenumber.
 */
public class Country extends com.zalteria.sdk.android.calllog.Country {

    public Country() {
    }

    public Country(com.zalteria.sdk.android.calllog.Country country) {
        setName(country.getName());
        setIsdCode(country.getIsdCode());
        setCountryCode(country.getCountryCode());
    }

    public Country(String name, String isdCode, String isoCode) {
        setName(name);
        setIsdCode(isdCode);
        setCountryCode(isoCode);
    }

    public String getIso() {
        return getCountryCode();
    }

    public String getIsoCode() {
        return getCountryCode();
    }

    /**
     * The ISD code as digits, e.g. "49".
     */
    public String getDialCode() {
        return getIsdCode();
    }

    public String getCallingCode() {
        return getIsdCode();
    }

    /**
     * The ISD code as dialled, e.g. "+49".
     */
    public String getDialingCode() {
        return "+" + getIsdCode();
    }

    /**
     * The trunk prefix of national numbers, e.g. "0" in Germany; "" when the country has none.
     */
    public String getNationalPrefix() {
        String prefix = PhoneNumberUtil.getInstance().getNddPrefixForRegion(getCountryCode(), true);
        return prefix == null ? "" : prefix;
    }

    /**
     * The prefix dialled before a foreign country code, e.g. "00" in Germany or "011" in the US;
     * "+" when libphonenumber knows none for the country.
     */
    public String getInternationalPrefix() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        String other = "SE".equalsIgnoreCase(getCountryCode()) ? "NO" : "SE";
        String dialled = util.formatOutOfCountryCallingNumber(util.getExampleNumber(other), getCountryCode());
        int space = dialled.indexOf(' ');
        return space > 0 && !dialled.startsWith("+") ? dialled.substring(0, space) : "+";
    }

    @Override
    public String toString() {
        return getName();
    }
}
