package com.callator.android.h;

/**
 * A completed in-app purchase not yet credited by the server: a row of the old database's
 * successful_purchase_detail table.
 */
public class PurchaseRecord {
    private final String payload;
    private final String username;
    private final String orderId;

    public PurchaseRecord(String payload, String username, String orderId) {
        this.payload = payload;
        this.username = username;
        this.orderId = orderId;
    }

    public String getPayload() {
        return payload;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The store's order id of the purchase.
     */
    public String getPurchaseData() {
        return orderId;
    }
}
