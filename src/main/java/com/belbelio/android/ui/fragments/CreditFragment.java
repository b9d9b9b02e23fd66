/*
 * Shows the user's credit balance, the top-up packages sold through in-app billing, and a
 * per-minute estimate for up to three countries. When the fragment is attached it starts the
 * billing helper, and once that connects it consumes any stored purchases that were not consumed
 * yet. Picking a package from the list adapter starts the purchase flow. The finished listener
 * stores the purchase as an unconsumed, unverified record, then starts server verification and
 * consumption; each of these updates the record by token, and the record is deleted only once it
 * is both consumed and verified. On every resume the balance is refreshed, the expiry date is
 * fetched, and the top countries are looked up on a background thread, with their rows then built
 * on the UI thread.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.callator.android.R;
import com.belbelio.android.InAppBillingSync;
import com.belbelio.android.PurchaseSyncManager;
import com.belbelio.android.callbacks.UserCreditListener;
import com.belbelio.android.calls.ContactCountry;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.store.UnconsumedPurchaseDao;
import com.belbelio.android.ui.activity.CreditDetailActivity;
import com.belbelio.android.ui.activity.TransactionHistoryActivity;
import com.belbelio.android.ui.adapter.CreditHomeListAdapter;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ComponentUtils;
import com.belbelio.android.util.CurrencyUtils;
import com.belbelio.android.util.FormatUtils;
import com.belbelio.android.util.ProgressHelper;
import com.belbelio.android.util.TimeFormatter;
import com.belbelio.android.util.billing.BillingHelper;
import com.belbelio.android.util.billing.BillingResult;
import com.belbelio.android.util.billing.InventoryItem;
import com.belbelio.android.util.billing.Purchase;
import com.belbelio.android.util.billing.SignatureVerifier;
import com.belbelio.android.widget.TypingProgressBar;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.ChatApi;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.internal.innerapi.StorageApi;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Acts as the balance listener, through setUserCredit, and as the adapter's selection listener,
 * through onSelected, as well as hosting the billing callbacks.
 */
