package com.belbelio.android.ui;

import android.support.v4.app.Fragment;

/**
 * Turns a screen id (the ID_ constants of DefaultScreenResolver) into the class of that screen,
 * or into a new fragment for it. The class is named by the string resource
 * class_screen_resolver and made by AppSettings.createScreenResolver.
 */
public interface IScreenResolver {

    /**
     * A new fragment for the screen, or null when the id has no fragment.
     */
    Fragment getFragment(int screenId);

    /**
     * The screen's activity or fragment class, or null when the id is unknown.
     */
    Class<?> getScreen(int screenId);
}
