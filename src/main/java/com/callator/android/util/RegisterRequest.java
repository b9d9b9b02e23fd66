package com.callator.android.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.callator.android.model.Country;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.api.response.RestClient;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests about the account and the reading of the server's answers, which come as
 * {"statusCode": n, "content": {...}} (0 is success).
 */
public class RegisterRequest {

    /**
     * Makes sure the account can place calls: throws StatusException when no user is logged in,
     * else asks for the SIP registration.
     */
    public void register(Preferences preferences) {
        if (TextUtils.isEmpty(preferences.getAccount().getNumber())
                || !SdkSettings.getInstance().isUserLoggedIn()) {
            throw new StatusException("No account is logged in");
        }
        preferences.getSettings().register();
    }

    /**
     * The statusCode of an answer; -1 for no answer.
     */
    public int getStatus(JSONObject response) {
        return response == null ? -1 : new ResponseParser().getStatusCode(response);
    }

    public JSONObject getBody(JSONObject response) throws JSONException {
        return response.getJSONObject("content");
    }

    /**
     * The country the user registers in: the one chosen before, else the SIM's, else the device
     * locale's, else the SDK's default.
     */
    public Country getDefaultCountry(Preferences preferences) {
        Context context = ZalteriaSdk.getContext();
        String iso = preferences.getAccountSettings().getCountryIsoCode();
        if (TextUtils.isEmpty(iso)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            iso = tm == null ? null : tm.getSimCountryIso();
        }
        if (TextUtils.isEmpty(iso)) {
            iso = Locale.getDefault().getCountry();
        }
        iso = iso == null ? "" : iso.toUpperCase(Locale.US);
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(iso);
        if (code == 0) {
            return new Country(com.zalteria.sdk.android.calllog.Country.createDefault());
        }
        return new Country(new Locale("", iso).getDisplayCountry(), String.valueOf(code), iso);
    }

    /**
     * Registers the device with the server: logs the account in again with the push id of the
     * registration (see ActivityHelper.buildRegistration). Returns 0 on success, 1 otherwise.
     */
    public int send(JSONObject registration) {
        String pushId = registration.optString("registrationId");
        if (!TextUtils.isEmpty(pushId)) {
            SdkSettings.getInstance().setGcmRegId(pushId);
        }
        boolean loggedIn = RestClient.login(registration.optString("username"), registration.optString("country"),
                registration.optString("userId"), registration.optString("token"),
                registration.optString("displayName"), null, false);
        return loggedIn ? 0 : 1;
    }
}
