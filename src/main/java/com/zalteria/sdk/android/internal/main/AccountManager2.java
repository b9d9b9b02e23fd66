/*
 * Manages the account lifecycle for a messaging SDK: SMS and voice validation, code verification,
 * phone number change requests, logout and background re-login, and a set of calls passed straight
 * to AccountService. Most public methods check their arguments on the calling thread, then start a
 * new Thread whose Runnable calls a private helper that talks to RestClient and reports through
 * the callback. Registration state passes between calls through SdkSettings string keys:
 * requestRegistration writes them, verifyCode, requestVoiceValidation and verifyRegistrationCode
 * read them, and clearPendingState blanks them. So the calls must come in order:
 * requestSmsValidation, then optionally requestVoiceValidation, then verifyCode. The codeValidated
 * flag lives only in memory; requestPhoneNumberChange sets it and logout clears it.
 */
package com.zalteria.sdk.android.internal.main;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zalteria.sdk.android.Callbacks.GenericCallback;
import com.zalteria.sdk.android.Callbacks.VoidCallback;
import com.zalteria.sdk.android.ErrorCodes;
import com.zalteria.sdk.android.MessagingService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.api.AccountService;
import com.zalteria.sdk.android.internal.api.HttpClient;
import com.zalteria.sdk.android.internal.api.PhoneNumberHelper;
import com.zalteria.sdk.android.internal.api.SdkSettings;
import com.zalteria.sdk.android.internal.api.ZalteriaServiceController;
import com.zalteria.sdk.android.internal.api.response.AppInfo.LoginFlow;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.api.response.RestClient;
import com.zalteria.sdk.android.internal.chat.ChatDatabase;
import com.zalteria.sdk.android.internal.innerapi.ChatApi;
import com.zalteria.sdk.android.internal.innerapi.model.ArchivedChat;
import com.zalteria.sdk.android.calllog.Location;
import com.zalteria.sdk.android.internal.innerapi.model.LocationInfo;
import com.zalteria.sdk.android.internal.innerapi.model.MemberInfo;
import com.zalteria.sdk.android.internal.main.archive.LatestArchive;
import com.zalteria.sdk.android.internal.main.chat.AddressBookTable;
import com.zalteria.sdk.android.internal.main.chat.CallLogTable;
import com.zalteria.sdk.android.internal.main.chat.CallSubLogTable;
import com.zalteria.sdk.android.internal.main.chat.ChatStore;
import com.zalteria.sdk.android.internal.main.chat.ConnectionStore;
import com.zalteria.sdk.android.internal.main.chat.ContactGroupIdentifierDao;
import com.zalteria.sdk.android.internal.main.chat.ContactImageQueueDao;
import com.zalteria.sdk.android.internal.main.chat.PendingInvitationDao;
import com.zalteria.sdk.android.internal.main.chat.ProfileStore;
import com.zalteria.sdk.android.internal.main.contacts.ContactSyncManager;
import com.zalteria.sdk.android.internal.innerapi.model.ChatDetails;
import com.zalteria.sdk.android.calllog.Country;
import com.zalteria.sdk.android.calllog.LabelPair;
import com.zalteria.sdk.android.calllog.Reading;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton behind MessagingService and ChatApi. Most calls start a new Thread each time and
 * invoke the callback on that worker thread. Only requestVoiceValidation uses ValidationTask, whose
 * result arrives through AsyncTask.onPostExecute instead.
 */
public class AccountManager2 implements MessagingService, ChatApi {
    private static final String TAG = AccountManager2.class.getSimpleName();
    /**
     * Built lazily by getInstance and then shared by every caller of the singleton.
     */
    private static AccountManager2 instance = null;
    /**
     * Static, so every RestClient and AccountService call made from any thread uses the context
     * captured when the first instance was built.
     */
    private static Context context = null;
    /**
     * Kept in memory only and never persisted, so isRegistered reports false again after the
     * process restarts. Only requestPhoneNumberChange sets it to true, and only logout sets it to
     * false.
     */
    private boolean codeValidated = false;

    /**
     * The context is read from ZalteriaSdk once, when the first instance is built, and kept in a
     * static field.
     */
    private AccountManager2(){
        context = ZalteriaSdk.getContext();
    }

    /**
     * The first call builds the instance, which also captures the context. Later calls return that
     * same object.
     */
    public static AccountManager2 getInstance(){
        if(instance == null){
            instance = new AccountManager2();
        }
        return instance;
    }

    /**
     * Unlike most entry points here, a null callback throws instead of returning quietly. The
     * logout itself runs on a thread named "log out", and the callback is invoked on that thread.
     */
    @Override
    public void signOut(VoidCallback callback) {
        if(callback == null){
            throw new IllegalArgumentException("The parameter callback could not be null.");
        }
        Runnable logoutTask = new Runnable() {
            @Override
            public void run() {
                performLogout(callback);
            }
        };
        Thread schedule = new Thread(logoutTask, "log out");
        schedule.start();
    }

