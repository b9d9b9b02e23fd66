package com.belbelio.android.util.billing;

/**
 * Outcome of a billing operation: a Google Play billing response code (0 = OK) and a message.
 */
public class BillingResult {

    /** Success. */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    /** The user cancelled. */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    /** The billing service is not available on this device. */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /** The item is not owned, so it cannot be consumed. */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final int mResponse;

    private final String mMessage;

    public BillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + mMessage + " (response " + mResponse + ")";
    }
}
