package com.belbelio.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own key/value settings (migration flag, push counter, theme, invitation and reward
 * data), kept in one private SharedPreferences file. init must run first, or getInstance throws.
 */
public class AppPreferences {
    private static final String PREFERENCES_NAME = "voca_app_preferences";

    private static AppPreferences instance;

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Later calls are ignored and keep the first instance. Only the application context is held.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context.getApplicationContext());
        }
    }

    public static AppPreferences getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must run init(Context context) before an instance can be obtained");
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
