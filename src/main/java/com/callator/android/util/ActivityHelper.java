package com.callator.android.util;

import android.content.Context;

import com.callator.android.model.RegistrationInfo;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.api.response.RestClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The old screens' requests to the server, made through the SDK's REST client.
 */
public class ActivityHelper {
    private final Context context;

    public ActivityHelper(Context context) {
        this.context = context;
    }

    /**
     * The user's customer id.
     */
    public String getUserId(Context context) {
        return SdkSettings.getInstance().getCustomerId();
    }

    public String getToken(Context context) {
        return SdkSettings.getInstance().getUserToken();
    }

    /**
     * Hands a purchase to the server for crediting. Purchases are checked by the store's billing,
     * which this build does not have (see AccountActivityV3), so no purchase is credited: false.
     */
    public boolean submitPurchase(String userId, String payload, String token, String signature,
            String purchaseData, String type) {
        return false;
    }

    /**
     * Keeps the push registration id the device registered with; the SDK sends it at each login.
     */
    public void markRegistered(String registrationId) {
        SdkSettings.getInstance().setGcmRegId(registrationId);
    }

    /**
     * The data of a device registration (see RegisterRequest.send).
     */
    public JSONObject buildRegistration(RegistrationInfo info, String displayName, String registrationId,
            boolean newUser) {
        JSONObject registration = new JSONObject();
        try {
            registration.put("username", info.username);
            registration.put("accountType", info.accountType);
            registration.put("userId", info.userId);
            registration.put("phone", info.phone);
            registration.put("token", info.token);
            registration.put("country", SdkSettings.getInstance().getCountryIso());
            registration.put("displayName", displayName);
            registration.put("registrationId", registrationId);
            registration.put("newUser", newUser);
        } catch (JSONException e) {
            // put only fails for non-finite numbers
        }
        return registration;
    }

    /**
     * Registers the device with the server under its current push id.
     */
    public void register(RegistrationInfo info, String displayName) {
        new RegisterRequest().send(buildRegistration(info, displayName, SdkSettings.getInstance().getGcmRegId(),
                false));
    }

    /**
     * Asks whether a destination can be called with the account's credit: the answer's content
     * holds "status", "CAP" when the balance is used up, "OK" otherwise. A failed request gives the
     * HTTP status as statusCode. The number is not needed to tell this.
     */
    public JSONObject request(String number, Preferences preferences) throws JSONException {
        HttpClient.HttpResponse response = RestClient.getBalance();
        JSONObject answer = new JSONObject();
        if (response == null || response.statusCode != 200) {
            answer.put("statusCode", response == null ? -1 : response.statusCode);
            return answer;
        }
        double balance = new JSONObject(response.body).optDouble("balance", 0);
        answer.put("statusCode", 0);
        answer.put("content", new JSONObject().put("status", balance > 0 ? "OK" : "CAP"));
        return answer;
    }
}
