package com.belbelio.android.util.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as Google Play reports it: the signed purchase JSON (INAPP_PURCHASE_DATA)
 * with its signature, and the item type ("inapp" or "subs").
 */
public class Purchase {

    private final String mItemType;

    private final String mOriginalJson;

    private final String mSignature;

    private final String mSku;

    private final String mToken;

    /**
     * Throws JSONException when json is not a JSON object.
     */
    public Purchase(String itemType, String json, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = json;
        mSignature = signature;
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getItemType() {
        return mItemType;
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

    /** The purchase token, which UnconsumedPurchaseDao keys its rows by. */
    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
