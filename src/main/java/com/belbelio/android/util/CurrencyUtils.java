/*
 * Returns a currency code for a country; the code shown returns the fixed default "USD".
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.ZalteriaSdk;

public class CurrencyUtils {

    public static String getCurrencyCode(String countryCode) {

        ZalteriaSdk.getMessagingService().getCountryIso();

        String currencyCode = "USD"; // Default currency.

        return currencyCode;
    }

}
