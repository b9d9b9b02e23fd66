/*
 * Serves account data to the SDK: balance, expiry date, top-up offers, per-minute calling rates
 * and number invitations, plus two award broadcasts. getCredit, getExpiryDate and fetchTopUps
 * return what SdkSettings or a store already holds at once. Each also starts a thread that asks
 * the server through RestClient and reports to the caller's callback from that thread. Rate
 * lookups go from queryRates to resolveRates, which reads the static priceCache (filled from
 * DestinationRateDao) and either answers at once or hands off to queuePriceLookup. That method
 * guards loadingCountries, loadedCountries and pendingCallbacks with the pendingCallbacks lock, so
 * only one server fetch per country runs at a time, and it runs the waiting deliveries when that
 * fetch returns.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.MessagingService.ConversationListCallback;
import com.zalteria.sdk.android.MessagingService.ItemCallback;
import com.zalteria.sdk.android.MessagingService.StatsCallback;
import com.zalteria.sdk.android.MessagingService.TimeCallback;
import com.zalteria.sdk.android.ZKBroadcast;
import com.zalteria.sdk.android.Callbacks.GenericCallback;
import com.zalteria.sdk.android.Callbacks.VoidCallback;
import com.zalteria.sdk.android.internal.api.HttpClient.HttpResponse;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper.PhoneNumberInfo;
import com.zalteria.sdk.android.internal.api.response.Ports;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.innerapi.ChatApi;
import com.zalteria.sdk.android.internal.innerapi.ChatApi.RegistrationType;
import com.zalteria.sdk.android.internal.innerapi.model.ArchivedChat;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.internal.innerapi.model.LocationInfo;
import com.zalteria.sdk.android.internal.innerapi.model.MemberInfo;
import com.zalteria.sdk.android.internal.main.ExecutorProvider;
import com.zalteria.sdk.android.internal.main.chat.DestinationRateDao;
import com.zalteria.sdk.android.internal.main.chat.PendingInvitationDao;
import com.zalteria.sdk.android.internal.main.chat.TopUpStore;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.calllog.Reading;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service class to interact with user's account
 */
public class AccountService
{

    protected static final String TAG = AccountService.class.getSimpleName();

    /**
     * Used to cache the rates between different countries.
     * The first key is the country iso the prices were loaded for.
     * The second key is the country iso of each priced destination.
     */
    private static HashMap<String, HashMap<String, Location>> priceCache =
            new HashMap<String, HashMap<String, Location>>();

    /**
     * Countries whose prices were fetched in this process, or claimed by a refresh-only lookup. A
     * lookup with a null callback stops early for a country already listed, and nothing in this
     * class removes entries.
     */
    private static ArrayList<String> loadedCountries = new ArrayList<String>();

    /**
     * Countries with a server fetch in progress. A lookup that finds its country here only queues
     * its delivery and lets the running fetch release it.
     */
    private static ArrayList<String> loadingCountries = new ArrayList<String>();

    /**
     * Deliveries waiting for the price fetch of their country, each with its own number and phone
     * info. Their callbacks are held weakly, so a callback whose referent was collected gets null
     * from get(), and deliverRates ignores it. Lookup threads use it and the two country lists
     * under its lock.
     */
    private static HashMap<String, ArrayList<Runnable>> pendingCallbacks =
            new HashMap<String, ArrayList<Runnable>>();

