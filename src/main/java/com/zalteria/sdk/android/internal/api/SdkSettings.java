/*
 * Keeps the SDK's persistent settings in a private SharedPreferences file named "sdk_settings",
 * reached through a lazily created singleton that needs ZalteriaSdk.getContext() set before first
 * use. Account strings go through putEncrypted and getEncrypted, which encrypt with CryptoUtils
 * and store empty values as plain empty strings. SIP and XMPP configurations are stored one
 * preference per configuration key under the "__sipmap_" and "__xmppmap_" prefixes. Username,
 * country, login flag, GCM flag and last contact sync are cached in volatile fields that load on
 * first read and are refreshed only by their own setters, so writing those keys through putString
 * or putBoolean leaves the cache stale. Every write uses commit.
 */
package com.zalteria.sdk.android.internal.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.a.sip.AccountConfig;
import com.zalteria.sdk.android.internal.a.sip.AccountInfo;
import com.zalteria.sdk.android.internal.a.sip.SipConfig;
import com.zalteria.sdk.android.internal.api.response.ResponseParser;
import com.zalteria.sdk.android.internal.innerapi.model.LocationInfo;
import com.zalteria.sdk.android.internal.service.crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkSettings {
    private static final String TAG = SdkSettings.class.getSimpleName();

    /**
     * Passed as the key argument to every CryptoUtils encrypt and decrypt call in this class.
     */
    private static String cipherKey = "settings";

    /**
     * Process-wide switch held only in memory; it is not saved to preferences and starts as true
     * in each new process.
     */
    private static boolean enabled = true;

    private SharedPreferences prefs;

    private static SdkSettings instance;

    private volatile String username;

    private volatile boolean usernameLoaded;

    private volatile String countryIso;

    private volatile boolean countryIsoLoaded;

    /**
     * Long.MIN_VALUE marks that the stored value has not been read yet. setLastContactSync accepts
     * only values of zero or more, so the marker cannot collide with a saved time.
     */
    private volatile long lastContactSyncCache = Long.MIN_VALUE;

    private volatile boolean gcmRegistered;

    private volatile boolean gcmRegisteredLoaded;

    private volatile boolean userLoggedIn;

    private volatile boolean userLoggedInLoaded;

    /**
     * ZalteriaSdk.getContext() must already be set when getInstance is first called.
     */
    private SdkSettings() {
        prefs = ZalteriaSdk.getContext().getSharedPreferences("sdk_settings", Context.MODE_PRIVATE);
    }
    
    /**
     * The context argument is ignored; the file opened in the constructor is always returned.
     */
    private SharedPreferences getPrefs(Context context) {
        return prefs;
    }
    
    /**
     * Writes every map entry as prefix plus name with an encrypted value, all in a single commit;
     * unlike putEncrypted, empty values are encrypted too.
     */
    private void putEncryptedMap(SharedPreferences prefs, String prefix, HashMap<String, String> map) {
        SharedPreferences.Editor editor = prefs.edit();
        
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = prefix + entry.getKey();
            String value = CryptoUtils.encrypt(entry.getValue(), cipherKey);
            editor.putString(key, value);
        }
        editor.commit();
    }
    
    /**
     * Blanks each listed key by storing "" under prefix plus key, which is how clearSipMap and
     * clearXmppMap reset a configuration; keys not in the list keep their values.
     */
    private void putKeyList(SharedPreferences prefs, String prefix, List<String> keys) {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            key = prefix + key;
            editor.putString(key, "");
        }
        editor.commit();
    }
    
    private void putLong(String key, long value) {
        if (!TextUtils.isEmpty(key)) {
            getPrefs(ZalteriaSdk.getContext()).edit().putLong(key, value).commit();
        }
    }
    
    public static void setEnabled(boolean enabled) {
        SdkSettings.enabled = enabled;
    }
    
    public static boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Synchronized so that concurrent first calls create a single instance.
     */
    public static synchronized SdkSettings getInstance() {
        if (instance == null) {
            instance = new SdkSettings();
        }
        
        return instance;
    }
    

    /**
     * An empty key is ignored. A null or empty value is stored as "" without encryption, so
     * getEncrypted returns "" for it without decrypting.
     */
    private void putEncrypted(String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            SharedPreferences pref = getPrefs(ZalteriaSdk.getContext());
            if (TextUtils.isEmpty(value)) {
                value = "";
            } else {
                value = CryptoUtils.encrypt(value, cipherKey);
            }
            pref.edit().putString(key, value).commit();
        }
    }
    
    /**
     * A missing or empty entry gives "" without calling decrypt, so callers never receive null
     * from this method.
     */
    private String getEncrypted(String key) {
        SharedPreferences pref = getPrefs(ZalteriaSdk.getContext());
        String ret = pref.getString(key, null);
        if (ret != null && ret.length() > 0) {
            ret = CryptoUtils.decrypt(ret, cipherKey);
        } else {
            ret = "";
        }
        return ret;
    }
    
    /**
     * Returns 0 for an empty key or for an entry that was never written.
     */
    private long getLong(String key) {
        long ret = 0;
        if (!TextUtils.isEmpty(key)) {
            ret = getPrefs(ZalteriaSdk.getContext()).getLong(key, 0);
        }
        return ret;
    }

    private void clearSipMap() {
        ArrayList<String> keys = new SipConfig().getKeys();
        putKeyList(prefs, "__sipmap_", keys);
    }
    
    private void clearBalanceExpireDate() {
        putEncrypted("balanceExpireDate", "");
    }
    
    /**
     * Negative times are ignored, which keeps the Long.MIN_VALUE marker out of the cache.
     */
    public void setLastContactSync(long millis) {
        if (millis >= 0) {
            putLong("lastContactSync", millis);
            lastContactSyncCache = millis;
        }
    }
    
    public void saveSipMap(SipConfig sipMap) {
        if (sipMap != null) {
            putEncryptedMap(getPrefs(ZalteriaSdk.getContext()), "__sipmap_", sipMap.getValues());
        }
    }
    
    public void saveXmppMap(AccountConfig xmppMap) {
        if (xmppMap != null) {
            putEncryptedMap(getPrefs(ZalteriaSdk.getContext()), "__xmppmap_", xmppMap.getValues());
        }
    }
    
    public void setCustomerId(String customerId) {
        this.putEncrypted("customerId", customerId);
    }
    
    /**
     * Stores the registration id ("" for null) together with the app version, and removes the
     * c2dmId and c2dmRegistered entries in the same commit.
     */
    public void setGcmRegistration(String regId, int appVersion) {
        SharedPreferences.Editor editor = getPrefs(ZalteriaSdk.getContext()).edit();
        editor.putString("gcmRegId", regId != null ? regId : "");
        editor.putInt("gcmAppVer", appVersion);
        editor.remove("c2dmId");
        editor.remove("c2dmRegistered");
        editor.commit();
    }
    
    /**
     * Stores the value as given, without encryption and without the empty-key check that
     * putBoolean makes.
     */
    public void putString(String key, String value) {
        getPrefs(ZalteriaSdk.getContext()).edit().putString(key, value).commit();
    }
    
    public void putBoolean(String key, boolean value) {
        if (!TextUtils.isEmpty(key)) {
            getPrefs(ZalteriaSdk.getContext()).edit().putBoolean(key, value).commit();
        }
    }
    
    /**
     * Saves the date as epoch milliseconds in encrypted text, e.g. new Date(1000) as "1000". A
     * null date is ignored, so clearing goes through clearBalanceExpireDate.
     */
    public void setBalanceExpireDate(Date date) {
        if (date != null) {
            putEncrypted("balanceExpireDate",
                    String.valueOf(date.getTime()));
        }
    }
    
    /**
     * Missing and empty entries both come back as "".
     */
    public String getString(String key) {
        String ret = getPrefs(ZalteriaSdk.getContext()).getString(key, null);
        
        if (ret == null || ret.length() <= 0) {
            ret = "";
        }
        return ret;
    }
    
    public void setUserLoggedIn(boolean flag) {
        putBoolean("has_UserloggedIn", flag);
        userLoggedIn = flag;
        userLoggedInLoaded = true;
    }
    
    /**
     * Parses the stored JSON array into LocationInfo objects. When nothing is stored, or a
     * JSONException occurs even on one element, the result is an empty list.
     */
    public ArrayList<LocationInfo> getSasTransHistory() {
        ArrayList<LocationInfo> history;
        
        String str = prefs.getString("sasTransHistory", null);
        if (str == null) {
            history = new ArrayList<LocationInfo>(0);
        } else {
            try {
                JSONArray array = new JSONArray(str);
                history = new ArrayList<LocationInfo>();
                for (int i = 0, len = array.length(); i < len; ++i) {
                    JSONObject json = array.getJSONObject(i);
                    LocationInfo loc = ResponseParser.fromJson(json, LocationInfo.class);
                    history.add(loc);
                }
            } catch (JSONException e) {
                history = new ArrayList<LocationInfo>(0);
            }
        }
        
        return history;
    }
    
    public void setGcmRegistered(boolean b) {
        putBoolean("gcmRegistered", b);
        gcmRegistered = b;
        gcmRegisteredLoaded = true;
    }
    
    public boolean getBoolean(String key) {
        boolean ret = false;
        
        if (!TextUtils.isEmpty(key)) {
            ret = getPrefs(ZalteriaSdk.getContext()).getBoolean(key, false);
        }
        return ret;
    }

    public void clearXmppMap() {
        ArrayList<String> keys = new AccountConfig().getKeys();
        putKeyList(prefs, "__xmppmap_", keys);
    }
    
    /**
     * The cache holds "" for null, matching what getEncrypted returns for the stored value.
     */
    public void setUsername(String username) {
        putEncrypted("username", username);
        
        if (username == null) {
            username = "";
        }
        this.username = username;
        usernameLoaded = true;
    }
    
    /**
     * Blanks the account, balance, country, token, SIP and XMPP data and sets the contact sync
     * time to 0, which getLastContactSync then returns from cache. GCM entries and the enabled
     * flag are left as they are.
     */
    public void reset() {
        setUserLoggedIn(false);
        setBalanceCurrency("");
        clearBalanceExpireDate();
        setBalanceValue("");
        setUsername("");
        setCustomerId("");
        setCountryIso("");
        setUserToken("");
        clearSipMap();
        clearXmppMap();
        setLastContactSync(0L);
    }
    
    /**
     * Unlike setUsername, a null value is cached as null, while a later process reading the stored
     * "" gets "".
     */
    public void setCountryIso(String countryIso) {
        putEncrypted("countryISO", countryIso);
        this.countryIso = countryIso;
        countryIsoLoaded = true;
    }
    
    public void setUserToken(String userToken) {
        putEncrypted("userToken", userToken);
    }
    
    public boolean isUserLoggedIn() {
        if (!userLoggedInLoaded) {
            userLoggedIn = getBoolean("has_UserloggedIn");
            userLoggedInLoaded = true;
        }
        
        return userLoggedIn;
    }
    
    public void setBalanceValue(String balanceValue) {
        putEncrypted("balanceValue", balanceValue);
    }
    
    /**
     * Decrypts the whole SIP configuration on every call and asks it whether an auth password is
     * present.
     */
    public boolean hasSipAccount() {
        return loadSipMap().hasAuthPassword();
    }
    
    /**
     * Reads each key that AccountConfig lists. Missing entries are read as "" and still passed to
     * decrypt, unlike getEncrypted, which skips decryption for empty values.
     */
    public AccountConfig loadXmppMap() {
        AccountConfig config = new AccountConfig();
        
        SharedPreferences prefs = getPrefs(ZalteriaSdk.getContext());
        HashMap<String, String> values = new HashMap<String, String>();
        
        Iterator<String> itr = config.getKeys().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = prefs.getString("__xmppmap_" + key, "");
            
            String decrypted = CryptoUtils.decrypt(value, cipherKey);
            
            values.put(key, decrypted);
        }
        
        config.setValues(values);
        return config;
    }
    
    public void setBalanceCurrency(String balanceCurrency) {
        putEncrypted("balanceCurrency", balanceCurrency);
    }
    
    public SipConfig loadSipMap() {
        SipConfig config = new SipConfig();
        
        SharedPreferences prefs = getPrefs(ZalteriaSdk.getContext());
        HashMap<String, String> values = new HashMap<String, String>();
        
        Iterator<String> itr = config.getKeys().iterator();
        while (itr.hasNext()) {
            String key = itr.next();
            String value = prefs.getString("__sipmap_" + key, "");
            
            value = CryptoUtils.decrypt(value, cipherKey);
            
            values.put(key, value);
        }
        
        config.setValues(values);
        return config;
    }
    
    /**
     * Ignores an empty id; otherwise it saves the id and sets gcmRegIdByClient in one commit.
     */
    public void setGcmRegId(String registration) {
        if (!TextUtils.isEmpty(registration)) {
            SharedPreferences.Editor editor = getPrefs(ZalteriaSdk.getContext()).edit();
            editor.putBoolean("gcmRegIdByClient", true);
            editor.putString("gcmRegId", registration != null ? registration : "");
            editor.commit();
        }
    }
    
    /**
     * Builds account info from the stored values, with the display name equal to the username and
     * "standard" as the fixed third argument.
     */
    public AccountInfo getAccountInfo() {
        final String username = getUsername();
        final String countryIso = getCountryIso();
        final String token = getUserToken();
        final String customerId = getCustomerId();

        String displayName = username;
        
        return new AccountInfo(username, displayName, "standard", countryIso, null, token, customerId);
    }
    
    public String getCustomerId() {
        return getEncrypted("customerId");
    }
    
    public String getUsername() {
        if (!usernameLoaded) {
            username = getEncrypted("username");
            usernameLoaded = true;
        }
        return username;
    }
    
    public String getCountryIso() {
        if (!countryIsoLoaded) {
            countryIso = getEncrypted("countryISO");
            countryIsoLoaded = true;
        }
        return countryIso;
    }
    
    public String getUserToken() {
        return getEncrypted("userToken");
    }

    public String getBalanceValue() {
        return getEncrypted("balanceValue");
    }
    
    public String getBalanceCurrency() {
        return getEncrypted("balanceCurrency");
    }

    /**
     * Returns null when no date is stored or when the decrypted text is not a valid long.
     */
    public Date getBalanceExpireDate() {
        Date ret = null;
        String value = getEncrypted("balanceExpireDate");
        if (!TextUtils.isEmpty(value)) {
            try {
                long millis = Long.parseLong(value);
                ret = new Date(millis);
            } catch (Exception e) {
            }
        }
        return ret;
    }

    public String getDeviceId() {
        return InstanceIdProvider.getInstanceId();
    }

    public String getGcmRegId() {
        return getPrefs(ZalteriaSdk.getContext()).getString("gcmRegId", "");
    }
    
    public int getGcmAppVersion() {
        // Integer.MIN_VALUE means no version was ever stored.
        return getPrefs(ZalteriaSdk.getContext()).getInt("gcmAppVer", Integer.MIN_VALUE);
    }
    
    public boolean isGcmRegIdClientAsked() {
        return getPrefs(ZalteriaSdk.getContext()).getBoolean("gcmRegIdClientAsked", false);
    }
    
    public boolean isGcmRegistered() {
        if (!gcmRegisteredLoaded) {
            gcmRegistered = getBoolean("gcmRegistered");
            gcmRegisteredLoaded = true;
        }
        return gcmRegistered;
    }
    
    /**
     * Reads preferences only while the cache still holds Long.MIN_VALUE; a never-written value
     * reads as 0 and is then cached.
     */
    public long getLastContactSync() {
        long ret = lastContactSyncCache;
        if (ret == Long.MIN_VALUE) {
            ret = getLong("lastContactSync");
            lastContactSyncCache = ret;
        }
        
        return ret;
    }
}
