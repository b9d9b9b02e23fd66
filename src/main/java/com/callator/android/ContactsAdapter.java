/*
 * Renders the contacts tab from a list that mixes one-letter section headers with contacts. The
 * two kinds get separate view types, so a recycled view only comes back to a row of its own
 * layout. Photos are requested through ImageLoader only while ContactsActivity.isScrolling is
 * false. Every row carries a ContactTag for later lookups.
 */
package com.callator.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.model.ContactItem;
import com.callator.android.util.ImageLoader;

import java.util.ArrayList;

/**
 * The contacts tab's rows. Section headers (id -1, a one-letter name) use the given row layout;
 * contacts use contacts_row with a photo, loaded while the list is not scrolling. Each row's tag
 * is a ContactTag.
 */
class ContactsAdapter extends BaseAdapter {

    private final ContactsActivity activity;
    private final Context context;
    private final int headerResource;
    /**
     * Raw list of ContactItem. setContacts swaps it without calling notifyDataSetChanged, so the
     * list redraws only when that is called elsewhere.
     */
    ArrayList contacts;

    ContactsAdapter(ContactsActivity activity, Context context, int headerResource, ArrayList contacts) {
        this.activity = activity;
        this.context = context;
        this.headerResource = headerResource;
        this.contacts = contacts;
    }

    void setContacts(ArrayList contacts) {
        this.contacts = contacts;
    }

    ContactItem getContact(int position) {
        return (ContactItem) contacts.get(position);
    }

    private static boolean isHeader(ContactItem item) {
        return item.id == -1;
    }

    public int getCount() {
        // A null list counts as empty.
        return contacts == null ? 0 : contacts.size();
    }

    public Object getItem(int position) {
        return getContact(position);
    }

    public long getItemId(int position) {
        return getContact(position).id;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with getViewTypeCount's 2: headers are type 0 and contacts type 1.
        return isHeader(getContact(position)) ? 0 : 1;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ContactItem item = getContact(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        View row;
        if (isHeader(item)) {
            row = convertView != null ? convertView : inflater.inflate(headerResource, parent, false);
            TextView header = (TextView) row.findViewById(android.R.id.text1);
            header.setText(item.name);
            header.setTypeface(activity.indexTypeface);
        } else {
            row = convertView != null ? convertView : inflater.inflate(R.layout.contacts_row, parent, false);
            ((TextView) row.findViewById(R.id.contact_row_name)).setText(item.name);
            ImageView photo = (ImageView) row.findViewById(R.id.contact_photo_imageview);
            // The placeholder is set first so a recycled view does not show another contact's
            // photo while loading or while scrolling.
            photo.setImageResource(R.drawable.unknown);
            if (!ContactsActivity.isScrolling) {
                ImageLoader.getInstance(context).loadPhoto(item.id, photo);
            }
        }
        row.setTag(new ContactTag(item.name, item.id));
        return row;
    }
}