    /**
     * Access credit for current account
     * 
     * @param context
     *            The application context
     * @param accountIdentifier
     *            Must not be null
     * @param callback
     *            The callback which will be invoked with the result
     * @return The credit, as the usual Reading abstraction. If it is not there, then null is
     *         returned & a request is sent to see if we don't have it at a later moment.
     */
    public static Reading getCredit(final Context context, String accountIdentifier,
            final ItemCallback callback)
    {
        // check parameters
        if (null == context || accountIdentifier == null || null == callback)
        {
            // With a missing argument no thread starts, the callback is not called and null is
            // returned, even if a balance is stored.
            return null;
        }
        // The thread starts before the cached value is read below, and each path in run() ends in
        // a single onResult call on that thread.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                RestClient client = new RestClient(context);
                // Every failure path below (no response, a non-200 status, an empty body, bad JSON
                // or an unparseable expiry) reports code 101 with a null reading.
                HttpResponse response = client.getBalance();

                if (null == response)
                {
                    callback.onResult(101, null);
                    return;
                }
                if (response.statusCode != 200)
                {
                    callback.onResult(101, null);
                    return;
                }
                if (TextUtils.isEmpty(response.body))
                {
                    callback.onResult(101, null);
                    return;
                }

                try
                {
                    JSONObject obj = new JSONObject(response.body);
                    // optString yields an empty string for a missing key, so such a body still
                    // builds a Reading and stores empty values, and the cached branch at the end
                    // then returns null on later calls.
                    String value = obj.optString("balance");
                    String currency = obj.optString("currency");
                    String expDate = obj.optString("expiry");
                    Reading reading = new Reading(value, currency, 0);

                    // persist the value
                    SdkSettings.getInstance().setBalanceValue(value);
                    // The balance is stored before the expiry is parsed, so a bad expiry string
                    // still updates the stored value and currency even though the callback gets
                    // 101.
                    SdkSettings.getInstance().setBalanceCurrency(currency);

                    if (!TextUtils.isEmpty(expDate))
                    {
                        // The expiry must be a plain yyyy-MM-dd date. The parsed date becomes the
                        // reading's date and is stored for the cached return below and for
                        // getExpiryDate.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                                Locale.getDefault());
                        Date expirationDate = null;
                        try
                        {
                            expirationDate = sdf.parse(expDate);
                        }
                        catch (ParseException e)
                        {
                            callback.onResult(101, null);
                            return;
                        }
                        SdkSettings.getInstance().setBalanceExpireDate(expirationDate);
                        if (expirationDate != null)
                        {
                            reading.setDate(expirationDate);
                        }
                    }
                    callback.onResult(0, reading);
                }
                catch (JSONException e)
                {
                    callback.onResult(101, null);
                }
            }
        }, "read credit");
        thread.start();

        // This read runs on the caller's thread right after start(), so it may see the old balance
        // or, if the thread has already finished, the new one.
        String creditValue = SdkSettings.getInstance().getBalanceValue();
        String creditCurrency = SdkSettings.getInstance().getBalanceCurrency();
        // Both the stored value and the currency must be non-empty for a cached Reading to be
        // returned; otherwise the caller has only the callback to wait for.
        if (!TextUtils.isEmpty(creditCurrency) && !TextUtils.isEmpty(creditValue))
        {
            Reading reading = new Reading(creditValue, creditCurrency, 0);
            Date date = SdkSettings.getInstance().getBalanceExpireDate();
            if (date != null)
            {
                reading.setDate(date);
            }
            return reading;
        }

        return null;
    }

    /**
     * Return the locally stored transaction history
     * 
     * @param type
     *            Not used
     * @param callback
     *            Not used
     * @return The stored transaction history
     */
    public static ArrayList<LocationInfo> getProducts(int type,
            GenericCallback<ArrayList<LocationInfo>> callback)
    {
        return getCachedProducts(callback);
    }

    /**
     * Provide the transaction history already in local storage.
     * 
     * @return The stored transaction history
     */
    private static ArrayList<LocationInfo> getCachedProducts(
            GenericCallback<ArrayList<LocationInfo>> cbk)
    {
        return SdkSettings.getInstance().getSasTransHistory();
    }

    /**
     * Fetch the calling prices for one specific country
     * 
     * @param countryISO
     *            The country for which the prices are retrieved
     * @return The stored prices
     */
    public static ArrayList<Location> getCallingPrices(String countryISO)
    {
        // Reads only rates saved by earlier fetches; fetchCallingPrices or queryRates is what
        // triggers a server request.
        return getStoredCallingPrices(countryISO);
    }

    /**
     * Get the top-ups available
     * 
     * @param currency
     *            The currency for which the top-up generation should be done
     * @param callback
     *            The callback to be invoked with the top-ups, called from a background thread.
     * @return The top-ups already stored for the currency parameter.
     */
    public static ArrayList<ChatDetails> fetchTopUps(final String currency,
            final ChatApi.ChatListCallback callback)
    {
        // The currency check happens inside the thread, so even an empty currency gets its
        // callback on a background thread.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (TextUtils.isEmpty(currency))
                {
                    // An empty currency is answered with an empty list and no request is sent.
                    ArrayList<ChatDetails> items = new ArrayList<ChatDetails>(0);
                    callback.onSuccess(items);
                    return;
                }

                RestClient client = new RestClient(ZalteriaSdk.getContext());
                // The request carries no currency, and the fetched items go to the callback
                // unfiltered; only the returned cached list is limited to the currency.
                HttpResponse response = client.getProducts();
                if (response == null || response.statusCode != 200)
                {
                    return;
                }

                String body = response.body;

                // no body
                if (TextUtils.isEmpty(body))
                {
                    callback.onError(107, "Intended error.");
                    return;
                }

                try
                {
                    JSONObject jsonBase = new JSONObject(body);
                    // optInt gives 0 for a missing result field, so a body without one counts as
                    // success as long as it has a products array.
                    int result = jsonBase.optInt("result");
                    if (result == 0)
                    {
                        JSONArray jsonArr = jsonBase.optJSONArray("products");
                        if (jsonArr != null)
                        {
                            int nbrItems = jsonArr.length();
                            ArrayList<ChatDetails> items = new ArrayList<ChatDetails>(nbrItems);
                            for (int jj = 0; jj < nbrItems; jj++)
                            {
                                // getString throws when any of the five fields is missing, so the
                                // catch below reports 107 and one bad item loses the whole list.
                                JSONObject jsonItem = jsonArr.getJSONObject(jj);
                                String id = jsonItem.getString("id");
                                String sDescription = jsonItem.getString("description");
                                String sCurrency = jsonItem.getString("currency");
                                String sValue = jsonItem.getString("value");
                                String sBonusPercent = jsonItem.getString("bonusPercent");
                                ChatDetails topup = new ChatDetails();
                                topup.setId(id);
                                topup.setDescription(sDescription);
                                topup.setCurrency(sCurrency);
                                topup.setValue(sValue);
                                // the bonus percent goes where TopUpStore puts its bonusPercent
                                topup.setTopic(sBonusPercent);
                                items.add(topup);
                            }
                            callback.onSuccess(items);
                        }
                        else
                        {
                            callback.onError(107,
                                    "Intended error.");
                        }
                    }
                    else
                    {
                        // report the error
                        callback.onError(107, "Intended error.");
                    }
                }
                catch (JSONException e)
                {
                    callback.onError(107, "Intended error.");
                    return;
                }
            }
        }, "read top_ups");

        // The thread does not write fetched items to TopUpStore, so the cached list returned next
        // is read from the store as it was before this fetch.
        thread.start();

        // return the stored top-ups
        return getCachedTopUps(currency);
    }

    /**
     * Parse a json object to retrieve a collection of call price per minute
     * 
     * @param input
     *            The input
     * @return The parsed prices, or null on a parse error
     */
    private static ArrayList<Location> parseCallingPrices(JSONObject input)
    {
        if (null == input)
        {
            // Callers read null as a parse failure, unlike an empty list.
            return null;
        }

        ArrayList<Location> rates = new ArrayList<Location>();
        String resp = input.toString();
        if (TextUtils.isEmpty(resp))
        {
            return rates;
        }

        ResponseParser parser = new ResponseParser();
        try
        {
            // Each country entry needs countryISOCode and a prices array; a missing one throws
            // JSONException and the whole parse yields null.
            JSONArray items = parser.getCountries(input);

            int count = items.length();
            for (int i = 0; i < count; i++)
            {
                Location location = new Location();
                // get a item
                JSONObject countryPrice = items.getJSONObject(i);

                String isoCode = countryPrice.getString("countryISOCode");
                JSONArray prices = countryPrice.getJSONArray("prices");

                // The destination country ISO becomes the Location name, which cacheCallingPrices
                // later uses as the map key.
                location.setName(isoCode);
                int nbrPrices = prices.length();
                boolean fixed = false;
                boolean mobile = false;
                for (int j = 0; j < nbrPrices; j++)
                {
                    JSONObject price = prices.getJSONObject(j);
                    String destinationType = price.getString("destinationType");

                    // Location fields carry the prices: latitude holds the FIXED price and
                    // longitude the MOBILE price, matched case-insensitively. Other destination
                    // types are ignored, and a repeated type overwrites the earlier value.
                    if ("FIXED".equalsIgnoreCase(destinationType))
                    {
                        // A non-numeric price string throws NumberFormatException, which the
                        // JSONException catch below does not handle.
                        float fxVal = Float.parseFloat(price.getString("price"));
                        location.setLatitude(fxVal);
                        fixed = true;
                    }
                    else if ("MOBILE".equalsIgnoreCase(destinationType))
                    {
                        float mblVal = Float.parseFloat(price.getString("price"));
                        location.setLongitude(mblVal);
                        mobile = true;
                    }
                }

                // Only countries with both prices are kept. For example, FIXED "0.02" and MOBILE
                // "0.10" give latitude 0.02 and longitude 0.10, while a country with only a FIXED
                // entry is dropped.
                if (fixed && mobile)
                {
                    rates.add(location);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return rates;
    }

    /**
     * Returns the stored expiry from SdkSettings at once, or null, and refreshes it in a
     * background thread that reports to the callback.
     */
    public static Date getExpiryDate(final Context context, final TimeCallback callback)
    {
        // return immediately the expiration date
        // notify the user in the background if there is something new

        Date expirationDate = null;
        if (null == context || null == callback)
        {
            // A missing context or callback returns null without starting a thread, even if an
            // expiry is stored.
            return expirationDate;
        }

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String expDate = null;

                RestClient client = new RestClient(context);
                // This endpoint returns a parsed JSONObject rather than an HttpResponse, so the
                // status and content come from ResponseParser.
                JSONObject response = client.getExpirationTime(SdkSettings.getInstance()
                        .getAccountInfo());

                if (null == response)
                {
                    callback.onResult(101, null);
                    return;
                }

                // parse the response
                String textResponse = response.toString();
                if (!TextUtils.isEmpty(textResponse))
                {
                    ResponseParser parser = new ResponseParser();
                    String code = parser.getStatusCodeString(response);

                    // Only status "0000" reads expirationTime from the content. A status equal to
                    // Ports.primaryPortString reports 104, and any other status leaves expDate
                    // null.
                    if (code.equals("0000"))
                    {
                        try
                        {
                            JSONObject content = parser.getContent(response);
                            expDate = content.getString("expirationTime");
                        }
                        catch (JSONException e)
                        {
                            callback.onResult(101, null);
                        }
                    }
                    else if (code.equals(Ports.primaryPortString))
                    {
                        callback.onResult(104, null);
                    }
                }

                // Parse the results
                if (null != expDate)
                {
                    // The full string must match this date-time pattern. A mismatch reports 101
                    // and leaves the stored expiry unchanged; only a parsed value is stored and
                    // passed with code 0.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss",
                            Locale.getDefault());
                    Date exp = null;
                    try
                    {
                        exp = formatter.parse(expDate);
                    }
                    catch (ParseException e)
                    {
                        callback.onResult(101, null);
                        return;
                    }
                    SdkSettings.getInstance().setBalanceExpireDate(exp);
                    callback.onResult(0, exp);
                    return;
                }
                callback.onResult(101, null);
            }
        }, "read expire date");
        thread.start();

        // return the one from cache or null
        expirationDate = SdkSettings.getInstance().getBalanceExpireDate();
        // As in getCredit, this read follows thread.start(), so it may already see a value the
        // thread has just stored.
        return expirationDate;
    }

    /**
     * Top-up requests are not sent; this method has no effect.
     */
    public static void requestTopUp(final RegistrationType target, final String productId,
            final String extraData, final GenericCallback<MemberInfo> listener)
    {
    }

    /**
     * user.normalizedNumbers is split on commas, matching the comma-joined string inviteNumbers
     * stores. user.id identifies the entry in PendingInvitationDao.
     */
    public static void syncSubscription(final ArchivedChat user)
    {
        if (null == user)
        {
            return;
        }
        if (TextUtils.isEmpty(user.normalizedNumbers))
        {
            return;
        }

        String[] nbrArray = user.normalizedNumbers.split(",");
        if (null == nbrArray)
        {
            // nothing to send, drop the entry
            PendingInvitationDao.getInstance().deleteById(user.id);
            return;
        }
        List<String> numbers = new ArrayList<String>();
        for (String num : nbrArray)
        {
            numbers.add(num);
        }

        // String.split drops trailing empty strings, so a value of just "," yields no numbers and
        // returns here without touching the DAO entry.
        if (numbers.size() == 0)
        {
            return;
        }

        // On success the pending entry is deleted by user.id. On error only its attempt is
        // recorded, so the entry stays for a later sync.
        sendInvites(numbers, new VoidCallback()
        {
            @Override
            public void onSuccess()
            {
                // remove the entry from the Dao store
                PendingInvitationDao.getInstance().deleteById(user.id);
            }

            @Override
            public void onError(int code, String error)
            {
                // record the failed attempt
                PendingInvitationDao.getInstance().recordAttempt(user.id);
            }
        });
    }

    /**
     * Fetches the rates for iso from the server on a new thread, saves them to DestinationRateDao
     * and passes them to callback.onSuccess. A null result from the fetch becomes
     * EB_INTERNAL_ERROR.
     */
    public static void fetchCallingPrices(final String iso, final ConversationListCallback callback)
    {
        if (TextUtils.isEmpty(iso))
        {
            // An empty iso is rejected on the caller's thread, before any thread starts.
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER,
                    ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER));
            return;
        }
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                ArrayList<Location> rates = fetchCallingPricesFromServer(iso);
                if (rates == null)
                {
                    callback.onError(ErrorCodes.EB_INTERNAL_ERROR,
                            ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR));
                }
                else
                {
                    // Saving does not touch priceCache; resolveRates sees these rates only when
                    // cacheCallingPrices reloads that country from the DAO.
                    DestinationRateDao.getInstance().saveRates(iso, rates);
                    callback.onSuccess(rates);
                }
            }
        };

        Thread thread = new Thread(runnable, "Reading calling prices");
        thread.start();
    }

    /**
     * Looks up the calling rates for a number asynchronously. Does nothing without a callback.
     */
    public static void queryRates(final String toNumberE164, final String toCountryISO,
            final StatsCallback callback, final boolean onlyForFree)
    {
        // The work runs on the shared executor from ExecutorProvider, so every check and any error
        // callback happens on that executor's thread.
        if (null != callback)
        {
            Runnable runnable = new Runnable()
            {

                @Override
                public void run()
                {
                    resolveRates(toNumberE164, toCountryISO, callback, onlyForFree);
                }
            };

            ExecutorProvider.getExecutor().submit(runnable);
        }
    }

    /**
     * Invites a batch of numbers
     * 
     * @param numbers
     *            The numbers. Each is converted with
     *            {@link PhoneNumberHelper#toBareNumber(String)}; empty results are skipped.
     */
    public static void inviteNumbers(List<String> numbers)
    {
        if (numbers == null || numbers.isEmpty())
        {
            return;
        }

        final List<String> numbersE164 = new ArrayList<String>(numbers.size());
        for (String number : numbers)
        {
            // Numbers that convert to an empty result are dropped, so the batch may shrink or
            // become empty.
            String phone = PhoneNumberHelper.toBareNumber(number);
            if (!TextUtils.isEmpty(phone))
            {
                numbersE164.add(phone);
            }
        }

        if (numbersE164.isEmpty())
        {
            // don't do anything at all
            return;
        }

        // store the numbers if the invitation fails
        sendInvites(numbersE164, new VoidCallback()
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onError(int code, String error)
            {
                // On failure the whole converted batch is stored as one comma-joined entry:
                // numbers 111 and 222 become "111,222", the form syncSubscription splits again.
                PendingInvitationDao dao = PendingInvitationDao.getInstance();
                StringBuffer numbersAsStr = new StringBuffer();
                int size = numbersE164.size();
                for (int index = 0; index < size; index++)
                {
                    numbersAsStr.append(numbersE164.get(index));
                    if (index < (size - 1))
                    {
                        numbersAsStr.append(",");
                    }
                }
                dao.insert(numbersAsStr.toString());
            }
        });
    }

    private static void sendInvites(final List<String> numbersE164, final VoidCallback callback)
    {
        // A null or empty list returns at once.
        if (null == numbersE164 || numbersE164.size() <= 0)
        {
            return;
        }

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // no request is sent and the callback is not invoked
            }
        }, "invite");
        thread.start();
    }

    /**
     * Returns what DestinationRateDao holds under countryISO, the same key fetchCallingPrices and
     * refreshCallingPrices save with; no request is made.
     */
    public static ArrayList<Location> getStoredCallingPrices(String countryISO)
    {
        return DestinationRateDao.getInstance().getRatesByCurrency(countryISO);
    }

    /**
     * Runs one lookup on a new thread. With a callback it queues a delivery for iso; with a null
     * callback it is a background refresh. Either way it starts a server fetch only if none is in
     * progress for iso.
     */
    private static void queuePriceLookup(final String toNumber, final String iso,
            final StatsCallback callback, final boolean forFree, final PhoneNumberInfo phoneInfo)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (null == callback)
                {
                    // A refresh-only call stops here once the country is in loadedCountries, so
                    // refresh-only calls trigger at most one fetch per country while the process
                    // lives. The country is marked before fetching so parallel refresh-only calls
                    // do not repeat it.
                    synchronized (pendingCallbacks)
                    {
                        if (loadedCountries.contains(iso))
                        {
                            return;
                        }
                        loadedCountries.add(iso);
                    }
                }
                else
                {
                    // Each delivery keeps its own number, forFree flag and phone info, so callers
                    // waiting on the same country each get their own answer.
                    final WeakReference<StatsCallback> weak = new WeakReference<StatsCallback>(callback);
                    synchronized (pendingCallbacks)
                    {
                        ArrayList<Runnable> waiting = pendingCallbacks.get(iso);
                        if (null == waiting)
                        {
                            waiting = new ArrayList<Runnable>();
                            pendingCallbacks.put(iso, waiting);
                        }
                        waiting.add(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                deliverRates(toNumber, iso, weak.get(), forFree, phoneInfo);
                            }
                        });
                    }
                }

                boolean fetch;
                synchronized (pendingCallbacks)
                {
                    // Checking and adding under one lock lets only the first thread for a country
                    // fetch; later threads leave their delivery queued for that fetch to run.
                    fetch = !loadingCountries.contains(iso);
                    if (fetch)
                    {
                        loadingCountries.add(iso);
                    }
                }
                if (fetch)
                {
                    // The network call runs outside the lock, so lookups for other countries can
                    // queue meanwhile.
                    refreshCallingPrices(iso);
                    synchronized (pendingCallbacks)
                    {
                        loadingCountries.remove(iso);
                        loadedCountries.add(iso);

                        // release the callbacks which wait for this country's prices, each with
                        // its own number
                        ArrayList<Runnable> waiting = pendingCallbacks.remove(iso);
                        if (null != waiting)
                        {
                            for (Runnable delivery : waiting)
                            {
                                delivery.run();
                            }
                        }
                    }
                }
            }
        });

        thread.start();
    }

    public static ArrayList<ChatDetails> getCachedTopUps(String currency)
    {
        // Reads TopUpStore by currency only; no request is made.
        return TopUpStore.getInstance().findTopUpsByCurrency(currency);
    }

    /**
     * Resolve the rates for the given number and report them to the stats callback
     * 
     * @param toNumber
     *            The number we want to resolve the stats
     * @param iso
     *            The country ISO whose prices are looked up
     * @param callback
     *            The callback which receives the result
     * @param onlyForFree
     *            true if both prices are reported for numbers of unknown type
     */
    private static void resolveRates(final String toNumber, final String iso,
            final StatsCallback callback, final boolean onlyForFree)
    {
        // This runs on the executor thread, so these errors reach the callback there rather than
        // on the caller of queryRates.
        if (TextUtils.isEmpty(toNumber) || TextUtils.isEmpty(iso))
        {
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER,
                    ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER));
            return;
        }

        PhoneNumberInfo phoneInfo = new PhoneNumberInfo();
        // formatNumberWithInfo fills phoneInfo, whose countryIso and numberType pick the price in
        // deliverRates.
        PhoneNumberHelper.formatNumberWithInfo(toNumber, phoneInfo);
        if (!phoneInfo.valid)
        {
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER,
                    ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER));
            return;
        }

        // check if there are prices for this iso
        if (!priceCache.containsKey(iso))
        {
            // add to cache
            int nbrElements = cacheCallingPrices(iso);

            // With nothing stored for iso, the callback waits in queuePriceLookup for the server.
            // Otherwise it is answered now from the stored rates and a refresh-only lookup is
            // queued with a null callback.
            if (nbrElements <= 0)
            {
                // queue the calling prices to be retrieved
                queuePriceLookup(toNumber, iso, callback, onlyForFree, phoneInfo);
            }
            else
            {
                // the stats already exists, but we still want to update
                // the cache with some new values in order to update
                // the result or not
                deliverRates(toNumber, iso, callback, onlyForFree, phoneInfo);
                queuePriceLookup(toNumber, iso, null, onlyForFree, phoneInfo);
            }
        }
        else
        {
            // the stats already exists, but we still want to update
            // the cache with some new values in order to update
            // the result or not
            deliverRates(toNumber, iso, callback, onlyForFree, phoneInfo);
            // The refresh-only lookup stops early once the country is in loadedCountries. After
            // the first refresh this branch answers only from priceCache, which is reloaded only
            // when refreshCallingPrices saves rows.
            queuePriceLookup(toNumber, iso, null, onlyForFree, phoneInfo);
        }
    }

    /**
     * Builds the rate list for the number from priceCache and calls onSuccess whenever a callback
     * is given, even with an empty list. A null callback, including a collected weak reference
     * from a queued delivery, does nothing.
     */
    private static void deliverRates(String toNumberE164, String iso,
            final StatsCallback callback, boolean onlyForFree, PhoneNumberInfo phoneInfo)
    {
        if (null != callback)
        {
            // compute the current price
            boolean isSelfCall = phoneInfo.countryIso.equals(SdkSettings.getInstance()
                    .getCountryIso());
            ArrayList<Float> ratesResult = new ArrayList<Float>(0);

            // The outer key is the country the prices were loaded for, and the inner key is the
            // dialled number's country; a missing entry at either level leaves the list empty.
            HashMap<String, Location> countryStats = priceCache.get(iso);
            if (null != countryStats)
            {
                if (countryStats.containsKey(phoneInfo.countryIso))
                {
                    ratesResult = new ArrayList<Float>(2);
                    Location stats = countryStats.get(phoneInfo.countryIso);
                    if (null != stats)
                    {
                        float mobileValue;
                        float fixedValue;
                        // LANDLINE gives [fixed] and MOBILE gives [mobile]. UNKNOWN gives both,
                        // sorted ascending, only when onlyForFree is true: mobile 0.10 and fixed
                        // 0.02 give [0.02, 0.10]. Otherwise, and for any other type, the list
                        // stays empty.
                        switch (phoneInfo.numberType)
                        {
                            case LANDLINE:
                                fixedValue = stats.getLatitude();
                                ratesResult.add(fixedValue);
                                break;
                            case MOBILE:
                                mobileValue = stats.getLongitude();
                                ratesResult.add(mobileValue);
                                break;
                            case UNKNOWN:
                                if (onlyForFree)
                                {
                                    mobileValue = stats.getLongitude();
                                    fixedValue = stats.getLatitude();
                                    ratesResult.add(mobileValue);
                                    ratesResult.add(fixedValue);
                                    Collections.sort(ratesResult);
                                }
                                break;
                        }
                    }
                }
            }

            callback.onSuccess(ratesResult, phoneInfo.countryIso, isSelfCall, phoneInfo.numberType,
                    iso, toNumberE164);
        }
    }

    /**
     * Notify the broadcast receivers that the award details were updated
     */
    public static void sendAwardDetailUpdatedBroadcast()
    {

        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        // The cast picks putExtra's Parcelable overload for the broadcast type value.
        intent.putExtra("broadcastType",
                (Parcelable) ZKBroadcast.ZKBroadcastType.AwardDetailUpdated);
        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), intent);
    }

    /**
     * Notify the broadcast receivers about a received award
     * 
     * @param awardId
     *            The award text sent with the broadcast
     */
    public static void sendAwardReceivedBroadcast(String awardId)
    {
        // A null or empty award text sends nothing.
        if (TextUtils.isEmpty(awardId))
        {
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.zalteria.sdk.android.action.BROADCAST");
        intent.putExtra("broadcastType", (Parcelable) ZKBroadcast.ZKBroadcastType.AwardReceived);
        intent.putExtra("param_award_text", awardId);
        BroadcastDispatcher.sendAppBroadcast(ZalteriaSdk.getContext(), intent);
    }

    /**
     * Returns null for no response, a non-200 status, an empty body or malformed JSON, which
     * reaches parseCallingPrices as null. An empty list means a valid body with no fully priced
     * country.
     */
    private static ArrayList<Location> fetchCallingPricesFromServer(String iso)
    {
        Context context = ZalteriaSdk.getContext();
        RestClient client = new RestClient(context);
        HttpResponse response = client.getCallPricePerMinute(iso,
                SdkSettings.getInstance().getAccountInfo());

        // check the response from server
        if (null == response)
        {
            return null;
        }
        if (response.statusCode != 200)
        {
            return null;
        }

        ArrayList<Location> fetchedPrices = null;
        String body = response.body;
        if (!TextUtils.isEmpty(body))
        {
            JSONObject jObj = null;
            try
            {
                jObj = new JSONObject(body);
            }
            catch (JSONException ignore)
            {
            }
            fetchedPrices = parseCallingPrices(jObj);
        }
        return fetchedPrices;
    }

    /**
     * Copies the stored rates for iso into priceCache and returns the number of keys. With nothing
     * stored it returns 0 and leaves priceCache unchanged.
     */
    private static int cacheCallingPrices(String iso)
    {
        ArrayList<Location> locations = getStoredCallingPrices(iso);
        if (null != locations && locations.size() > 0)
        {
            // cache the calling prices
            HashMap<String, Location> storedValue = new HashMap<String, Location>(locations.size());

            for (Location loc : locations)
            {
                // Keys are destination names; a repeated name keeps the last Location, so the
                // count can be below the list size.
                storedValue.put(loc.getName(), loc);
            }
            priceCache.put(iso, storedValue);

            return storedValue.size();
        }
        return 0;
    }

    /**
     * Fetches, saves through the DAO and, only when saveRates reports changed rows, reloads
     * priceCache from the DAO. Returns the cached count or 0.
     */
    private static int refreshCallingPrices(String iso)
    {
        ArrayList<Location> locations = fetchCallingPricesFromServer(iso);
        int modifiedRows = DestinationRateDao.getInstance().saveRates(iso, locations);
        if (modifiedRows > 0)
        {
            return cacheCallingPrices(iso);
        }
        return 0;
    }
}
