package com.belbelio.android.util;

import com.zalteria.sdk.android.SdkServices;

public class CurrencyUtils {

    /**
     * Returns "USD" for every countryCode.
     */
    public static String getCurrencyCode(String countryCode) {

        SdkServices.getMessagingService().getClientAccount();

        String currencyCode = "USD"; // Default currency.

        return currencyCode;
    }

}
