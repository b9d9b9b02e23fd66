/*
 * Fetches the SDK's products priced in the default locale's currency. It waits up to a minute on a
 * latch for the callback, which saves them under the account's country, then counts what
 * fetchProducts returns. onPostExecute fills the list only if the activity still needs a refresh.
 * It clears that flag so the list is filled once, and warns when the count is zero.
 */
package com.callator.android;

import android.os.AsyncTask;

import com.callator.android.data.AppInitializer;
import com.callator.android.util.Preferences;
import com.zalteria.sdk.android.internal.innerapi.ChatApi;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.internal.main.AccountManager2;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Off the main thread, stores the SDK's top-up products in the old store as the packages on offer
 * (for the account's country) and reads them back, then fills the package list when it waits for
 * a refresh.
 */
class LoadProductsTask extends AsyncTask<Void, Void, Integer> {
    private final BuyPremiumPackageActivity activity;

    LoadProductsTask(BuyPremiumPackageActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        final String country = new Preferences(activity).getAccountSettings().getCountryIsoCode();
        final CountDownLatch done = new CountDownLatch(1);
        // Currency.getInstance throws IllegalArgumentException when the default locale has no
        // supported country.
        AccountManager2.getInstance().fetchChats(Currency.getInstance(Locale.getDefault()).getCurrencyCode(),
                new ChatApi.ChatListCallback() {
                    @Override
                    public void onSuccess(List<ChatDetails> products) {
                        AppInitializer.getInstance().saveProducts(products, country);
                        done.countDown();
                    }

                    @Override
                    public void onError(int error, String text) {
                        // An error only releases the latch, so the count below reflects whatever
                        // products the store already held.
                        done.countDown();
                    }
                });
        try {
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait reports zero, which shows the no-packages alert if a refresh is
            // pending.
            return 0;
        }
        return AppInitializer.getInstance().fetchProducts(new ArrayList(), null).size();
    }

    @Override
    protected void onPostExecute(Integer count) {
        if (activity.isFinishing() || !activity.needsRefresh) {
            return;
        }
        activity.needsRefresh = false;
        activity.populateList();
        // Zero covers an empty store, a failed fetch with nothing saved before, and an interrupted
        // wait.
        if (count == 0) {
            activity.showAlert(activity.getString(R.string.tab_buy), activity.getString(R.string.no_packages));
        }
    }
}
