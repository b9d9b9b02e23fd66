/*
 * Preference click handler that opens ChangeUsernameActivity from the settings screen and expects
 * a result.
 */
package com.callator.android;

import android.content.Intent;
import android.preference.Preference;

/**
 * Opens the change of number (request 21).
 */
class ChangeUsernameClickListener implements Preference.OnPreferenceClickListener {
    private final SettingsActivity activity;

    ChangeUsernameClickListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The result returns to SettingsActivity under request code 21, and returning true marks
        // the click as handled.
        activity.startActivityForResult(new Intent(activity, ChangeUsernameActivity.class), 21);
        return true;
    }
}
