/*
 * Maps the saved theme choice to style resources and resolves themed colors and drawables. The
 * choice is stored as a ThemeName ordinal under current_theme; the current-style getters read it,
 * defaulting to ordinal 0, and pass it through fromOrdinal and a switch to an overlay or full
 * theme style. applyTheme writes the ordinal and broadcasts it locally. The color and drawable
 * resolvers apply the current full style to the application theme before each lookup, so results
 * follow the latest saved choice.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;

public class ThemeUtils {
    public static final String ZALTERIA_THEME_ID = "zalteria_theme_id";
    public static final String ZALTERIA_THEME_ACTION = "zalteria_theme_intent";
      
    /**
     * Ordinals are what gets saved and broadcast, so reordering or inserting constants changes
     * which theme a stored value selects.
     */
    public enum ThemeName {
      PERSIAN_GREEN,
      PURPUREUS,
      PAYNES_GRAY,
      FANDANGO_PINK,
      DEEP_CARROT_ORANGE,
      CERULEAN_BLUE,
      VERMILION_RED,
      SHAMROCK_GREEN,
      SELECTIVE_YELLOW;
      
      /**
       * Returns PAYNES_GRAY for any ordinal outside 0..8, such as a stale stored value, while a
       * missing preference reads 0 and so gives PERSIAN_GREEN.
       */
      public static ThemeName fromOrdinal(int ordinal){
          ThemeName[] all = values();
          for (ThemeName themeName : all) {
              if(themeName.ordinal() == ordinal) {
                  return themeName;
              }
          }
          return PAYNES_GRAY;
      }
    }
    
    public static int getCurrentOverlayStyle() {
        AppPreferences preferences = AppPreferences.getInstance();
        int currentTheme = preferences.getInt("current_theme",
                ThemeName.values()[0].ordinal());
        return getOverlayStyle(currentTheme);
    }

    /**
     * PERSIAN_GREEN keeps the base AppThemeOverlay set before the switch and each other constant
     * picks its own overlay. Example: theme 1 gives AppThemeOverlay_Purpureus, while theme 42
     * falls back through fromOrdinal to AppThemeOverlay_Paynes.
     */
    public static int getOverlayStyle(int theme) {
        ThemeUtils.ThemeName themeName = ThemeUtils.ThemeName
                .fromOrdinal(theme);
        int overlayStyle = R.style.AppThemeOverlay;
        
        switch (themeName) {
        case PERSIAN_GREEN:
            break;
        case PURPUREUS:
            overlayStyle = R.style.AppThemeOverlay_Purpureus;
            break;
        case PAYNES_GRAY:
            overlayStyle = R.style.AppThemeOverlay_Paynes;
            break;
        case FANDANGO_PINK:
            overlayStyle = R.style.AppThemeOverlay_fandango;
            break;
        case DEEP_CARROT_ORANGE:
            overlayStyle = R.style.AppThemeOverlay_deep_carrot_orange;
            break;
        case CERULEAN_BLUE:
            overlayStyle = R.style.AppThemeOverlay_cerulean_blue;
            break;
        case VERMILION_RED:
            overlayStyle = R.style.AppThemeOverlay_vermilion_red;
            break;
        case SHAMROCK_GREEN:
            overlayStyle = R.style.AppThemeOverlay_shamrock_green;
            break;
        case SELECTIVE_YELLOW:
            overlayStyle = R.style.AppThemeOverlay_selective_yellow;
            break;
        }
        
        return overlayStyle;
    }

    public static int getCurrentThemeStyle() {
        AppPreferences preferences = AppPreferences.getInstance();
        int currentTheme = preferences.getInt("current_theme",
                ThemeName.values()[0].ordinal());
        return getThemeStyle(currentTheme);
    }
    
    /**
     * Same mapping as getOverlayStyle but to full theme styles, with AppTheme for PERSIAN_GREEN.
     */
    public static int getThemeStyle(int theme) {
        ThemeUtils.ThemeName themeName = ThemeUtils.ThemeName
                .fromOrdinal(theme);
        
        int overlayStyle = R.style.AppTheme;
        switch (themeName) {
        case PERSIAN_GREEN:
            break;
        case PURPUREUS:
            overlayStyle = R.style.AppTheme_Purpureus;
            break;
        case PAYNES_GRAY:
            overlayStyle = R.style.AppTheme_Paynes;
            break;
        case FANDANGO_PINK:
            overlayStyle = R.style.AppTheme_fandango;
            break;
        case DEEP_CARROT_ORANGE:
            overlayStyle = R.style.AppTheme_deep_carrot_orange;
            break;
        case CERULEAN_BLUE:
            overlayStyle = R.style.AppTheme_cerulean_blue;
            break;
        case VERMILION_RED:
            overlayStyle = R.style.AppTheme_vermilion_red;
            break;
        case SHAMROCK_GREEN:
            overlayStyle = R.style.AppTheme_shamrock_green;
            break;
        case SELECTIVE_YELLOW:
            overlayStyle = R.style.AppTheme_selective_yellow;
            break;
        }
        
        return overlayStyle;        
    }
    
    /**
     * Only saves the choice and sends a local broadcast with the ordinal. Receivers of
     * ZALTERIA_THEME_ACTION have to restyle their own views.
     */
    public static void applyTheme(ThemeName themeName, Activity activity) {
        AppPreferences preferences = AppPreferences.getInstance();
        preferences.putInt("current_theme", themeName.ordinal());
        Intent intent = new Intent(ZALTERIA_THEME_ACTION);
        intent.putExtra(ZALTERIA_THEME_ID, themeName.ordinal());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
   
    /**
     * Applies the current style with force true onto the application's own Theme object, so that
     * shared theme is changed each time a color or drawable is resolved.
     */
    private static Resources.Theme getCurrentTheme() {
        Resources.Theme currentTheme = VocaApplication.getInstance().getTheme();
        currentTheme.applyStyle(getCurrentThemeStyle(), true);
        return currentTheme;
    }
    
    /**
     * Resolves the attribute to the resource it references, then reads the same attribute from
     * that resource as a styled array, recycling the array before returning.
     */
    private static int resolveColor(int resId) {
       Resources.Theme theme = getCurrentTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(resId, typedValue, true);
        TypedArray attrs = theme.obtainStyledAttributes(typedValue.resourceId, new int[] { resId });
        int color = attrs.getColor(0, R.color.base_sec_persian_green);
        attrs.recycle();
        return color;
    }
    
    private static Drawable resolveDrawable(int resId) {
        Resources.Theme theme = getCurrentTheme();
        TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(resId, typedValue, true);
        TypedArray attrs = theme.obtainStyledAttributes(typedValue.resourceId, new int[] { resId });
        Drawable drawable = attrs.getDrawable(0);
        attrs.recycle();
        return drawable;
    }
    
    public static int getSecondaryColor() {
        return resolveColor(R.attr.zalteria_sec_base_color);
    }
    
    public static int getBaseColor() {
        return resolveColor(R.attr.zalteria_base_color);
    }

    /**
     * Tints with the current theme's base color, resolved fresh on every call.
     */
    public static Drawable getDefaultTintedDrawable(int drawableId) {
        return getTintedDrawable(drawableId, getBaseColor());
    }

    /**
     * SRC_IN paints the color over the drawable's opaque pixels and keeps its alpha, so the shape
     * stays and only its color changes.
     */
    public static Drawable getTintedDrawable(int drawableId, int color) {
        Drawable drawable = AppUtils.getAppResources().getDrawable(drawableId);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }
    
    public static Drawable getWhiteTintedDrawable(int drawableId) {
        Resources resources = AppUtils.getAppResources();
        Drawable drawable = resources.getDrawable(drawableId);
        drawable.setColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
    
    /**
     * Loads through the given context's resources rather than the app's, but still tints with the
     * theme base color.
     */
    public static Drawable getContextTintedDrawable(int drawableId, Context context) {
        Drawable drawable = context.getResources().getDrawable(drawableId);
        drawable.setColorFilter(getBaseColor(), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static Drawable getCircleDrawable() {
        return resolveDrawable(R.attr.zalteria_base_color_circle_drawable);
    }

    public static Drawable getActionBarDrawable(int resId) {
        return resolveDrawable(R.attr.zalteria_actiob_bar);
    }
}
