/*
 * Shows each cursor row as a single line of text. newView inflates the row and keeps its name
 * TextView in a ViewHolder stored as the view tag, and bindView writes the text from getContact
 * into that cached view. The adapter starts with no cursor, so it shows nothing until one is
 * supplied.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.calls.TextHolder;

public class ContactAdapter extends CursorAdapter {

    private class ViewHolder {
        TextView tvContactName;
    }

    public interface DeleteNotification {
        public void deleteId(int id);
    }

    public ContactAdapter(Context context) {
        super(context, null, 0);
    }

    /**
     * Builds a holder from the text in column 2 of the cursor.
     *
     * @param cursor
     * @return TextHolder instance
     */
    public static TextHolder getContact(Cursor cursor) {
        TextHolder text = new TextHolder();
        text.setText(cursor.getString(2));
        return text;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TextHolder text = getContact(cursor);

        // The tag is the ViewHolder set in newView, so no findViewById runs on each bind.
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.tvContactName.setText(text.getText());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.tvContactName = (TextView) view.findViewById(R.id.tvContactName);
        view.setTag(holder);
        return view;
    }
}
