package com.callator.android.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalteria.sdk.android.internal.storage.DbAdapter;

/**
 * The old version's settings. They live in the "settings" table (var_owner, var_key, var_value)
 * of the old database com.callator.android.db, whose schema the SDK's DbAdapter builds. Values of
 * the whole installation are owned by "GLOBAL"; the login flag and the CRM id are owned by the
 * username. These are the rows the SDK's migration (SessionStore) reads back.
 */
public class Preferences {
    static final String DATABASE_NAME = "com.callator.android.db";
    static final String GLOBAL = "GLOBAL";

    private static SQLiteDatabase database;

    private final Account account = new Account();
    private final Settings settings = new Settings();
    private final Store store = new Store();
    private final UserSession userSession = new UserSession();
    private final AccountSettings accountSettings = new AccountSettings();
    private final AppState appState = new AppState();
    private final SyncInfo syncInfo = new SyncInfo();
    private final Context context;

    public Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The old database. Its schema is made by the SDK's DbAdapter; the old classes share one
     * connection of their own to the file.
     */
    public static synchronized SQLiteDatabase open(Context context) {
        if (database == null || !database.isOpen()) {
            DbAdapter.initialize(context);
            DbAdapter.getInstance();
            database = SQLiteDatabase.openDatabase(context.getApplicationContext().getDatabasePath(DATABASE_NAME).getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
        }
        return database;
    }

    /**
     * Returns null for a missing row.
     */
    String get(String owner, String key) {
        if (owner == null) {
            return null;
        }
        Cursor cursor = open(context).query("settings", new String[] { "var_value" },
                "var_owner=? AND var_key=?", new String[] { owner, key }, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * A null value removes the row.
     */
    void put(String owner, String key, String value) {
        if (owner == null) {
            return;
        }
        SQLiteDatabase db = open(context);
        String[] args = { owner, key };
        if (value == null) {
            db.delete("settings", "var_owner=? AND var_key=?", args);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("var_value", value);
        if (db.update("settings", values, "var_owner=? AND var_key=?", args) == 0) {
            values.put("var_owner", owner);
            values.put("var_key", key);
            db.insert("settings", null, values);
        }
    }

    String global(String key) {
        return get(GLOBAL, key);
    }

    void putGlobal(String key, String value) {
        put(GLOBAL, key, value);
    }

    /**
     * Rows owned by the current username.
     */
    String local(String key) {
        return get(global("username"), key);
    }

    void putLocal(String key, String value) {
        put(global("username"), key, value);
    }

    long globalLong(String key) {
        String value = global(key);
        try {
            return value == null ? 0L : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    public Account getAccount() {
        return account;
    }

    public Account account() {
        return account;
    }

    public Settings getSettings() {
        return settings;
    }

    public Store getStore() {
        return store;
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public Account getSession() {
        return account;
    }

    public AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public AppState appState() {
        return appState;
    }

    public SyncInfo getSyncInfo() {
        return syncInfo;
    }

    /**
     * The registered account: its number (the username), the number typed at registration, the
     * token and the SIP credentials.
     */
    public class Account {

        public String getNumber() {
            return global("username");
        }

        public String getUsername() {
            return global("username");
        }

        public void setUsername(String username) {
            putGlobal("username", username);
        }

        /**
         * The number typed at registration, formatted without "+".
         */
        public String getPhoneNumber() {
            return global("mobile_number");
        }

        public void setMobileNumber(String number) {
            putGlobal("mobile_number", number);
        }

        public String getAuthToken() {
            return global("user_token");
        }

        public void setAuthToken(String token) {
            putGlobal("user_token", token);
        }

        public String getRegisteredNumber() {
            return global("registered_number");
        }

        public void setRegisteredNumber(String number) {
            putGlobal("registered_number", number);
        }

        public long getFlagsVersion() {
            return globalLong("flags_version");
        }

        /**
         * Null while no flag files were stored.
         */
        public String getFlagsDirectory() {
            return global("flags_directory");
        }

        public void setFlagsDirectory(String path) {
            putGlobal("flags_directory", path);
        }

        public void setSipUser(String user) {
            putGlobal("sip_user", user);
        }

        public void setSipPassword(String password) {
            putGlobal("sip_password", password);
        }

        public void setSipDomain(String domain) {
            putGlobal("sip_domain", domain);
        }

        public void setDisplayName(String name) {
            putGlobal("display_name", name);
        }

        /**
         * Forgets the registration: the numbers, token, SIP credentials and the login flag. The
         * country choice stays.
         */
        public void reset() {
            putLocal("userlogged", "false");
            String[] keys = { "mobile_number", "registered_number", "user_token", "sip_user",
                    "sip_password", "sip_domain", "display_name" };
            for (String key : keys) {
                putGlobal(key, null);
            }
        }

        /**
         * Removes every stored value.
         */
        public void clear() {
            open(context).delete("settings", null, null);
        }
    }

    /**
     * Account state shown on the main screens.
     */
    public class Settings {

        /**
         * Asks the SIP service to register; the result arrives as SIP_REGISTRATION_STATUS.
         */
        public void register() {
            context.startService(new android.content.Intent(context,
                    com.callator.android.service.SipService.class));
        }

        /**
         * The number saved at registration.
         */
        public String getSavedNumber() {
            return global("registered_number");
        }

        public String getCurrentNumber() {
            return global("current_number");
        }

        public void setCurrentNumber(String number) {
            putGlobal("current_number", number);
        }

        public void setBalance(String balance) {
            putGlobal("balance", balance);
        }

        public void setCurrency(String currency) {
            putGlobal("currency", currency);
        }

        public void setAccountId(String accountId) {
            putGlobal("account_id", accountId);
        }

        /**
         * The id of the SIP account stored at login.
         */
        public String getAccountId() {
            return global("account_id");
        }

        public void setAccountActive(boolean active) {
            putGlobal("account_active", String.valueOf(active));
        }

        public void setRegistered(boolean registered) {
            putGlobal("registered", String.valueOf(registered));
        }

        public void setIntroSound(boolean on) {
            putGlobal("intro_sound", String.valueOf(on));
        }
    }

    /**
     * The credentials sent when the device registers with the server.
     */
    public class Store {

        public String getUsername() {
            return global("username");
        }

        public String getPassword() {
            return global("sip_password");
        }

        /**
         * The CRM id of the user.
         */
        public String getUserId() {
            return local("crmId");
        }

        public void setUserId(String userId) {
            putLocal("crmId", userId);
        }

        public String getPhone() {
            return global("mobile_number");
        }

        public String getDisplayName() {
            return global("display_name");
        }

        public void saveRegistrationId(String id) {
            putGlobal("c2dm_registration_id", id);
        }

        public void clearRegistrationId() {
            putGlobal("c2dm_registration_id", null);
        }
    }

    /**
     * The login of the current user.
     */
    public class UserSession {

        public boolean isLoggedIn() {
            return Boolean.valueOf(local("userlogged"));
        }

        public void setLoggedIn(boolean loggedIn) {
            putLocal("userlogged", String.valueOf(loggedIn));
        }

        public String getToken() {
            return global("user_token");
        }

        /**
         * True until the device has once registered with the server.
         */
        public boolean isNewUser() {
            return !Boolean.valueOf(local("push_registered"));
        }

        public String getC2dmMessage() {
            return local("c2dm_message");
        }

        public void setC2dmMessage(String message) {
            putLocal("c2dm_message", message);
        }

        /**
         * Whether the device's push id is registered with the server.
         */
        public void setRegistered(boolean registered) {
            putLocal("push_registered", String.valueOf(registered));
        }
    }

    /**
     * The country the user calls from.
     */
    public class AccountSettings {

        public void setTenForTenShown(boolean shown) {
            putGlobal("ten_for_ten_shown", String.valueOf(shown));
        }

        public String getCountryIsoCode() {
            return global("isoCode");
        }

        public void setCountryIsoCode(String isoCode) {
            putGlobal("isoCode", isoCode);
        }

        public void setCallingCode(String callingCode) {
            putGlobal("calling_code", callingCode);
        }

        public void setCountryName(String name) {
            putGlobal("country_name", name);
        }

        public void setNationalPrefix(String prefix) {
            putGlobal("national_prefix", prefix);
        }

        public void setInternationalPrefix(String prefix) {
            putGlobal("international_prefix", prefix);
        }
    }

    /**
     * Flags the main screen reads at start.
     */
    public class AppState {

        public void setRegistered(boolean registered) {
            putGlobal("app_registered", String.valueOf(registered));
        }

        public void setShowCallLog(boolean show) {
            putGlobal("show_call_log", String.valueOf(show));
        }
    }

    public class SyncInfo {

        /**
         * When the last contact sync was asked for (ms since 1970), 0 if never.
         */
        public long getLastSyncTime() {
            return globalLong("last_sync");
        }

        public void setLastSyncTime(long millis) {
            putGlobal("last_sync", String.valueOf(millis));
        }
    }
}
