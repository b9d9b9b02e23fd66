package com.zalteria.sdk.android.internal.storage;

import android.content.Context;
import android.util.Log;

/**
 * Read-only access to user and login information. Fetches information from
 * internal storage.
 */
public class SessionStore {
  private static final String TAG = SessionStore.class.getSimpleName();
  private DbAdapter dbAdapter;
  private UserSettings userSettings;
  private LoginState loginState;

  /**
   * Static caches are shared by every SessionStore, so clearCache on one store affects all of
   * them.
   */
  private static String username;
  private static String isoCode;
  private static String crmId;
  /**
   * clearCache leaves isoCode and userToken in place. They are read from the database only while
   * they are null.
   */
  private static String userToken;

  public class LoginState {

    public boolean isLoggedIn() {
      boolean result = false;
      try {
        // Boolean.valueOf yields true only for "true" in any letter case. Null or any other text
        // counts as logged out.
        result = Boolean.valueOf(getLocalSetting("userlogged"));
      } catch (Exception err) {
        // A failed read counts as logged out.
        result = false;
      }
      return result;
    }

    public String getCrmId() {
      // A null result is not cached, so the next call reads the database again.
      if (crmId == null) {
        crmId = getLocalSetting("crmId");
      }
      return crmId;
    }

    private LoginState(Context context, String username) {
    }
  }

  public class UserSettings {
    public String getUsername() {
      if (username == null) {
        username = getGlobalSetting("username");
      }
      return username;
    }

    public String getIsoCode() {
      if (isoCode == null) {
        isoCode = getGlobalSetting("isoCode");
      }
      return isoCode;
    }

    public String getUserToken() {
      if (userToken == null) {
        userToken = getGlobalSetting("user_token");
      }
      return userToken;
    }

    private UserSettings(Context context) {
    }
  }

  private String getGlobalSetting(String key) {
    Log.d(TAG, "getGlobalSetting -- key: " + key);
    return dbAdapter.getSetting("GLOBAL", key);
  }

  private String getLocalSetting(String key) {
    Log.d(TAG, "getLocalSetting -- key: " + key);
    // Local settings are stored with the username as owner. If username has not been loaded yet,
    // the owner is null and getSetting returns null.
    return dbAdapter.getSetting(username, key);
  }

  /**
   * Binds the store to the shared database adapter.
   */
  public void init() {
    // Must run before any getter. Otherwise dbAdapter is null when a setting is read.
    if (dbAdapter == null) {
      dbAdapter = DbAdapter.getInstance();
    }
  }

  /**
   * Destroys the store and clears caches.
   */
  public void release() {
    dbAdapter = null;
    clearCache();
  }

  /**
   * Returns user settings: username, ISO code and user token.
   */
  public UserSettings getUserSettings() {
    if (userSettings == null) {
      userSettings = new UserSettings(null);
    }
    return userSettings;
  }

  /**
   * Returns the login state of the user associated with this object.
   */
  public LoginState getLoginState() {
    if (loginState == null) {
      String username =
              getUserSettings().getUsername();
      loginState = new LoginState(null, username);
    }
    return loginState;
  }

  /**
   * Clears the cached username, CRM id and login state. Subsequent calls to
   * their getters will lead to reads from the database.
   */
  public void clearCache() {
    crmId = username = null;
    loginState = null;
  }
}
