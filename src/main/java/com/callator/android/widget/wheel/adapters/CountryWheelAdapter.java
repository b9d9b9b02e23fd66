/*
 * Every element must be a Country, or the cast fails with a ClassCastException when its row is
 * built.
 */
package com.callator.android.widget.wheel.adapters;

import android.content.Context;

import com.callator.android.model.Country;

import java.util.ArrayList;

/**
 * A wheel over countries: "Germany (+49)".
 */
public class CountryWheelAdapter extends AbstractWheelTextAdapter {
    private final ArrayList<?> countries;

    public CountryWheelAdapter(Context context, ArrayList<?> countries) {
        super(context);
        this.countries = countries;
    }

    @Override
    public int getItemsCount() {
        return countries.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        Country country = (Country) countries.get(index);
        // Joins name and dialing code: a name "Germany" with code "+49" reads "Germany (+49)".
        return country.getName() + " (" + country.getDialingCode() + ")";
    }
}