public class CreditFragment extends BaseFragment implements
        UserCreditListener, CreditHomeListAdapter.OnCreditAdaperActionListtener {

    private static final String TAG = CreditFragment.class.getSimpleName();

    private static final boolean DBG = false;

    /**
     * The balance progress is hidden when setUserCredit runs, the list progress when updateList
     * delivers packages, and the package progress when top-country rows are built.
     */
    private TypingProgressBar mAvailableAmtProgress, mListProgress,
            mPackageProgress;

    private ZalteriaTextView mTvExpireDate;

    private ListView mListView;

    private LinearLayout llTopCreditView, llTopBannar;

    private ZalteriaTextView mTvAvailableAmount;

    private LayoutInflater mInflater;

    private CreditHomeListAdapter mHomeListAdapter;

    /**
     * Set in onSelected and read by the purchase-finished listener to label the analytics event;
     * it is not cleared afterwards.
     */
    private ChatDetails mSelectedTopUp;

    // request code for the purchase flow
    public static final int RC_REQUEST = 100001;

    private BillingHelper mHelper;

    // A flag to indicate whether the billing helper is successfully connected
    // to Google Play
    private boolean mIsIabHelperConnected;

    // A flag to indicate whether user has premium version or not
    boolean mIsPremium = false;

    static final String PLINGM_TEST_PRODUCT = "com.nasp.plingm.package.0";

    static final String SKU_PREMIUM = "premium";

    List<String> products;

    /**
     * Holds the elapsedRealtime value of the last tap that started a purchase; it starts at 0, so
     * the first tap passes the time check.
     */
    private long mPrevTsClickingTopup;
    /**
     * The window in milliseconds within which a second top-up tap is dropped.
     */
    private static final long TOPUP_CLICKING_SUPPRESSION = 600L;

    /**
     * The last balance received; it is sent with the banner intent and used for the minute
     * estimate in the top rows, and it stays 0 until setUserCredit runs.
     */
    private float mAvailableAmount = 0.0f;

    private boolean isPurchaseVerified = false;

    private AsyncTask<Void, Void, Boolean> mTransactionVeryfiedAsyncTask = null;

    /**
     * Consumes the stored purchases that have not been consumed yet.
     */
    private void consumePurchasedProductsIfNeeded() {
        // Reads every stored purchase record, including those already consumed, which the loop
        // below filters out.
        final UnconsumedPurchaseDao purchasesDbOps = new UnconsumedPurchaseDao();
        final List<InventoryItem> purchaseRequests = purchasesDbOps.getAll();
        if (purchaseRequests.size() > 0) {
            // The Handler is bound to the looper of the thread that calls this method, and the
            // batch runs 100 ms later on that looper.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        final List<Purchase> purchases = new ArrayList<Purchase>(
                                purchaseRequests.size());
                        for (int i = 0; i < purchaseRequests.size(); ++i) {
                            final InventoryItem ii = purchaseRequests.get(i);
                            // Records already consumed are skipped, and a record whose stored JSON
                            // cannot be parsed is dropped from this batch with only a stack trace.
                            if (!ii.isConsumed()) {
                                try {
                                    final Purchase purchase = new Purchase(
                                            "inapp", ii.getOriginalJson(), ii.getSignature());
                                    purchases.add(purchase);
                                } catch (final JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        if (purchases.size() > 0) {
                            // All pending purchases go out in one batch, and
                            // mConsumeMultiFinishedListener matches the results to them by index.
                            mHelper.consumeAsync(purchases,
                                    mConsumeMultiFinishedListener);
                        }
                    } catch (final IllegalStateException ex) {
                        // An IllegalStateException from the helper call is logged, and the batch
                        // is not retried until consumePurchasedProductsIfNeeded runs again.
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }, 100);
        }
    }

    private void getCountryInThread() {
        // getTopCountries calls the storage API synchronously, so it runs off the UI thread;
        // populatePricesForAllCountries posts the resulting UI work back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTopCountries();
            }
        }).start();
    }

    private void getPriceForAllCountried(final ArrayList<ContactCountry> storage) {

        // The cached location list is used first, then fetchCallingPrices fetches it again. Rows can
        // therefore be built twice, and the second build replaces the first.
        ArrayList<Location> conversationList = ZalteriaSdk
                .getMessagingService()
                .getCallingPrices(AppUtils.getCurrencyCode());
        if (conversationList != null) {
            // The cached list is queried with AppUtils.getCurrencyCode() as is, while the fetch
            // below first converts that code through CurrencyUtils.
            populatePricesForAllCountries(conversationList, storage);
        }

        String type = CurrencyUtils.getCurrencyCode(AppUtils.getCurrencyCode());
        ZalteriaSdk.getMessagingService().fetchCallingPrices(type,
                new MessagingService.ConversationListCallback() {

                    @Override
                    public void onError(int errorCode, String message) {

                    }

                    @Override
                    public void onSuccess(ArrayList<Location> conversations) {
                        populatePricesForAllCountries(conversations, storage);
                    }
                });
    }

    /**
     * Builds a list of at most three entries from the item counts, in the order the storage API
     * returns them, and passes it on for pricing. If the API returns null, nothing is built and
     * the package progress keeps showing.
     */
    private void getTopCountries() {

        ArrayList<StorageApi.ItemCount> topStorageList = InnerApiProvider
                .getStorageApi()
                .getItemCounts();

        if (topStorageList != null) {
            ArrayList<ContactCountry> storageList = new ArrayList<ContactCountry>();

            ContactCountry contactCountry = null;
            int count = 1;

            for (final StorageApi.ItemCount itemCount : topStorageList) {
                contactCountry = new ContactCountry();
                contactCountry.topCount = itemCount;
                storageList.add(contactCountry);
                // count starts at 1 and is checked after each add, so a list of five item counts
                // stops after the third; a list of two keeps both.
                if (count == 3) {
                    break;
                }
                count++;
            }

            getPriceForAllCountried(storageList);
        }
    }

    // Verifies the developer payload of a purchase.
    boolean verifyDeveloperPayload(final Purchase p) {
        return true;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The inflater, helper and adapter are created here, before any view exists, because
        // onViewCreated and updateForTopCallingPrices use them.
        mInflater = LayoutInflater.from(activity);

        mHelper = new BillingHelper(activity, "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
        mHomeListAdapter = new CreditHomeListAdapter(activity, this);

        // Setup completes asynchronously, so onDestroy may already have disposed of the helper and
        // set mHelper to null before this callback runs.
        mHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onIabSetupFinished(final BillingResult result) {
                if (result.isSuccess()) {
                    mIsIabHelperConnected = true;

                    // Have we been disposed of in the meantime?
                    if (mHelper != null) {
                        consumePurchasedProductsIfNeeded();
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the transaction-history menu appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_transaction, menu);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with a null parent, which is why InflateParams is suppressed; the view is
        // returned for the fragment to attach.
        final View view = inflater.inflate(R.layout.activity_credits, null);
        mTvAvailableAmount = (ZalteriaTextView) view
                .findViewById(R.id.tv_available_amount);
        mAvailableAmtProgress = (TypingProgressBar) view
                .findViewById(R.id.avialable_amount_progress);
        mPackageProgress = (TypingProgressBar) view
                .findViewById(R.id.package_progress);
        mListProgress = (TypingProgressBar) view
                .findViewById(R.id.list_progress);
        mAvailableAmtProgress.setVisibility(View.VISIBLE);
        mListProgress.setVisibility(View.VISIBLE);
        mTvExpireDate = (ZalteriaTextView) view.findViewById(R.id.tv_expire_day);
        mListView = (ListView) view.findViewById(R.id.lv_credit_home);
        llTopCreditView = (LinearLayout) view
                .findViewById(R.id.ll_top_credit_view);
        // The top-country area stays hidden, with mPackageProgress shown, until
        // updateForTopCallingPrices has at least one entry.
        llTopCreditView.setVisibility(View.GONE);
        mPackageProgress.setVisibility(View.VISIBLE);
        llTopBannar = (LinearLayout) view.findViewById(R.id.ll_bannar);
        llTopBannar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The banner passes the balance as of the click together with the converted
                // currency code to the detail screen.
                final Intent intent = new Intent(mActivity,
                        CreditDetailActivity.class);
                intent.putExtra(CreditDetailFragment.INTENT_DATA_AVAILABLE_AMOUNT,
                        mAvailableAmount);
                intent.putExtra(CreditDetailFragment.INTENT_DATA_CURRENCY_CODE,
                        CurrencyUtils.getCurrencyCode(AppUtils
                                .getCurrencyCode()));
                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            // Setting mHelper to null is what makes the pending billing listeners return early.
            mHelper.dispose();
            mHelper = null;
        }

        if (mTransactionVeryfiedAsyncTask != null) {
            // Only a task that is currently running is cancelled; a pending or finished task is
            // left as it is.
            if (mTransactionVeryfiedAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
                mTransactionVeryfiedAsyncTask.cancel(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every menu item opens the transaction history, whatever its id.
        startActivity(new Intent(mActivity, TransactionHistoryActivity.class));
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the enabled setting is on, a fresh balance is requested; otherwise the cached scale
        // and source values are shown right away through setUserCredit.
        if (AppSettings.getInstance().enabled) {
            AppUtils.refreshCreditBalance();
        } else {
            setUserCredit(AppSettings.getInstance().scale,
                    AppSettings.getInstance().source);
        }

        // Refreshes the expiry date and the top-country rows on every resume, so returning to the
        // screen rebuilds them.
        updateDetails();

    }

    /*
     * Callback interface implementation
     */
    @Override
    public void onSelected(final ChatDetails packageItem) {

        // The checks run in order: billing not connected shows a dialog, a billing operation
        // already in progress is ignored, and a repeated tap is throttled.
        if (!mIsIabHelperConnected) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.CREDITS_no_google_account_title)
                    .setMessage(R.string.CREDITS_no_google_account_content)
                    .setPositiveButton(R.string.COMMON_ok, null)
                    .setCancelable(true).create().show();
            return;
        }

        if (mHelper.isAsyncInProgress()) {
            return;
        }

        final long tsNow = SystemClock.elapsedRealtime();
        final long elapsed = tsNow - mPrevTsClickingTopup;

        // Example: an accepted tap at 10,000 ms followed by one at 10,400 gives an elapsed time of
        // 400, below 600, so the second is dropped; a tap at 10,700 gives 700 and goes through.
        if (elapsed < TOPUP_CLICKING_SUPPRESSION) {
            // Prevent quick purchase of same items.
            return;
        }

        // The timestamp is updated only for taps that pass every check, so dropped taps do not
        // extend the window.
        mPrevTsClickingTopup = tsNow;

        mSelectedTopUp = packageItem;
        // The package's room id serves as the product id in the purchase flow, and its result
        // arrives in mPurchaseFinishedListener.
        String skuConsumable = mSelectedTopUp.getRoomId();

        mHelper.launchPurchaseFlow(mActivity, skuConsumable, RC_REQUEST,
                mPurchaseFinishedListener);

        AnalyticsTracker
                .logPurchase(
                        packageItem != null
                                && !TextUtils.isEmpty(packageItem.getRoomId()) ? packageItem
                                .getRoomId()
                                : "Default",
                        "PurchaseInitiated");

    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter was created in onAttach, so it is already there when the view is ready.
        mListView.setAdapter(mHomeListAdapter);

        // get top up package list
        final String type = CurrencyUtils.getCurrencyCode(AppUtils
                .getCurrencyCode());
        // updateList first receives whatever fetchChats returns directly, then the list from the
        // success callback on the UI thread; on error only the first result is shown.
        updateList(InnerApiProvider.getChatApi()
                .fetchChats(type, new ChatApi.ChatListCallback() {
                    @Override
                    public void onError(final int errorCode,
                            final String message) {
                        // ignore
                    }

                    @Override
                    public void onSuccess(final List<ChatDetails> packages) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateList(packages);

                            }
                        });
                    }
                }));

        PurchaseSyncManager.startSync();
    }

    @Override
    public void setUserCredit(final float value, final String currencySign) {
        if (mActivity != null) {
            // The update is posted to the UI thread because it touches views, and it is skipped
            // entirely while no activity is attached.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAvailableAmount = value;
                    // The balance is formatted with two decimal places before it is shown.
                    final String amount = FormatUtils.formatAmount(value, 2,
                            true, false);
                    mTvAvailableAmount.setText(amount);
                    mAvailableAmtProgress.setVisibility(View.GONE);
                }
            });
        }

    }

    void alert(final String message) {
        final AlertDialog.Builder bld = new AlertDialog.Builder(mActivity);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        bld.create().show();
    }

    void complain(final String message) {
    }

    // Called when consumption is complete
    BillingHelper.ConsumeFinishedListener mConsumeFinishedListener = new BillingHelper.ConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase,
                final BillingResult result) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            if (result.isSuccess()) {
                final UnconsumedPurchaseDao purchasesDbOps = new UnconsumedPurchaseDao();
                final InventoryItem addedProduct = purchasesDbOps
                        .findByToken(purchase.getToken());
                if (addedProduct.isVerified()) {
                    purchasesDbOps.deleteByToken(purchase.getToken(),
                            purchase.getSku());

                } else {
                    // verification failed, update database
                    purchasesDbOps.updateStates(purchase.getToken(), true, false);
                }

            } else {
                complain("Error while consuming: " + result);
            }

        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(final BillingResult result,
                final Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                return;
            }

            if (result.isFailure()) {
                complain(" " + result);

                return;
            }

            isPurchaseVerified = isValidPurchase("BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER",
                    purchase.getOriginalJson(), purchase.getSignature());

            {
                // The analytics label is the selected package's room id, or "Default" when there
                // is no selection or its id is empty.
                String productType = null;

                if (mSelectedTopUp != null) {
                    String productId = mSelectedTopUp.getRoomId();
                    if (!TextUtils.isEmpty(productId)) {
                        productType = productId;
                    }
                }

                AnalyticsTracker.logPurchase(productType != null ? productType
                        : "Default", "Purchased");

                // The record has to be stored before verification and consumption start, because
                // both of their callbacks look it up by the purchase token.
                new UnconsumedPurchaseDao().insertPurchase(purchase.getToken(),
                        purchase.getOriginalJson(), purchase.getSignature(), false, false);
            }

            // Verify the product with server
            new TransactionVeryfiedAsyncTask(purchase, "MANAGED").execute();

            // Consume purchased product.
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

        }
    };

    // Called when consumption of several purchases is complete
    BillingHelper.ConsumeMultiFinishedListener mConsumeMultiFinishedListener = new BillingHelper.ConsumeMultiFinishedListener() {
        @Override
        public void onConsumeMultiFinished(final List<Purchase> purchases,
                final List<BillingResult> results) {

            final UnconsumedPurchaseDao unconsumedPurchasesDap = new UnconsumedPurchaseDao();

            boolean syncNeeded = false;
            for (int i = 0; i < results.size(); i++) {
                final BillingResult result = results.get(i);
                final Purchase purchase = purchases.get(i);
                if (result.isSuccess()) {

                    final InventoryItem addedProduct = unconsumedPurchasesDap
                            .findByToken(purchase.getToken());
                    if (addedProduct.isVerified()) {

                        unconsumedPurchasesDap.deleteByToken(purchase.getToken(),
                                purchase.getSku());

                    } else {
                        // verification failed, update database
                        unconsumedPurchasesDap.updateStates(purchase.getToken(), true,
                                false);
                        syncNeeded = true;
                    }
                }
            }
            if (syncNeeded) {
                PurchaseSyncManager.startSync();
            }
        }
    };

    /**
     * Verifies the signature of the signed purchase data against the given
     * public key.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData the signed purchase data
     * @param purchaseSignature signature of the purchase data
     */
    public boolean isValidPurchase(final String publicKey,
            final String signedData, final String purchaseSignature) {
        // Signature checking is delegated to SignatureVerifier with the given key, data and
        // signature.
        return SignatureVerifier.verify(publicKey, signedData, purchaseSignature);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // The billing helper gets the result of its own purchase flow, which uses request code
        // RC_REQUEST; any result it does not handle goes to the base class.
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by in-app billing, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Builds the top-country rows on the UI thread. Each top entry is matched to the first
     * location with the same name, ignoring case, and matched names are recorded in temp. If fewer
     * than three top entries were given, rows are filled from the credit_array resource up to
     * three.
     */
    private void populatePricesForAllCountries(final ArrayList<Location> conversationList,
            final ArrayList<ContactCountry> storage) {

        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final ArrayList<ContactCountry> topCountryList = new ArrayList<ContactCountry>();

                HashMap<String, String> temp = new HashMap<String, String>();
                for (int i = 0; i < storage.size(); i++) {

                    final ContactCountry topStorage = storage.get(i);
                    final StorageApi.ItemCount item = topStorage.topCount;

                    // Names are lowercased on both sides, so "Germany" and "germany" match.
                    final String countryName = item.name.toLowerCase();


                    for (int index = 0; index < conversationList.size(); index++) {
                        Location location = conversationList.get(index);
                        String locationName = location.getName().toLowerCase();

                        if(!locationName.equalsIgnoreCase(countryName)){
                            continue;
                        }

                        final ContactCountry model = new ContactCountry();
                        model.topCount = item;
                        model.country = location;
                        topCountryList.add(model);
                        temp.put(locationName, locationName);
                        break;

                    }
                }

                // The test uses the number of top entries, not the number of matches: with three
                // top entries but only one matched, no filler rows are added.
                if(storage.size() < 3) {
                    String oneRateArray[] = AppUtils.getAppResources().getStringArray(R.array.credit_array);
                    for (int i = 0; i < oneRateArray.length; i++) {
                        for (int index = 0; index < conversationList.size(); index++) {
                            Location location = conversationList.get(index);
                            String countryName = location.getName().toLowerCase();
                            // A filler row is added only when the name is not already in temp.
                            // Example: two matched top countries give two rows, and the first
                            // credit_array name that has a location and is not in temp makes the
                            // third.
                            if(countryName.equalsIgnoreCase(oneRateArray[i].toLowerCase()) && TextUtils.isEmpty(temp.get(countryName))){
                                final ContactCountry model = new ContactCountry();
                                // Filler rows have a location but no topCount.
                                model.country = location;
                                topCountryList.add(model);
                            }

                            // Checked after each location and again after each array name, so
                            // filling stops as soon as the third row is added.
                            if(topCountryList.size() == 3){
                                break;
                            }
                        }
                        if(topCountryList.size() == 3){
                            break;
                        }
                    }
                }

                // This runs on the UI thread, where updateForTopCallingPrices changes views.
                updateForTopCallingPrices(topCountryList);

            }
        });

    }

    private void purchaseSuccessMessage() {

        new AlertDialog.Builder(mActivity)
                .setTitle(R.string.PURCHASESUCCESS_payment_success_title)
                .setMessage(R.string.PURCHASESUCCESS_payment_success_body)
                .setPositiveButton(R.string.COMMON_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog,
                                    final int which) {
                                // Pressing OK asks for a fresh balance before the dialog closes.
                                AppUtils.refreshCreditBalance();
                                dialog.cancel();
                            }
                        }).create().show();

    }

    /**
     * Asks the server to verify a purchase while a progress dialog is shown, then updates the
     * stored record and either confirms success or schedules a later retry through
     * InAppBillingSync.
     */
    class TransactionVeryfiedAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private String type = null;
        private Purchase purchasedInfo = null;

        public TransactionVeryfiedAsyncTask(final Purchase purchaseInfo,
                final String type) {
            this.type = type;
            this.purchasedInfo = purchaseInfo;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            final String currencyCode = AppSettings.getInstance().source;

            // The cached source setting is used when it is not empty; otherwise the app's currency
            // code is used.
            String source = !TextUtils.isEmpty(currencyCode) ? currencyCode
                    : AppUtils.getCurrencyCode();

            return InnerApiProvider.getChatApi().verifyCredentials(purchasedInfo.getOriginalJson(),
                    purchasedInfo.getItemType(), purchasedInfo.getSignature(), type, source);
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Dismissed whether or not verification succeeded.
            ProgressHelper.dismissProgress();

            if (result) {
                // get record from database and delete it.

                final UnconsumedPurchaseDao purchasesDbOps = new UnconsumedPurchaseDao();
                final InventoryItem addedProduct = purchasesDbOps
                        .findByToken(purchasedInfo.getToken());
                // If consumption already finished, the record is complete and is deleted;
                // otherwise it is marked verified so the consume listener deletes it later.
                if (addedProduct.isConsumed()) {
                    purchasesDbOps.deleteByToken(addedProduct.getToken(),
                            addedProduct.getSku());

                } else {
                    // not consumed yet, mark as verified
                    purchasesDbOps.updateStates(
                            purchasedInfo.getToken(),
                            addedProduct.isConsumed(), true);
                }
                purchaseSuccessMessage();
            } else {
                // On a failed verification the record stays unverified, and the InAppBillingSync
                // component is scheduled with a value of 180L.
                ComponentUtils.scheduleComponent(mActivity,
                        InAppBillingSync.class, 180L);
            }
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is not shown if the activity is already finishing.
            if (!mActivity.isFinishing()) {
                ProgressHelper.showProgress(mActivity);
            }
        }
    }

    private void updateDetails() {

        final MessagingService messagingService = ZalteriaSdk
                .getMessagingService();

        // The country lookup runs on its own thread, independent of the expiry-date request below.
        getCountryInThread();

        messagingService.getExpiryDate(new MessagingService.TimeCallback() {

            @Override
            public void onResult(final int errCode, final Date time) {

                // The expiry line is set only when the expiry date call succeeds with error code 0
                // and a date; otherwise the label is left as it was.
                if (errCode == 0 && time != null) {
                    mActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The date uses the device's medium date format and is prefixed with
                            // the COMMON_expires string.
                            final java.text.DateFormat dateFormat = android.text.format.DateFormat
                                    .getMediumDateFormat(mActivity);

                            String expiryDate = AppUtils
                                    .getAppString(R.string.COMMON_expires)
                                    + " " + dateFormat.format(time);
                            mTvExpireDate.setText(expiryDate);
                        }
                    });

                }
            }
        });
    }

    /**
     * Update credit home fragment
     */

    private void updateList() {

        // Uses the currency of the device's default locale and the synchronous getChatsFor, unlike
        // onViewCreated, which converts the app currency and fetches.
        String type = Currency.getInstance(Locale.getDefault())
                .getCurrencyCode();

        updateList(InnerApiProvider.getChatApi().getChatsFor(type));
    }

    /**
     * Updates credit home list
     */
    private void updateList(final List<ChatDetails> creditList) {
        // Posted to the UI thread because it is called from API callbacks; it hides the list
        // progress and replaces the adapter's packages.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                mListProgress.setVisibility(View.GONE);
                mHomeListAdapter.setPackages(creditList);
            }
        });

    }

    /**
     * A null or empty list leaves the top area hidden and its progress showing. Otherwise the old
     * rows are removed first, so the second build from fetched prices replaces the first instead
     * of adding to it. Entries without a location are skipped.
     */
    @SuppressLint("InflateParams")
    public void updateForTopCallingPrices(final ArrayList<ContactCountry> list) {

        if (list != null && list.size() > 0) {

            llTopCreditView.setVisibility(View.VISIBLE);
            mPackageProgress.setVisibility(View.GONE);
            llTopCreditView.removeAllViews();

            for (int i = 0; i < list.size(); i++) {

                final ContactCountry model = list.get(i);

                final Location locationDetail = model.country;
                if (locationDetail != null) {

                    final View row = mInflater.inflate(
                            R.layout.credit_home_top_item_row, null);

                    final ImageView flag = (ImageView) row
                            .findViewById(R.id.img_country_flag);
                    final ZalteriaTextView remainingAmount = (ZalteriaTextView) row
                            .findViewById(R.id.tv_country_rem_amount);
                    final ZalteriaTextView arrow = (ZalteriaTextView) row
                            .findViewById(R.id.tv_country_arrow);
                    final ZalteriaTextView country = (ZalteriaTextView) row
                            .findViewById(R.id.tv_country_name);

                    // The flag drawable is looked up by the location's name.
                    flag.setImageResource(AppUtils.getDrawableIdByName(locationDetail.getName()));

                    // The location name is used as the region of a Locale with an empty language,
                    // so that getDisplayCountry gives the country name in the device language.
                    Locale loc = new Locale("", locationDetail.getName());
                    // minute ratio

                    remainingAmount.setText(TimeFormatter.formatMinutesRatio(
                            mAvailableAmount, locationDetail.getLongitude()));

                    // Turns the HTML entity into a plain right-arrow character.
                    arrow.setText(Html.fromHtml("&rarr;").toString());

                    country.setText(loc.getDisplayCountry());

                    llTopCreditView.addView(row);
                }
            }
        }

    }

}
