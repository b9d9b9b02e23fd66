package com.belbelio.android.ui;

/**
 * Gives the style resource of the app's theme.
 */
public interface IThemeGetter {

    int getThemeResourceID();
}
