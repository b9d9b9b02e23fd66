/*
 * Works in one of three modes, set by which public constructor built it, and only that screen
 * field is non-null. doInBackground starts the matching SDK fetch; its callbacks fill a shared
 * list and count down a latch, and the task blocks until one fires or sixty seconds pass. A null
 * result stands for an error, a timeout or an interruption, and onPostExecute then finishes the
 * screen. Otherwise it stores the list on the screen and calls its setup method.
 */
package com.callator.android;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.callator.android.model.Country;
import com.callator.android.model.CountryItem;
import com.callator.android.util.AppStateManager;
import com.callator.android.util.Preferences;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.calllog.LabelPair;
import com.zalteria.sdk.android.internal.main.AccountManager2;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Loads the lists of the wheel screens from the server: the supported countries for the country
 * and change-number screens (the SDK's fetchSupportedCountries), the languages of the validation call
 * for the voice validation screen (fetchSupportedLanguages). The list goes into the screen's countries (its
 * languages on the voice validation screen), then the screen builds its wheel. A failed load
 * closes the screen.
 */
class LoadCountriesTask extends AsyncTask<String, Void, ArrayList> {
    /**
     * onPostExecute tests these fields in the order voice validation, change-username, then
     * country, so the country screen is the fallback.
     */
    private final ChangeUsernameActivity changeUsername;
    private final CountryActivity country;
    private final VoiceValidationCallActivity voiceValidation;

    LoadCountriesTask(ChangeUsernameActivity activity) {
        this(activity, null, null);
    }

    LoadCountriesTask(CountryActivity activity) {
        this(null, activity, null);
    }

    LoadCountriesTask(VoiceValidationCallActivity activity) {
        this(null, null, activity);
    }

    private LoadCountriesTask(ChangeUsernameActivity changeUsername, CountryActivity country,
            VoiceValidationCallActivity voiceValidation) {
        this.changeUsername = changeUsername;
        this.country = country;
        this.voiceValidation = voiceValidation;
    }

    @Override
    protected ArrayList doInBackground(String... params) {
        // The SDK callback may fill this on another thread; its countDown before the await returns
        // orders those writes ahead of the read below.
        final ArrayList list = new ArrayList();
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the anonymous callbacks set the success flag; it stays false on
        // error and on timeout.
        final boolean[] ok = new boolean[1];
        if (voiceValidation != null) {
            AccountManager2.getInstance().fetchSupportedLanguages(new MessagingService.MessageListCallback() {
                @Override
                public void onSuccess(ArrayList<LabelPair> languages) {
                    for (LabelPair language : languages) {
                        // Each language pair becomes a CountryItem built from its first and second
                        // values.
                        list.add(new CountryItem(language.getFirst(), language.getSecond()));
                    }
                    ok[0] = true;
                    done.countDown();
                }

                @Override
                public void onError(int error, String text) {
                    // An error releases the latch at once without setting ok, so the task returns
                    // null without waiting out the minute.
                    done.countDown();
                }
            });
        } else {
            AccountManager2.getInstance().fetchSupportedCountries(new MessagingService.CallListCallback() {
                @Override
                public void onSuccess(ArrayList<com.zalteria.sdk.android.calllog.Country> countries) {
                    for (com.zalteria.sdk.android.calllog.Country c : countries) {
                        list.add(new Country(c));
                    }
                    ok[0] = true;
                    done.countDown();
                }

                @Override
                public void onError(int error, String text) {
                    done.countDown();
                }
            });
        }
        try {
            // The boolean from await is ignored: after a timeout ok[0] is still false unless
            // success arrived, so the null path covers it.
            done.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait is treated like a failed load, so the screen is closed.
            return null;
        }
        // The raw list holds CountryItem objects for languages or Country objects for countries,
        // depending on the branch.
        return ok[0] ? list : null;
    }

    @Override
    protected void onPostExecute(ArrayList list) {
        if (voiceValidation != null) {
            // Runs only on the voice validation path and before the failure check, so it happens
            // whether or not the load succeeded.
            AppStateManager.release();
            // A screen that is already finishing gets finish() rather than a wheel built on a
            // closing window.
            if (list == null || voiceValidation.isFinishing()) {
                voiceValidation.finish();
                return;
            }
            voiceValidation.languages = list;
            voiceValidation.initWheel();
        } else if (changeUsername != null) {
            if (list == null || changeUsername.isFinishing()) {
                changeUsername.finish();
                return;
            }
            changeUsername.countries = list;
            String iso = new Preferences(changeUsername).getAccountSettings().getCountryIsoCode();
            // A missing or empty stored ISO code is held as null.
            changeUsername.countryIso = TextUtils.isEmpty(iso) ? null : iso;
            changeUsername.initViews();
        } else {
            // This branch relies on country being set, which holds whenever neither of the other
            // two constructors was used.
            if (list == null || country.isFinishing()) {
                country.finish();
                return;
            }
            country.countries = list;
            country.initView();
        }
    }
}
