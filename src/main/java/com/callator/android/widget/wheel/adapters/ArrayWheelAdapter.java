/*
 * The items are shown as text through String.valueOf, so a null item reads "null".
 */
package com.callator.android.widget.wheel.adapters;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A wheel over a list or array; each item shows its toString().
 */
public class ArrayWheelAdapter extends AbstractWheelTextAdapter {
    private final List<?> items;

    public ArrayWheelAdapter(Context context, ArrayList<?> items) {
        super(context);
        // The caller's list is kept as given; it is read on each count or text lookup.
        this.items = items;
    }

    public ArrayWheelAdapter(Context context, String[] items) {
        super(context);
        // Arrays.asList gives a fixed-size list backed by the array itself.
        this.items = Arrays.asList(items);
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    protected CharSequence getItemText(int index) {
        return String.valueOf(items.get(index));
    }
}
