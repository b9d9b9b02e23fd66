/*
 * Subclasses supply the item count and each item's text. getItem builds a new centred, single-line
 * TextView on every call, using the text size in force at that moment, so setTextSize changes only
 * items built afterwards.
 */
package com.callator.android.widget.wheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The items of a wheel as centred lines of text.
 */
public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int textSize = 18;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    /**
     * The text size of the items in sp.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        view.setSingleLine(true);
        // Vertical padding is a third of the text size in pixels: 18 sp at scaled density 2 gives
        // 36 / 3 = 12 px above and below.
        int padding = (int) (textSize * context.getResources().getDisplayMetrics().scaledDensity / 3);
        view.setPadding(0, padding, 0, padding);
        view.setText(getItemText(index));
        return view;
    }
}
