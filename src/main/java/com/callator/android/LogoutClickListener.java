/*
 * Ties the logout preference to the settings screen's dialog; returning true marks the click as
 * handled.
 */
package com.callator.android;

import android.preference.Preference;

/**
 * Asks whether to log out.
 */
class LogoutClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    LogoutClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showLogoutDialog();
        return true;
    }
}