    /**
     * A null callback makes the call a no-op, and no request is sent.
     */
    @Override
    public void identifyCountry(final GenericCallback<Country> callback) {
        if(callback == null){
            return;
        }
        Runnable identifyCountryTask = new Runnable() {
            @Override
            public void run() {
                ResponseParser parser = new ResponseParser();
                RestClient client = new RestClient(context);
                JSONObject response = client.identifyCountryByIp();
                // Two cases end in the same network error: a null response and a response the
                // parser cannot turn into a Country. The caller cannot tell them apart.
                if(response == null){
                    callback.onError(ErrorCodes.EB_NETWORK_CONNECTION_PROBLEM, ErrorCodes.describeError(ErrorCodes.EB_NETWORK_CONNECTION_PROBLEM));
                } else {
                    Country country = parser.parseCountry(response, context);
                    if(country != null){
                        callback.onSuccess(country);
                    } else {
                        callback.onError(ErrorCodes.EB_NETWORK_CONNECTION_PROBLEM, ErrorCodes.describeError(ErrorCodes.EB_NETWORK_CONNECTION_PROBLEM));
                    }
                }
            }
        };
        Thread identifyCountry = new Thread(identifyCountryTask, "identify country info");
        identifyCountry.start();
    }

    /**
     * Passes every argument, the callback included, to AccountService.requestTopUp unchanged. Any
     * threading and null handling happen there.
     */
    @Override
    public void signUp(RegistrationType type, String id, String amount, final GenericCallback<MemberInfo> callback) {
        AccountService.requestTopUp(type, id, amount, callback);
    }

    @Override
    public ArrayList<LocationInfo> fetchLocations(GenericCallback<ArrayList<LocationInfo>> callback) {
        // Returns whatever AccountService.getProducts returns for the fixed first argument 0. The
        // callback is passed along as is.
        return AccountService.getProducts(0, callback);
    }

    @Override
    public ArrayList<Location> getCallingPrices(String iso) {
        return AccountService.getCallingPrices(iso);
    }

    @Override
    public void fetchCallingPrices(String iso, ConversationListCallback callback) {
        AccountService.fetchCallingPrices(iso, callback);
    }

