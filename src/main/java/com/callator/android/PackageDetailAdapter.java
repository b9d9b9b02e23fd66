/*
 * Builds three fixed rows at construction, each with a label from resources and a value from the
 * package. Each row appears in a two-line system list row, and convertView is reused when given.
 */
package com.callator.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.callator.android.model.PackageInfo2;

import java.util.Locale;

/**
 * The facts of one package as rows of label and value: name, minutes and countries.
 */
class PackageDetailAdapter extends BaseAdapter {
    private final Activity activity;
    private final String[][] rows;

    PackageDetailAdapter(Activity activity, PackageInfo2 info) {
        this.activity = activity;
        // Country codes become display names in the device language, joined by commas; codes DE
        // and FR give "Germany, France" in English.
        StringBuilder countries = new StringBuilder();
        for (String iso : info.getCountries()) {
            if (countries.length() > 0) {
                countries.append(", ");
            }
            countries.append(new Locale("", iso).getDisplayCountry());
        }
        int minutes;
        try {
            // Seconds arrive as text and are cut down to whole minutes: "150" gives 2, and text
            // that is not a number, or null, gives 0.
            minutes = Integer.parseInt(info.getSeconds()) / 60;
        } catch (NumberFormatException e) {
            minutes = 0;
        }
        rows = new String[][] {
                { activity.getString(R.string.package_name), info.getName() },
                { activity.getString(R.string.minutes), String.valueOf(minutes) },
                { activity.getString(R.string.package_countries), countries.toString() } };
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(int position) {
        return rows[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; both text views are reset below, so no stale value
        // remains.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) row.findViewById(android.R.id.text1)).setText(rows[position][0]);
        ((TextView) row.findViewById(android.R.id.text2)).setText(rows[position][1]);
        return row;
    }
}
