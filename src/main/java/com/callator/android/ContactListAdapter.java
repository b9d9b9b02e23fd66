/*
 * Binds a phone-number cursor for ChooseNumberActivity: each row shows the number and its
 * localized type label. A click marks the activity as having a selection before handing it the
 * number.
 */
package com.callator.android;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

/**
 * The number chooser's rows: one phone number of the contact with its type; a click returns it.
 */
class ContactListAdapter extends ResourceCursorAdapter {

    private final ChooseNumberActivity activity;

    ContactListAdapter(ChooseNumberActivity activity, Context context, Cursor cursor) {
        // Flags 0 turn off auto-requery and the content observer, so the rows change only when the
        // adapter is given a new cursor.
        super(context, R.layout.choose_number_row, cursor, 0);
        this.activity = activity;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
        int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
        String label = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
        ((TextView) view.findViewById(R.id.choose_number_row_number)).setText(number);
        ((TextView) view.findViewById(R.id.choose_number_row_type)).setText(
                ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label));
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.selectionMade = true;
                activity.returnChosenNumber(number);
            }
        });
    }
}
