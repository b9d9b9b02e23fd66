package com.belbelio.android.util.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play in-app billing client in the shape the credit screen uses (setup,
 * purchase flow, consume). The Play Store is an outside billing service that is not part of this
 * build, so nothing binds to com.android.vending and every answer is "unpaid": setup reports that
 * billing is unavailable, a purchase flow ends at once with a failure, no activity is started, and
 * consuming fails. Listeners are called later on the main thread, as the real client does; after
 * dispose they are no longer called.
 */
public class BillingHelper {

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase info);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    public interface ConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    private static final String UNAVAILABLE = "Billing service unavailable on this device";

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * The Base64 public key that purchase signatures would be checked with (SignatureVerifier).
     * No purchase result ever arrives here, so nothing is checked with it.
     */
    private String mSignatureBase64;

    private boolean mDisposed = false;

    private boolean mAsyncInProgress = false;

    public BillingHelper(Context context, String base64PublicKey) {
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Reports BILLING_UNAVAILABLE: no billing service is bound.
     */
    public void startSetup(final SetupFinishedListener listener) {
        checkNotDisposed();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onIabSetupFinished(new BillingResult(
                            BillingResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
                }
            }
        });
    }

    /**
     * Starts no purchase activity; the listener gets BILLING_UNAVAILABLE and no purchase.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            final PurchaseFinishedListener listener) {
        checkNotDisposed();
        mAsyncInProgress = true;
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (listener != null) {
                    listener.onIabPurchaseFinished(new BillingResult(
                            BillingResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE), null);
                }
            }
        });
    }

    /**
     * False for every result: no purchase activity is ever started, so none belongs to billing.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * The listener gets BILLING_UNAVAILABLE: without the billing service nothing is consumed.
     */
    public void consumeAsync(final Purchase purchase, final ConsumeFinishedListener listener) {
        checkNotDisposed();
        mAsyncInProgress = true;
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                if (listener != null) {
                    listener.onConsumeFinished(purchase, new BillingResult(
                            BillingResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
                }
            }
        });
    }

    /**
     * The listener gets one BILLING_UNAVAILABLE result per purchase, in the same order.
     */
    public void consumeAsync(final List<Purchase> purchases, final ConsumeMultiFinishedListener listener) {
        checkNotDisposed();
        mAsyncInProgress = true;
        post(new Runnable() {
            @Override
            public void run() {
                mAsyncInProgress = false;
                List<BillingResult> results = new ArrayList<BillingResult>(purchases.size());
                for (int i = 0; i < purchases.size(); i++) {
                    results.add(new BillingResult(
                            BillingResult.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE));
                }
                if (listener != null) {
                    listener.onConsumeMultiFinished(purchases, results);
                }
            }
        });
    }

    /**
     * True from the start of a purchase flow or consume until its listener has been called.
     */
    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Drops the key; pending listeners are not called and the helper must not be used
     * again.
     */
    public void dispose() {
        mDisposed = true;
        mAsyncInProgress = false;
        mHandler.removeCallbacksAndMessages(null);
        mSignatureBase64 = null;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("BillingHelper was disposed of, so it cannot be used.");
        }
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    r.run();
                }
            }
        });
    }
}
