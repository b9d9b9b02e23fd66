/*
 * Declares account operations (validation requests, code checks, number change, sign-out) and
 * lookups of languages, countries, prices and call rates. Most calls take a callback, and most
 * callbacks split success from onError(int, String), while TimeCallback, ItemCallback and
 * NamedListCallback pass a code or count together with the result in one onResult. getUsername,
 * getCountryIso, getSupportedCurrencies, isOwnNumber, isLoggedOut and getCallingPrices return
 * their answer directly.
 */
package com.zalteria.sdk.android;

import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.calllog.LabelPair;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.calllog.MissedCallEntry;
import com.zalteria.sdk.android.calllog.Reading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface MessagingService {
    public interface CallListCallback {
        void onSuccess(ArrayList<Country> list);
        void onError(int error, String text);
    }

    public void signOut(Callbacks.VoidCallback callback);

    public void requestSmsValidation(String number, String countryIso, String name, String gcmRegId, Callbacks.VoidCallback callback);

    public void verifyCode(String code, Callbacks.VoidCallback callback);

    public void fetchSupportedLanguages(MessageListCallback callback);

    public void fetchSupportedCountries(CallListCallback callback);

    /**
     * The username and country ISO code are returned synchronously rather than through a callback.
     */
    public String getUsername();

    public String getCountryIso();

    public ArrayList<String> getSupportedCurrencies();

    public boolean isOwnNumber(String number);

    public boolean isLoggedOut();

    public void changePhoneNumber(String number, String regionCode, Callbacks.VoidCallback callback);

    public ArrayList<Location> getCallingPrices(String iso);

    public void verifyNumberChangeCode(String code, Callbacks.VoidCallback callback);

    public void requestVoiceValidation(String code, Callbacks.VoidCallback callback);

    /**
     * Delivers through ConversationListCallback, which carries a list of Location, the same
     * element type getCallingPrices returns synchronously.
     */
    public void fetchCallingPrices(String iso, ConversationListCallback callback);

    public void identifyCountry(Callbacks.GenericCallback<Country> listener);

    /**
     * Overload of the next method without the onlyForFree flag.
     */
    public void queryCallRates(String number, String iso, StatsCallback callback);

    public void queryCallRates(String number, String iso, StatsCallback callback, boolean onlyForFree);

    /**
     * Both returns a Date and takes a TimeCallback whose onResult receives a code and an expiry
     * date.
     */
    public Date getExpiryDate(TimeCallback callack);

    public interface ConversationListCallback {
        void onSuccess(ArrayList<Location> list);
        void onError(int error, String text);
    }

    public interface MessageListCallback {
        void onSuccess(ArrayList<LabelPair> list);
        void onError(int error, String text);
    }

    public interface NamedListCallback {
        void onResult(int count, ArrayList<MissedCallEntry> list);
    }

    public interface ItemCallback {
        void onResult(int code, Reading reading);
    }

    /**
     * On success this receives the prices, the country of the dialled number, whether that is the
     * user's own country and its ZKTelephony.CallType, followed by the currency and the number.
     */
    public interface StatsCallback {
        void onSuccess(List<Float> prices, String countryIso, boolean isUserCountry, ZKTelephony.CallType type, String currency, String number);
        void onError(int error, String text);
    }

    public interface TimeCallback {
        void onResult(int code, Date expiryDate);
    }
}
