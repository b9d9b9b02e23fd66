/*
 * Backs the favourites list with its own copy of the entries and binds each row from
 * FavoritesActivity's shared state. editMode decides whether the check boxes show, selectedItems
 * decides their ticks, and a tap hands the row position back to toggleSelection. setEntries
 * replaces the copy and redraws.
 */
package com.callator.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.callator.android.model.ContactEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * The favourites tab's rows: name and number, with a check box in edit mode that selects the
 * favourite for removal.
 */
class ContactAdapter extends BaseAdapter {

    private final FavoritesActivity activity;
    private final Context context;
    /**
     * A separate list, so adding to or removing from the list passed in does not change the rows
     * until setEntries copies it again.
     */
    private final List<ContactEntry> entries = new ArrayList<ContactEntry>();

    ContactAdapter(FavoritesActivity activity, Context context, List<ContactEntry> entries) {
        this.activity = activity;
        this.context = context;
        this.entries.addAll(entries);
    }

    void setEntries(List<ContactEntry> entries) {
        this.entries.clear();
        this.entries.addAll(entries);
        notifyDataSetChanged();
    }

    public int getCount() {
        return entries.size();
    }

    public ContactEntry getItem(int position) {
        return entries.get(position);
    }

    public long getItemId(int position) {
        return entries.get(position).id;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row may be passed in, so every field below is set again, including the check
        // box state, to clear values left from another entry.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.favorites_row, parent, false);
        ContactEntry entry = entries.get(position);
        ((TextView) row.findViewById(R.id.favorite_row_name)).setText(entry.toString());
        ((TextView) row.findViewById(R.id.favorite_row_number)).setText(entry.number);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.favorite_row_checkbox);
        checkBox.setVisibility(activity.editMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(activity.selectedItems.contains(entry));
        // A new listener is set on each bind so the captured position matches the entry the
        // recycled row now shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                activity.toggleSelection(view, position);
            }
        });
        return row;
    }
}
