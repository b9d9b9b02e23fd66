package com.belbelio.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase kept by UnconsumedPurchaseDao until it is both consumed and verified by the server:
 * the stored purchase JSON and signature with the two flags.
 */
public class InventoryItem {

    private final String mOriginalJson;

    private final String mSignature;

    private final boolean mConsumed;

    private final boolean mVerified;

    private final String mSku;

    private final String mToken;

    private final String mPrice;

    /**
     * Throws JSONException when data is not a JSON object.
     */
    public InventoryItem(String data, String signature, boolean consumed, boolean verified)
            throws JSONException {
        mOriginalJson = data;
        mSignature = signature;
        mConsumed = consumed;
        mVerified = verified;
        JSONObject o = new JSONObject(data);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
        mPrice = o.optString("price");
    }

    public boolean isConsumed() {
        return mConsumed;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    /** The product id. */
    public String getSku() {
        return mSku;
    }

    /** The purchase token, the row key. */
    public String getToken() {
        return mToken;
    }

    /** The purchase JSON's price field; empty when the JSON has none. */
    public String getPrice() {
        return mPrice;
    }
}
