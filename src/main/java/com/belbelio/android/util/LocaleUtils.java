/*
 * Picks a language tag for the device locale. A few regional locales map to hyphenated tags; every
 * other locale falls back to its bare language code, and an empty code becomes "en". The map is
 * built on the first lookup and reused after that.
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.HashMap;
import java.util.Locale;

public class LocaleUtils {

    private static HashMap<String, String> localeMap;

    public static String getLanguageCode() {

        Locale locale = ZalteriaSdk.getContext().getResources().getConfiguration().locale;

        // "zh_TW" maps to "zh-Hant" and "en_GB" to "en-GB". "de_DE" has no entry, so this returns
        // null.
        String mappedLocale = mapLocale(locale.toString());

        if (null != mappedLocale) {

            return mappedLocale;
        }

        // Fall back to the plain language code.
        String langCode = locale.getLanguage();

        // For "de_DE" this step yields "de".
        if (null == langCode || 0 >= langCode.length()) {

            langCode = "en";
        }

        return langCode;
    }

    private static String mapLocale(String locale) {

        String mappedLocale = null;

        // A null or empty string skips the map and returns null.
        if (locale != null && locale.length() != 0) {

            if (null == localeMap) {

                initLocaleMap();
            }

            mappedLocale = localeMap.get(locale);
        }

        return mappedLocale;
    }

    private static void initLocaleMap() {

        HashMap<String, String> webLocaleMap = new HashMap<String, String>();

        webLocaleMap.put("en_AU", "en-AU");
        webLocaleMap.put("en_GB", "en-GB");
        webLocaleMap.put("en_CA", "en-CA");
        webLocaleMap.put("es_MX", "es-MX");
        webLocaleMap.put("fr_CA", "fr-CA");
        webLocaleMap.put("pt_BR", "pt-BR");
        webLocaleMap.put("zh_CN", "zh-Hans");
        webLocaleMap.put("zh_HK", "zh-HK");
        webLocaleMap.put("zh_TW", "zh-Hant");

        localeMap = webLocaleMap;
    }

}
