package com.callator.android;

import android.preference.Preference;

/**
 * Keeps the intro sound switch in the account's settings as well.
 */
class IntroSoundChangeListener implements Preference.OnPreferenceChangeListener {
    private final SettingsActivity activity;

    IntroSoundChangeListener(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        activity.preferenceStore.getSettings().setIntroSound(Boolean.TRUE.equals(newValue));
        return true;
    }
}
