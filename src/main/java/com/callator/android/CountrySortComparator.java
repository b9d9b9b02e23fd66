package com.callator.android;

import com.callator.android.model.Country;

import java.text.Collator;
import java.util.Comparator;

/**
 * Orders countries by name as the device's language sorts them.
 */
class CountrySortComparator implements Comparator<Object> {
    private final Collator collator = Collator.getInstance();

    CountrySortComparator(CountryActivity activity) {
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return collator.compare(((Country) lhs).getName(), ((Country) rhs).getName());
    }
}