    /**
     * The checks run on the caller's thread in this order: a null callback returns silently, an
     * empty code reports EB_INVALID_PARAMETER synchronously, and a missing stored token reports
     * EB_REGISTRATION_NOT_CALLED. Only the network step moves to a worker thread.
     */
    @Override
    public void verifyCode(final String code, final VoidCallback callback) {
        if(callback == null){
            return;
        }
        if(TextUtils.isEmpty(code)){
            final String description = ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER);
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, description);
            return;
        }
        // Needs the validation token stored by requestRegistration.
        String validationId = SdkSettings.getInstance().getString("ValidationIdForChangingPhoneNumber");
        if(TextUtils.isEmpty(validationId)){
            callback.onError(ErrorCodes.EB_REGISTRATION_NOT_CALLED, ErrorCodes.describeError(ErrorCodes.EB_REGISTRATION_NOT_CALLED));
            return;
        }
        // verifyRegistrationCode checks the code length and the stored number again on the worker.
        // It also sends the HTTP request and completes the login.
        Runnable validateCodeTask = new Runnable() {
            @Override
            public void run() {
                verifyRegistrationCode(code, callback);
            }
        };
        new Thread(validateCodeTask, "validate code for reg").start();
    }

    /**
     * Unlike verifyCode, nothing stored in SdkSettings is checked before the worker starts. Only a
     * null callback or an empty code is rejected up front.
     */
    @Override
    public void verifyNumberChangeCode(final String code, final VoidCallback callback) {
        if(callback == null){
            return;
        }
        if(TextUtils.isEmpty(code)){
            String description = ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER);
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, description);
            return;
        }
        Runnable validateCodeTask = new Runnable() {
            @Override
            public void run() {
                // The ChangePhoneNumber flow is passed along. The outcome is reported through
                // callback from the worker thread.
                verifyUserSecretChallenge(code, LoginFlow.ChangePhoneNumber, callback);
            }
        };
        new Thread(validateCodeTask, "validate code for ch").start();
    }

    /**
     * Same as the four-argument overload with async set to false.
     */
    @Override
    public void queryCallRates(String number, String iso, StatsCallback callback) {
        AccountService.queryRates(number, iso, callback, false);
    }

    @Override
    public void queryCallRates(String number, String iso, StatsCallback callback, boolean async) {
        AccountService.queryRates(number, iso, callback, async);
    }

    /**
     * There are three ways to fail. A null response gives EB_INTERNAL_ERROR. A non-200 HTTP status
     * gives onError with the raw status and an empty description. A 200 whose body yields no
     * country list gives EB_INTERNAL_ERROR.
     */
    @Override
    public void fetchSupportedCountries(final CallListCallback callback) {
        if(callback == null){
            return;
        }
        Runnable readCountriesTask = new Runnable() {
            @Override
            public void run() {
                ResponseParser parser = new ResponseParser();
                RestClient client = new RestClient(context);
                HttpClient.HttpResponse response = client.getSupportedCountries();
                if(response != null && response.statusCode == 200){
                    JSONObject body = null;
                    // A body that is not valid JSON leaves body null. It is still handed to
                    // parseCountryList, and the result then depends on how that parser treats
                    // null.
                    try { body = new JSONObject(response.body); } catch (JSONException e) {}
                    ArrayList<Country> list = parser.parseCountryList(body);
                    if(list != null){
                        callback.onSuccess(list);
                    } else {
                        String description = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR);
                        callback.onError(ErrorCodes.EB_INTERNAL_ERROR, description);
                    }
                } else if(response == null){
                    callback.onError(ErrorCodes.EB_INTERNAL_ERROR, ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR));
                } else {
                    callback.onError(response.statusCode, "");
                }
            }
        };
        new Thread(readCountriesTask, "Reading countries").start();
    }

    /**
     * No null check is made on the network response. It goes straight to parseLanguageList, and
     * only a null list from that parser turns into EB_INTERNAL_ERROR.
     */
    @Override
    public void fetchSupportedLanguages(final MessageListCallback callback) {
        if(callback == null){
            return;
        }
        Runnable readLanguagesTask = new Runnable() {
            @Override
            public void run() {
                ResponseParser parser = new ResponseParser();
                RestClient client = new RestClient(context);
                JSONObject response = client.getAvailableLanguages();
                ArrayList<LabelPair> list = parser.parseLanguageList(response);
                if(list != null){
                    callback.onSuccess(list);
                } else {
                    String description = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR);
                    callback.onError(ErrorCodes.EB_INTERNAL_ERROR, description);
                }
            }
        };
        new Thread(readLanguagesTask, "Reading languages").start();
    }

    /**
     * Any null argument throws before anything else happens. Pending registration state is then
     * cleared on the caller's thread, before the worker starts.
     */
    @Override
    public void changePhoneNumber(final String number, final String regionCode, final VoidCallback callback) {
        if(number == null || regionCode == null || callback == null){
            throw new IllegalArgumentException("The parameter callback could not be null.");
        }
        clearPendingState();
        Runnable reportErrorTask = new Runnable() {
            @Override
            public void run() {
                // reportLookupError reports EB_NUMBER_NOT_CORRECT for an empty number and
                // EB_INTERNAL_SERVER_ERROR for any other number, always through onError.
                reportLookupError(number, regionCode, callback);
            }
        };
        Thread reportError = new Thread(reportErrorTask, "change phone number");
        reportError.start();
    }

    /**
     * Starts a phone number change through requestPhoneNumberChange. All three strings must be
     * non-empty, or EB_INVALID_PARAMETER is reported on the caller's thread.
     */
    @Override
    public void sendInvitation(final String number, final String regionCode, final String userToken, final VoidCallback callback) {
        if(callback == null){return;}
        if(TextUtils.isEmpty(number) || TextUtils.isEmpty(regionCode) || TextUtils.isEmpty(userToken)){
            final String content = ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER);
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, content);
            return;
        }
        // This runs before the number is normalized. A number that reduces to an empty bare form
        // still wipes any pending registration before the EB_NUMBER_NOT_CORRECT error.
        clearPendingState();
        final String normalized = PhoneNumberHelper.toBareNumber(number);
        if(TextUtils.isEmpty(normalized)){
            callback.onError(ErrorCodes.EB_NUMBER_NOT_CORRECT, ErrorCodes.describeError(ErrorCodes.EB_NUMBER_NOT_CORRECT));
            return;
        }
        Runnable requestAccountMigrationTask = new Runnable() {
            @Override
            public void run() {
                requestPhoneNumberChange(normalized, regionCode, userToken, callback);
            }
        };
        new Thread(requestAccountMigrationTask, "migration").start();
    }

    /**
     * When the push registration id is non-empty, it is stored before anything else, before the
     * logout and before the argument checks.
     */
    @Override
    public void requestSmsValidation(final String number, final String countryIso, final String name, String gcmRegId, final VoidCallback callback) {
        if(callback == null){
            return;
        }
        if(!TextUtils.isEmpty(gcmRegId)){
            SdkSettings.getInstance().setGcmRegId(gcmRegId);
        }
        // Log out any current user before registration
        performLogout(null);
        // The checks come after the logout, so a call with bad arguments still signs out the
        // current user and clears local data.
        if(TextUtils.isEmpty(number) || TextUtils.isEmpty(countryIso) || TextUtils.isEmpty(name)){
            final String content = ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER);
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, content);
            return;
        }
        // The pending keys are blanked and the country ISO is stored before normalization. A
        // number that fails normalization therefore still leaves the new country ISO in settings.
        clearPendingState();
        SdkSettings.getInstance().setCountryIso(countryIso);
        final String normalized = PhoneNumberHelper.toBareNumber(number);
        if(TextUtils.isEmpty(normalized)){
            callback.onError(ErrorCodes.EB_NUMBER_NOT_CORRECT, ErrorCodes.describeError(ErrorCodes.EB_NUMBER_NOT_CORRECT));
            return;
        }
        Runnable registrationTask = new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. requestRegistration stores the validation state that
                // verifyCode needs later.
                requestRegistration(normalized, countryIso, name, callback);
            }
        };
        new Thread(registrationTask, "user registration").start();
    }

    /**
     * The stored number from requestSmsValidation is checked before the code. Calling this before
     * registration reports EB_REGISTRATION_NOT_CALLED even when code is empty.
     */
    @Override
    public void requestVoiceValidation(final String code, final VoidCallback callback) {
        if(callback == null){
            return;
        }
        final String normalized = SdkSettings.getInstance().getString("NormalizeTargetPhoneNumber");
        if(TextUtils.isEmpty(normalized)){
            callback.onError(ErrorCodes.EB_REGISTRATION_NOT_CALLED, ErrorCodes.describeError(ErrorCodes.EB_REGISTRATION_NOT_CALLED));
            return;
        } else if(TextUtils.isEmpty(code)){
            final String content = ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER);
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, content);
            return;
        }
        // An adapter from ValidationCallback to VoidCallback. Whatever failure code arrives, the
        // caller sees EB_INTERNAL_ERROR.
        ValidationCallback call = new ValidationCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();

            }

            @Override
            public void onFailure(int code) {
                callback.onError(ErrorCodes.EB_INTERNAL_ERROR, ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR));
            }
        };
        // AsyncTask delivers the result through onPostExecute on the main thread, not on a worker
        // thread as the other methods do. checkValidation reads the number and region from
        // SdkSettings again and does not use these arguments.
        new ValidationTask(call).execute(normalized, code);
    }

    /**
     * Passes the ids straight to AccountService.inviteNumbers. No callback reports the outcome.
     */
    @Override
    public void inviteNumbers(List<String> ids) {
        AccountService.inviteNumbers(ids);
    }

    /**
     * Reads the persisted login flag in SdkSettings, not the in-memory codeValidated flag that
     * isRegistered uses.
     */
    @Override
    public boolean isLoggedOut() {
        return !SdkSettings.getInstance().isUserLoggedIn();
    }

    /**
     * False when number is empty or no username is stored. Otherwise it compares the stored
     * username with the bare form of number.
     */
    @Override
    public boolean isOwnNumber(String number) {
        if(TextUtils.isEmpty(number)){
            return false;
        }
        String boundNumber = SdkSettings.getInstance().getUsername();
        if(TextUtils.isEmpty(boundNumber)){
            return false;
        }
        final String current = number;
        final String bound = boundNumber;
        // Only number is converted to bare form. The stored username is compared as stored, so it
        // matches only if it was saved in that same bare form.
        String expectedNumber = PhoneNumberHelper.toBareNumber(current);
        return bound.equals(expectedNumber);
    }

    /**
     * Returns false for every input, and none of the arguments are read.
     */
    @Override
    public boolean verifyCredentials(String id, String number, String country, String chatId, String userName) {
        return false;
    }

    @Override
    public String getCountryIso() {
        return SdkSettings.getInstance().getCountryIso();
    }

    @Override
    public String getUsername() {
        return SdkSettings.getInstance().getUsername();
    }

    /**
     * A null id throws IllegalArgumentException, an empty id returns null, and any other id
     * returns the region code that PhoneNumberHelper derives from it.
     */
    @Override
    public String getSessionValue(String id) {
        if(id == null){
            throw new IllegalArgumentException();
        }
        if(id.length() == 0){
            return null;
        }
        return PhoneNumberHelper.getRegionCode(id);
    }

    /**
     * Returns the cached list from AccountService for txId. No network call is started here.
     */
    @Override
    public ArrayList<ChatDetails> getChatsFor(String txId) {
        ArrayList<ChatDetails> list = AccountService.getCachedTopUps(txId);
        return list;
    }

    /**
     * Returns what AccountService.fetchTopUps returns right away. The callback is passed along for
     * the fetched result.
     */
    @Override
    public ArrayList<ChatDetails> fetchChats(String txId, ChatListCallback callback) {
        ArrayList<ChatDetails> list = AccountService.fetchTopUps(txId, callback);
        return list;
    }

    /**
     * A new list is built on each call, so a caller may change it without affecting other callers.
     * It holds 24 currency codes in alphabetical order.
     */
    @Override
    public ArrayList<String> getSupportedCurrencies() {
        ArrayList<String> currencies = new ArrayList<String>();
        currencies.add("AED");
        currencies.add("AUD");
        currencies.add("CAD");
        currencies.add("CHF");
        currencies.add("CNY");
        currencies.add("DKK");
        currencies.add("EUR");
        currencies.add("GBP");
        currencies.add("HKD");
        currencies.add("IDR");
        currencies.add("ILS");
        currencies.add("INR");
        currencies.add("JPY");
        currencies.add("MXN");
        currencies.add("NOK");
        currencies.add("NZD");
        currencies.add("RUB");
        currencies.add("SAR");
        currencies.add("SEK");
        currencies.add("SGD");
        currencies.add("TRY");
        currencies.add("TWD");
        currencies.add("USD");
        currencies.add("ZAR");
        return currencies;
    }

    /**
     * Returns at once. A background thread reads every pending invitation row and calls
     * AccountService.syncSubscription on each one in list order. No callback reports completion or
     * errors.
     */
    @Override
    public void reset() {
        Thread synchronizing = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ArchivedChat> notInvited = PendingInvitationDao.getInstance().getAll();
                for(int i = 0; i < notInvited.size(); i++){
                    AccountService.syncSubscription(notInvited.get(i));
                }
            }
        });
        synchronizing.start();
    }

    /**
     * Passes the shared static context and the callback to AccountService. The return value comes
     * straight from there.
     */
    @Override
    public Date getExpiryDate(TimeCallback callback) {
        return AccountService.getExpiryDate(context, callback);
    }

    @Override
    public Reading getChatDetails(String id, ItemCallback callback) {
        return AccountService.getCredit(context, id, callback);
    }

    /**
     * Reflects only the in-memory flag set by a status 0 result in requestPhoneNumberChange, not
     * the persisted login state.
     */
    @Override
    public boolean isRegistered(){
        return codeValidated;
    }

    /**
     * Clears only the in-memory flag. Unlike signOut, it does not stop the service, clear tables
     * or reset settings.
     */
    @Override
    public void logout(){
        codeValidated = false;
    }

    /**
     * Does nothing unless SdkSettings says a user is logged in. Otherwise it logs in again on a
     * thread named "BG_login" with the stored username, country, customer id and token.
     */
    public void autoLogin(){
        if(!SdkSettings.getInstance().isUserLoggedIn()){
            return;
        }
        Runnable loginTask = new Runnable() {
            @Override
            public void run() {
                SdkSettings settings = SdkSettings.getInstance();
                boolean loggedIn = RestClient.login(settings.getUsername(),
                        settings.getCountryIso(),
                        settings.getCustomerId(),
                        settings.getUserToken(),
                        null, null);
                // A failed login is dropped silently. Profiles are synced only after a successful
                // login.
                if(loggedIn){
                    ProfileManager.getInstance().syncProfiles();
                }
            }
        };
        Thread doLogin = new Thread(loginTask, "BG_login");
        doLogin.start();
    }

    /**
     * Runs on the caller's thread: storage is initialized, the connector is disconnected with
     * false, and a contact sync is started, in that order.
     */
    public void clearCaches(){
        StorageInitializer.init();
        Connector.getInstance().disconnect(false);
        ContactSyncManager.getInstance().syncNow();
        // The foreground hook brings a logged-in user's sessions up; in an app already in the
        // foreground (the registration screens) it ran before this login, so it runs now.
        if (AppStorage.isForeground()) {
            AppStorage.updateForeground(false);
        }
    }

    /**
     * Runs on the worker thread started by requestSmsValidation. HTTP 200 and 201 are both treated
     * as success, and each listed error status gets a fixed message.
     */
    private void requestRegistration(String number, String country, String id, VoidCallback callback){
        HttpClient.HttpResponse response = RestClient.requestSmsValidation(number, country, id);
        if(response == null){
            callback.onError(107, "Intended error.");
            return;
        }
        switch (response.statusCode){
            case 201:
            case 200:
                String body = response.body;
                if(TextUtils.isEmpty(body)){
                    callback.onError(107, "Intended error.");
                    return;
                }
                JSONObject object = null;
                try {
                    // org.json optString returns an empty string for a missing key. A 200 body
                    // without validation_token still reports success but stores an empty token, so
                    // a later verifyCode fails with EB_REGISTRATION_NOT_CALLED.
                    object = new JSONObject(body);
                    String href = object.optString("href");
                    String validationToken = object.optString("validation_token");
                    String validationType = object.optString("validation_type");
                    // These five keys are the pending state. verifyRegistrationCode reads number,
                    // region, type and token, checks CustomerId, and clearPendingState blanks all
                    // five.
                    SdkSettings.getInstance().putString("NormalizeTargetPhoneNumber", number);
                    SdkSettings.getInstance().putString("RegionCodeOfTargetPhoneNumber", country);
                    SdkSettings.getInstance().putString("ValidationType", validationType);
                    SdkSettings.getInstance().putString("CustomerId", id);
                    SdkSettings.getInstance().putString("ValidationIdForChangingPhoneNumber", validationToken);
                    callback.onSuccess();
                } catch (JSONException e) {
                    callback.onError(107, "Intended error.");
                }
                break;
            case 409:
                callback.onError(response.statusCode, "User already exists");
                break;
            case 400:
                callback.onError(response.statusCode, "Malformed URI/Parameters");
                break;
            case 401:
                callback.onError(response.statusCode, "Invalid basic authentication");
                break;
            case 500:
                callback.onError(response.statusCode, "Internal server error");
                break;
            default:
                // Unlisted statuses pass the raw HTTP status and the server's error body to the
                // caller.
                callback.onError(response.statusCode, response.errorBody);
        }
    }

    /**
     * Runs on the verifyCode worker thread. It reads the pending state that requestRegistration
     * stored, sends the code with the stored token and validation type, and on success logs in
     * through completeSimLogin.
     */
    private void verifyRegistrationCode(String secretToken, final VoidCallback callback){
        if(secretToken.length() == 0){
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER));
            return;
        }
        String normalizedNumber = SdkSettings.getInstance().getString("NormalizeTargetPhoneNumber");
        String iso = SdkSettings.getInstance().getString("RegionCodeOfTargetPhoneNumber");
        String validationType = SdkSettings.getInstance().getString("ValidationType");
        String id = SdkSettings.getInstance().getString("ValidationIdForChangingPhoneNumber");
        // The number and token are checked here. Region and CustomerId are checked later, only
        // after a 200 response has been parsed.
        if(TextUtils.isEmpty(normalizedNumber) || TextUtils.isEmpty(id)){
            callback.onError(ErrorCodes.EB_CHANGE_PHONE_NUMBER_NOT_CALLED, ErrorCodes.describeError(ErrorCodes.EB_CHANGE_PHONE_NUMBER_NOT_CALLED));
            return;
        }
        HttpClient.HttpResponse response = RestClient.validateCode(id, secretToken, validationType);
        if(response == null){
            callback.onError(107, "Intended error.");
            return;
        }
        switch (response.statusCode){
            case 200:
                String body = response.body;
                if(TextUtils.isEmpty(body)){
                    callback.onError(107, "Intended error.");
                    return;
                }
                JSONObject object = null;
                try {
                    object = new JSONObject(body);
                    String href = object.optString("href");
                    String userId = object.optString("user");
                    JSONObject auth = object.optJSONObject("auth");
                    // The whole auth object, serialized back to a JSON string, becomes the token
                    // that completeSimLogin passes to RestClient.login.
                    String chatToken = auth.toString();
                    String expiration = object.optString("expire");
                    if(TextUtils.isEmpty(chatToken)
                            || TextUtils.isEmpty(iso)
                            || TextUtils.isEmpty(normalizedNumber)
                            || TextUtils.isEmpty(SdkSettings.getInstance().getString("CustomerId"))){
                        callback.onError(107, "Intended error.");
                        return;
                    }
                    // The pending state is cleared only after completeSimLogin returns, whether
                    // the login succeeded or not. A failed login therefore requires a new
                    // registration before another verifyCode.
                    completeSimLogin(normalizedNumber, iso, userId, chatToken, null, null, callback);
                    clearPendingState();
                } catch (JSONException e) {
                    callback.onError(107, "Intended error.");
                }
                break;
            // A 422 is reported as error code 201 with the server's error body. Every other
            // non-200 status becomes 107.
            case 422:
                callback.onError(201, response.errorBody);
                break;
            case 400:
                callback.onError(107, "Intended error.");
                break;
            case 500:
                callback.onError(107, "Intended error.");
                break;
            default:
                callback.onError(107, "Intended error.");
        }
    }

    /**
     * Each step can throw. The exception is printed, the remaining steps in the try block are
     * skipped, and a non-null callback gets onError instead of onSuccess.
     */
    protected void performLogout(VoidCallback callback){
        // This local shadows the static field with the same value, so the steps below all use one
        // context reference.
        final Context context = this.context;
        final SdkSettings settings = SdkSettings.getInstance();
        // The order is: cancel the watchdog alarm, stop the service, delete local data, then reset
        // settings. If an earlier step throws, settings.reset is not reached and SdkSettings still
        // reports the user as logged in.
        try{
            AlarmScheduler.cancelWatchdog(context);
            ZalteriaServiceController.stopService(context);
            clearSessionData();
            settings.reset();
        } catch (Exception e){
            e.printStackTrace();
            if(callback != null){
                callback.onError(ErrorCodes.EB_INTERNAL_ERROR, ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR));
            }
            return;
        }
        if(callback != null){
            callback.onSuccess();
        }
    }

    /**
     * Blanks the five pending-validation keys that requestRegistration and
     * requestPhoneNumberChange write. verifyCode, requestVoiceValidation and
     * verifyRegistrationCode treat an empty value here as "no request pending" and fail with 202
     * or 205.
     */
    private void clearPendingState(){
        // Each key is set to an empty string rather than removed. Readers use TextUtils.isEmpty,
        // so both forms read as no pending request.
        SdkSettings.getInstance().putString("NormalizeTargetPhoneNumber", "");
        SdkSettings.getInstance().putString("ValidationType", "");
        SdkSettings.getInstance().putString("CustomerId", "");
        SdkSettings.getInstance().putString("RegionCodeOfTargetPhoneNumber", "");
        SdkSettings.getInstance().putString("ValidationIdForChangingPhoneNumber", "");
    }

    /**
     * Clears the address book, connections, contact groups, call logs and sub-logs, the image
     * queue, the latest archive id and the chat store. It then resets the chat database instance
     * and disconnects the connector with true.
     */
    private void clearSessionData(){
        AddressBookTable.getInstance().clearAll();
        ConnectionStore.getInstance().deleteAll();
        ContactGroupIdentifierDao.getInstance().deleteAll();
        CallLogTable.getInstance().deleteAllCallLogs();
        new CallSubLogTable().deleteAllSubLogs();
        ContactImageQueueDao.getInstance().deleteAll();
        LatestArchive.clearLatestArchiveId(ZalteriaSdk.getContext());
        ChatStore.getInstance().clearAll();
        ChatDatabase.resetInstance();
        Connector.getInstance().disconnect(true);
    }

    private void verifyUserSecretChallenge(String code, LoginFlow flow, VoidCallback callback){
        if(code.length() == 0){
            callback.onError(ErrorCodes.EB_INVALID_PARAMETER, ErrorCodes.describeError(ErrorCodes.EB_INVALID_PARAMETER));
        } else {
            int errorCode = ErrorCodes.EB_UNKNOWN_ERROR;
            String description = ErrorCodes.describeError(errorCode);
            callback.onError(errorCode, description);
        }
    }

    /**
     * Logs in with the verified number, country, user id and auth token. The final argument false
     * is passed to RestClient.login.
     */
    private void completeSimLogin(String phoneNumberE164, String countryISO, String cusId, String authResponse
            , String name, String emailAddress, VoidCallback voidCallback){
        boolean loggedIn = RestClient.login(phoneNumberE164, countryISO, cusId, authResponse, name, emailAddress, false);
        if(loggedIn){
            // The profile is stored under the fixed key "principal" with the label "SIM Profile"
            // and the final flag true.
            ProfileStore.getInstance().insertProfile("principal",
                    phoneNumberE164, "SIM Profile",
                    countryISO, "", "", "",
                    true);
            // The caller hears success before profiles are synced. The sync then runs on the same
            // worker thread after onSuccess returns.
            voidCallback.onSuccess();
            ProfileManager.getInstance().syncProfiles();
        } else {
            voidCallback.onError(107, "Intended error.");
        }
    }

    private void reportLookupError(String number, String regionCode, VoidCallback voidCallback){
        if(TextUtils.isEmpty(number)){
            String description = ErrorCodes.describeError(ErrorCodes.EB_NUMBER_NOT_CORRECT);
            voidCallback.onError(ErrorCodes.EB_NUMBER_NOT_CORRECT, description);
        } else {
            String description = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_SERVER_ERROR);
            voidCallback.onError(ErrorCodes.EB_INTERNAL_SERVER_ERROR, description);
        }
    }

    /**
     * Runs on the sendInvitation worker. The switch uses the status code that ResponseParser reads
     * from the JSON body, not an HTTP status.
     */
    private void requestPhoneNumberChange(String number, String regionCode, String id, VoidCallback voidCallback){
        RestClient client = new RestClient(context);
        ResponseParser parser = new ResponseParser();
        JSONObject response = client.startCall(number, regionCode, id);
        if(response == null){
            String description = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_ERROR);
            voidCallback.onError(ErrorCodes.EB_INTERNAL_ERROR, description);
            return;
        }
        int statusCode = parser.getStatusCode(response);
        switch (statusCode){
            // Both 0 and 2222 store the number, region and validationId. Only 0 also sets
            // codeValidated, so after a 2222 result isRegistered stays false.
            case 0:
            case 2222:
                JSONObject content = null;
                String validationId = null;
                try {
                    // A missing content object or validationId throws JSONException. That is
                    // reported as EB_INTERNAL_SERVER_ERROR, and nothing is written to settings.
                    content = response.getJSONObject("content");
                    validationId = content.getString("validationId");
                } catch (JSONException e) {
                    String description = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_SERVER_ERROR);
                    voidCallback.onError(ErrorCodes.EB_INTERNAL_SERVER_ERROR, description);
                    return;
                }
                SdkSettings.getInstance().putString("NormalizeTargetPhoneNumber", number);
                SdkSettings.getInstance().putString("RegionCodeOfTargetPhoneNumber", regionCode);
                SdkSettings.getInstance().putString("ValidationIdForChangingPhoneNumber", validationId);
                if(statusCode == 0){
                    codeValidated = true;
                }
                voidCallback.onSuccess();
                break;
            // Any exception while reading customerId is swallowed, which leaves it null and leads
            // to EB_INTERNAL_SERVER_ERROR. A non-empty id is saved through setCustomerId, not
            // under the pending "CustomerId" key.
            case 1111:
                String customerId = null;
                try {
                    customerId = parser.getContent(response).getString("customerId");
                } catch (Exception e) {}
                if(TextUtils.isEmpty(customerId)){
                    String content2 = ErrorCodes.describeError(ErrorCodes.EB_INTERNAL_SERVER_ERROR);
                    voidCallback.onError(ErrorCodes.EB_INTERNAL_SERVER_ERROR, content2);
                } else {
                    SdkSettings settings = SdkSettings.getInstance();
                    settings.setCustomerId(customerId);
                    voidCallback.onSuccess();
                }
                break;
            // Status 7010 maps to EB_ACCOUNT_OPERATION_BLOCKED. Any other code, known or not, maps
            // to EB_UNKNOWN_ERROR.
            case 7010:
                String reason = ErrorCodes.describeError(ErrorCodes.EB_ACCOUNT_OPERATION_BLOCKED);
                voidCallback.onError(ErrorCodes.EB_ACCOUNT_OPERATION_BLOCKED, reason);
                break;
            default:
                String content2 = ErrorCodes.describeError(ErrorCodes.EB_UNKNOWN_ERROR);
                voidCallback.onError(ErrorCodes.EB_UNKNOWN_ERROR, content2);
        }
    }

    /**
     * The internal result of a voice validation request: onSuccess with no data, or onFailure with
     * an int code.
     */
    public interface ValidationCallback {
        void onSuccess();
        void onFailure(int code);
    }

    /**
     * Runs the voice validation request in doInBackground and delivers the result in
     * onPostExecute. The Integer result is -1 for success, 107 for a null or unusable response,
     * and otherwise the raw HTTP status.
     */
    private class ValidationTask extends AsyncTask<String, Integer, Integer> {
        ValidationCallback callback;
        public ValidationTask(ValidationCallback validationCallback){
            callback = validationCallback;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            deliverResult(integer);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            return checkValidation(strings);
        }

        /**
         * The stored number is passed as both the first and the third argument to
         * requestVoiceValidation, together with the stored region.
         */
        protected Integer checkValidation(String... params) {
            final SdkSettings sdkSettings = SdkSettings.getInstance();
            String normalizedNumber = sdkSettings.getString("NormalizeTargetPhoneNumber");
            String tempToken = normalizedNumber;
            String iso = sdkSettings.getString("RegionCodeOfTargetPhoneNumber");
            HttpClient.HttpResponse response = RestClient.requestVoiceValidation(normalizedNumber, iso, tempToken);
            if(response == null){
                return 107;
            }
            return handleResponse(response);
        }

        /**
         * 200 and 201 with a parsable body overwrite the stored validation type and token, so a
         * following verifyCode sends the voice token. For example, a 409 is returned as 409,
         * becomes onFailure(104), and then becomes EB_INTERNAL_ERROR.
         */
        private Integer handleResponse(HttpClient.HttpResponse response){
            switch (response.statusCode){
                case 201:
                case 200:
                    String body = response.body;
                    if(TextUtils.isEmpty(body)){
                        return 107;
                    }
                    JSONObject object = null;
                    try {
                        object = new JSONObject(body);
                        String href = object.optString("href");
                        String validationToken = object.optString("validation_token");
                        String validationType = object.optString("validation_type");
                        SdkSettings.getInstance().putString("ValidationType", validationType);
                        SdkSettings.getInstance().putString("ValidationIdForChangingPhoneNumber", validationToken);
                    } catch (JSONException e) {
                        return 107;
                    }
                    return -1;
                default:
                    return response.statusCode;
            }
        }

        /**
         * Every non-success value becomes onFailure(104). requestVoiceValidation then reports 101 no
         * matter which code arrived.
         */
        protected void deliverResult(Integer result) {
            if(result == -1){
                callback.onSuccess();
            } else {
                callback.onFailure(104);
            }
        }
    }
}
