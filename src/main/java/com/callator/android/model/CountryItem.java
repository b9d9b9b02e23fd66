package com.callator.android.model;

/**
 * One entry of a wheel: a code (e.g. a language code "en") and the label shown for it.
 */
public class CountryItem {
    private final String code;
    private final String label;

    public CountryItem(String code, String label) {
        this.code = code;
        this.label = label;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return label;
    }
}
