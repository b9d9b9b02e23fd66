/*
 * Binds each CallChoice to a recycled row of the chooser list. A row's views are inflated once,
 * their holder is kept as the row's tag, and the activity's shared click listener is attached at
 * that point; rebinding only rewrites the row's three texts.
 */
package com.callator.android.IM;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.callator.android.R;

import java.util.List;

/**
 * The call chooser's rows: name, number and call kind; a click calls the number.
 */
class ChooseCallAdapter extends ArrayAdapter<CallChoice> {

    private final MessageChooseCall activity;
    private final int resource;

    ChooseCallAdapter(MessageChooseCall activity, Context context, int resource, List<CallChoice> choices) {
        super(context, resource, choices);
        this.activity = activity;
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            row.setTag(new ChooseCallViewHolder(row));
            // The listener is tied to no position, so a recycled row keeps working: Android passes
            // it the clicked row, whose texts show the current choice.
            row.setOnClickListener(activity.clickListener);
        }
        ChooseCallViewHolder holder = (ChooseCallViewHolder) row.getTag();
        CallChoice choice = getItem(position);
        holder.name.setText(choice.name);
        holder.text.setText(choice.number);
        // The free flag picks the label: true shows free_call, false shows low_cost_call.
        holder.type.setText(choice.free ? R.string.free_call : R.string.low_cost_call);
        return row;
    }
}
