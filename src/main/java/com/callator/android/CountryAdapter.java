/*
 * Styles an ArrayAdapter's TextView rows for BuyPremiumPackageActivity. Header items are disabled
 * and drawn bold, with no flag and no click. Country items show name, product and price with their
 * flag. A tap records the country and opens the package details for a result with request code 2.
 */
package com.callator.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The rows of the package list: letter headers, and countries with flag, package name and price.
 * Tapping a country shows its package (PremiumPackageDetailActivity, request 2), whose buy button
 * starts the purchase.
 */
class CountryAdapter extends ArrayAdapter<Object> {
    final ArrayList items;
    private final BuyPremiumPackageActivity activity;

    CountryAdapter(BuyPremiumPackageActivity activity, Context context, int resource, ArrayList items) {
        super(context, resource, items);
        this.activity = activity;
        this.items = items;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers cannot be selected; isHeader means an empty product id.
        return !((CountryItem) items.get(position)).isHeader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the resource given to the constructor to inflate a plain TextView.
        TextView row = (TextView) super.getView(position, convertView, parent);
        final CountryItem item = (CountryItem) items.get(position);
        if (item.isHeader()) {
            row.setText(item.getName());
            row.setTypeface(activity.font, Typeface.BOLD);
            // Headers reset the drawable and the listener because the same recycled view may have
            // shown a country.
            row.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            row.setOnClickListener(null);
            return row;
        }
        row.setTypeface(Typeface.DEFAULT);
        row.setText(item.getName() + "  " + item.getProductName() + "  " + item.getPriceLabel());
        row.setCompoundDrawablesWithIntrinsicBounds(item.getFlag() == null ? null
                : new android.graphics.drawable.BitmapDrawable(activity.getResources(), item.getFlag()), null, null,
                null);
        row.setCompoundDrawablePadding(12);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectedCountry = item.getName();
                Intent detail = new Intent(activity, PremiumPackageDetailActivity.class);
                // Sends the product found under this item's id in productsById; an id that is not
                // there gives a null extra.
                detail.putExtra("subs", (java.io.Serializable) activity.productsById.get(item.getProductId()));
                activity.startActivityForResult(detail, 2);
            }
        });
        return row;
    }
}
