/*
 * Lists contacts from a cursor for an invite screen, each row with a name and a selection
 * checkbox. Rows are turned into contacts through the SDK contact service, and the checkbox state
 * is read from the OnListItemActionsListener rather than kept in the adapter. Clicking a row or
 * its checkbox toggles the contact through the listener's onSelected or onRemoved and then rebinds
 * all rows, so the checkbox always reflects the listener's answer to isSelected.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.callator.android.R;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.CheckBoxDrawables;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.SdkManager;

public class InviteFriendsContactAdapter extends CursorAdapter {

    private ImageLoader mContactImgLoader;

    private OnListItemActionsListener mActionsListener;

    public InviteFriendsContactAdapter(final Context context, final Cursor c,
            final boolean autoRequery,
            final OnListItemActionsListener listener) {
        super(context, c, autoRequery);

        mActionsListener = listener;
    }

    @Override
    public void bindView(final View view, final Context context,
            final Cursor cursor) {
        // Rows whose cursor data yields no contact are cleared and return before the rest of the bind.
        ContactEntry contact = SdkManager.getContactService().contactFromCursor(cursor);
        if (contact == null) {
            ((ZalteriaTextView) view.findViewById(R.id.contact_name)).setText("");
            // Clearing the click listeners keeps a recycled row from toggling the contact it
            // showed before.
            CheckBox emptyBox = (CheckBox) view.findViewById(R.id.select_contact);
            emptyBox.setChecked(false);
            emptyBox.setOnClickListener(null);
            view.setOnClickListener(null);
            return;
        }

        ZalteriaTextView name = (ZalteriaTextView) view
                .findViewById(R.id.contact_name);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.select_contact);
        // A fresh checkbox drawable is built on every bind.
        checkBox.setButtonDrawable(new CheckBoxDrawables(mContext)
                .createCheckboxDrawable());

        // The dim overlay from the shared row layout is never used on this screen.
        view.findViewById(R.id.dim_view).setVisibility(View.GONE);

        // Selection is owned by the listener; the adapter stores no selected ids itself.
        if (mActionsListener.isSelected(contact.getId())) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        name.setText(contact.getLabel());

        // Row and checkbox get separate listeners carrying the same id, so a tap on either toggles
        // the same contact.
        view.setOnClickListener(new OnItemClickListener(contact.getId()));
        checkBox.setOnClickListener(new OnItemClickListener(contact.getId()));
    }

    public interface OnListItemActionsListener {

        public boolean isSelected(long id);

        public void onSelected(long id);

        public void onRemoved(long id);
    }

    @SuppressLint("InflateParams")
    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        // Inflating without a parent is why the lint warning is suppressed; the root's layout
        // params are not resolved against the list.
        return LayoutInflater.from(context)
                .inflate(R.layout.invite_friend_row, null);
    }

    /**
     * Holds the contact id captured at bind time so the click acts on that contact even after the
     * row is reused.
     */
    private class OnItemClickListener implements View.OnClickListener {

        private long mContactId;

        public OnItemClickListener(final long contactId) {
            mContactId = contactId;
        }

        @Override
        public void onClick(final View v) {
            // Asks the listener for the current state and flips it, then rebinds so the checkbox
            // redraws from the new state.
            if (mActionsListener.isSelected(mContactId)) {
                mActionsListener.onRemoved(mContactId);
            } else {
                mActionsListener.onSelected(mContactId);
            }

            notifyDataSetChanged();
        }

    }
}
