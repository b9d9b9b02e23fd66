/*
 * Binds each recent call to a recent_row view and routes its clicks. The adapter holds its own
 * list of calls, which UpdateDataTask reads through getCalls. Selection in edit mode lives in the
 * activity's items list; select keeps that list free of duplicates and then asks the activity to
 * update its edit buttons. Other clicks store a ClickedItem on the activity and start a screen for
 * result, with request code 1 (add contact) or 2 (number chooser).
 */
package com.callator.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.call.CallDirection;
import com.callator.android.model.RecentCall;
import com.callator.android.util.ContactSyncHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The recent calls tab's rows: call kind, name or number, date and time. A click calls again
 * (through the number chooser for a known contact); the add button of an unknown number opens
 * the address book's new-contact screen. In edit mode a check box selects the call for removal.
 */
class RecentsAdapter extends BaseAdapter {

    private final RecentActivity activity;
    private final Context context;
    private final List<RecentCall> calls = new ArrayList<RecentCall>();

    RecentsAdapter(RecentActivity activity, Context context, List recents) {
        this.activity = activity;
        this.context = context;
        // The given list's entries are copied, so later changes to that list do not reach the
        // adapter.
        this.calls.addAll(recents);
    }

    List<RecentCall> getCalls() {
        return calls;
    }

    public int getCount() {
        return calls.size();
    }

    public RecentCall getItem(int position) {
        return calls.get(position);
    }

    public long getItemId(int position) {
        return calls.get(position).id;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every view and listener below is set again on each bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.recent_row, parent, false);
        final RecentCall call = calls.get(position);
        // A call counts as a known contact only with a positive contactId and a non-empty name;
        // contactId 0 or an empty name shows the number in the name field and leaves the number
        // field empty.
        final boolean known = call.contactId > 0 && !TextUtils.isEmpty(call.name);

        // Any call type that is neither the INCOMING nor the MISSED ordinal gets the outgoing
        // icon.
        Drawable icon = activity.outgoingIcon;
        if (call.callType == CallDirection.INCOMING.ordinal()) {
            icon = activity.incomingIcon;
        } else if (call.callType == CallDirection.MISSED.ordinal()) {
            icon = activity.missedIcon;
        }
        ((ImageView) row.findViewById(R.id.recent_row_type)).setImageDrawable(icon);
        ((TextView) row.findViewById(R.id.recent_row_name)).setText(known ? call.name : call.number);
        ((TextView) row.findViewById(R.id.recent_row_number)).setText(known ? call.number : "");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(call.time);
        ((TextView) row.findViewById(R.id.recent_row_time)).setText(
                activity.formatDate(calendar) + " " + activity.formatTime(calendar));

        ImageButton add = (ImageButton) row.findViewById(R.id.recent_row_add);
        // The add button shows only for unknown numbers outside edit mode.
        add.setVisibility(known || activity.inEditMode ? View.GONE : View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.clickedItem = new RecentActivity.ClickedItem(call.name, call.number, call.id, call.callType);
                MainTabActivity.isSubActivityOpen = true;
                activity.startActivityForResult(activity.contactLookup.createIntent(call.number), 1);
            }
        });

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.recent_row_checkbox);
        checkBox.setVisibility(activity.inEditMode ? View.VISIBLE : View.GONE);
        // The checked state comes from the activity's items, so a recycled row does not keep
        // another call's check.
        checkBox.setChecked(activity.items.contains(call));
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                select(call, checkBox.isChecked());
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.inEditMode) {
                    // In edit mode a row click toggles the box and then passes the new state to
                    // select.
                    checkBox.setChecked(!checkBox.isChecked());
                    select(call, checkBox.isChecked());
                } else if (known) {
                    activity.clickedItem = new RecentActivity.ClickedItem(call.name, call.number, call.id, call.callType);
                    MainTabActivity.isSubActivityOpen = true;
                    Intent chooser = activity.contactLookup.createNumberChooserIntent(activity, call.contactId, call.name);
                    activity.startActivityForResult(chooser, 2);
                } else if (DialpadActivity.registered) {
                    activity.startCallIntent(call.number, call.contactId, false);
                } else {
                    new ContactSyncHelper(context).syncContacts();
                    activity.startCallIntent(call.number, call.contactId, true);
                }
            }
        });
        return row;
    }

    /**
     * Adds the call only if it is not already in the items list and removes it when deselected;
     * the edit buttons are refreshed in both cases.
     */
    private void select(RecentCall call, boolean selected) {
        if (selected) {
            if (!activity.items.contains(call)) {
                activity.items.add(call);
            }
        } else {
            activity.items.remove(call);
        }
        activity.updateEditButtons();
    }
}
