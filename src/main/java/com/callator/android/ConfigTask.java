/*
 * Runs a one-off country lookup for the registration screen. The background step skips the lookup
 * when an ISO code is already saved; otherwise it turns the SDK's callback into a blocking wait.
 * The UI step saves any country code found and refreshes the view.
 */
package com.callator.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks;
import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.internal.main.AccountManager2;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the registration screen on the country the server finds for the device's address (the
 * SDK's country by IP), unless a country was chosen before.
 */
class ConfigTask extends AsyncTask<Void, Void, Country> {
    private final RegistrationActivity activity;

    ConfigTask(RegistrationActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Country doInBackground(Void... params) {
        if (!TextUtils.isEmpty(activity.preferenceStore.getAccountSettings().getCountryIsoCode())) {
            return null;
        }
        // The one-element array and the latch carry the callback's result back to this thread;
        // both callbacks count down, so the wait ends on success or on error.
        final Country[] found = new Country[1];
        final CountDownLatch done = new CountDownLatch(1);
        AccountManager2.getInstance().identifyCountry(new Callbacks.GenericCallback<Country>() {
            @Override
            public void onSuccess(Country country) {
                found[0] = country;
                done.countDown();
            }

            @Override
            public void onError(int error, String text) {
                done.countDown();
            }
        });
        try {
            // Waits at most 30 seconds; on timeout found[0] can still be null, which onPostExecute
            // treats as no country.
            done.await(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return null;
        }
        return found[0];
    }

    @Override
    protected void onPostExecute(Country country) {
        if (country == null || TextUtils.isEmpty(country.getCountryCode()) || activity.isFinishing()) {
            return;
        }
        activity.preferenceStore.getAccountSettings().setCountryIsoCode(country.getCountryCode());
        activity.updateView(true);
    }
}
