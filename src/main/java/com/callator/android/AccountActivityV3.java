package com.callator.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;

import com.belbelio.android.util.billing.BillingHelper;
import com.belbelio.android.util.billing.BillingResult;
import com.belbelio.android.util.billing.Purchase;

/**
 * Base of the screens that sell packages. Purchases go through the app's billing client
 * (BillingHelper); the status listener hears of a purchase only when billing reports success.
 */
public abstract class AccountActivityV3 extends Activity {
    private BillingHelper billing;
    private StatusListener statusListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billing = new BillingHelper(this, null);
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    /**
     * Starts the purchase of a product; a failure is shown in an alert.
     */
    public void buyProduct(String productId) {
        billing.launchPurchaseFlow(this, productId, 1, new BillingHelper.PurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(BillingResult result, Purchase info) {
                if (isFinishing()) {
                    return;
                }
                if (result.isSuccess() && info != null) {
                    if (statusListener != null) {
                        statusListener.onSuccess();
                    }
                } else {
                    new AlertDialog.Builder(AccountActivityV3.this).setTitle(R.string.error)
                            .setMessage(result.getMessage()).setPositiveButton(R.string.ok_button, null).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        billing.dispose();
        super.onDestroy();
    }
}
