package com.callator.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Puts numbers into the forms the old screens use, with libphonenumber. A number without a country
 * prefix is read in the account's country (or the one given).
 * Example in Germany: "0171 234567" gives "49171234567" (formatNumber) and "0049171234567" (format).
 * The SocketTimeoutException of the signatures belongs to the old server lookup; the lookup is now
 * local and does not time out.
 */
public class ContactFormatter {

    /**
     * For display: "+49 171 234567". A number that cannot be read is returned unchanged.
     */
    public static String format(String number) {
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            String text = number.startsWith("+") ? number
                    : "+" + (number.startsWith("00") ? number.substring(2) : number);
            return util.format(util.parse(text, "ZZ"), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (Exception e) {
            return number;
        }
    }

    /**
     * The number with the "00" dial-out prefix ("+" when withPlus).
     */
    public static String format(Context context, String number, boolean withPlus) throws SocketTimeoutException {
        return format(context, number, null, withPlus);
    }

    /**
     * region: a dialling code ("+49", "49") or an ISO code ("DE"); anything else means the account's
     * country.
     */
    public static String format(Context context, String number, String region, boolean withPlus)
            throws SocketTimeoutException {
        String digits = toDigits(context, number, region);
        return (withPlus ? "+" : "00") + digits;
    }

    /**
     * The number in international digits without prefix ("+" in front when withPlus).
     */
    public static String formatNumber(Context context, String number, boolean withPlus)
            throws SocketTimeoutException {
        String digits = toDigits(context, number, null);
        return withPlus ? "+" + digits : digits;
    }

    public static String formatNumber(Context context, String number, String dialCode)
            throws SocketTimeoutException {
        return toDigits(context, number, dialCode);
    }

    /**
     * Falls back to the number's digits when libphonenumber cannot read it.
     */
    static String toDigits(Context context, String number, String region) {
        if (TextUtils.isEmpty(number)) {
            return "";
        }
        String text = number.trim();
        if (text.startsWith("00")) {
            text = "+" + text.substring(2);
        }
        try {
            PhoneNumber parsed = PhoneNumberUtil.getInstance().parse(text, toRegion(context, region));
            return String.valueOf(parsed.getCountryCode())
                    + PhoneNumberUtil.getInstance().getNationalSignificantNumber(parsed);
        } catch (NumberParseException e) {
            return text.replaceAll("[^0-9]", "");
        }
    }

    /**
     * The region to read local numbers in: the given one, else the country chosen in the account,
     * else the SIM's country, else the device locale's.
     */
    static String toRegion(Context context, String region) {
        if (region != null) {
            if (region.matches("\\+?[0-9]+")) {
                return CallIntentFactory.toIsoCode(region);
            }
            if (region.matches("[A-Za-z]{2}")) {
                return region.toUpperCase(Locale.US);
            }
        }
        String iso = new Preferences(context).getAccountSettings().getCountryIsoCode();
        if (TextUtils.isEmpty(iso)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iso = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        return iso.toUpperCase(Locale.US);
    }
}
