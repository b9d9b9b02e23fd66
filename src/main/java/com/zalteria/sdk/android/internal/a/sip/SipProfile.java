package com.zalteria.sdk.android.internal.a.sip;

import com.zalteria.sdk.android.calllog.Location;

/**
 * One row of destination_rates: the call rates of a destination country (a Location: country ISO
 * in name, fixed rate in latitude, mobile rate in longitude) in one currency, as text.
 */
public class SipProfile {

    private final String currencyCode;

    private final String countryIso;

    private final String rateFixed;

    private final String rateMobile;

    public SipProfile(String currencyCode, Location rate) {
        this.currencyCode = currencyCode;
        this.countryIso = rate.getName();
        this.rateFixed = String.valueOf(rate.getLatitude());
        this.rateMobile = String.valueOf(rate.getLongitude());
    }

    /** The destination country ISO. */
    public String getCountryIso() {
        return countryIso;
    }

    /** The currency code of the rates. */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /** The fixed-line rate per minute. */
    public String getRateFixed() {
        return rateFixed;
    }

    /** The mobile rate per minute. */
    public String getRateMobile() {
        return rateMobile;
    }

    /**
     * Minutes to fixed lines. A Location carries no minutes, so this is null and the DAO stores "".
     */
    public String getMinutesFixed() {
        return null;
    }

    /**
     * Minutes to mobiles. A Location carries no minutes, so this is null and the DAO stores "".
     */
    public String getMinutesMobile() {
        return null;
    }
}
