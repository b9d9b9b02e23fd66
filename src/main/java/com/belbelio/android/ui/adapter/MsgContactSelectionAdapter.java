/*
 * Lets the user pick contacts for a message, showing each cursor row with a photo, name and
 * checkbox. Selected contacts are kept in a map keyed by contact id, and a phone number found for
 * each contact during binding is cached by id. Contacts already present in the added-participants
 * map are shown checked, dimmed and unclickable, and contacts with no suitable number are made
 * unclickable. Row and checkbox clicks update the selection, notify the OnAdaperItemClicked
 * listener and rebind, and getSelectedParticipants turns the selection into Participant objects
 * using the cached numbers.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.BezelImageView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.CheckBoxDrawables;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.SdkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MsgContactSelectionAdapter extends ContactBaseAdapter {

    /**
     * Filled only by bindView and never emptied in this class, so a number found once is reused
     * for the adapter's lifetime.
     */
    private HashMap<Long, String> mMobileNumberCache = new HashMap<Long, String>();

    /**
     * Current selection keyed by contact id; its size is the selected count.
     */
    private HashMap<Long, ContactEntry> mSelcetedZKConatct;

    /**
     * Keyed by the contact id written as a decimal string, e.g. id 42 is looked up as "42".
     */
    private HashMap<String, Participant> mAddedParticipantMap;

    private OnAdaperItemClicked mAdaperItemClicked;

    public interface OnAdaperItemClicked {

        public void onItemAdded(String name, String mobileNumber, long id);

        public void onItemRemoved(String mobileNumber, long id);
    }

    public MsgContactSelectionAdapter(final Context context, final Cursor c,
            final boolean autoRequery,
            final OnAdaperItemClicked adaperItemClicked,
            final MsgContactSelectionFragment fragment,
            final ImageLoader imgLoader) {
        super(context, c, autoRequery, imgLoader);

        mSelcetedZKConatct = new HashMap<Long, ContactEntry>();

        mAddedParticipantMap = new HashMap<String, Participant>();

        mAdaperItemClicked = adaperItemClicked;
    }

    /**
     * Row click handler that decides by the checkbox's current state: checked means remove and
     * uncheck, unchecked means add and check.
     */
    public class ViewClickListener implements View.OnClickListener {

        CheckBox mCheckBox;

        ContactEntry mZkContact;

        String mMobileNumber;

        ViewClickListener(final CheckBox checkBox,
                final ContactEntry zkContact,
                final String mobileNumber) {
            mCheckBox = checkBox;
            mZkContact = zkContact;
            mMobileNumber = mobileNumber;
        }

        @Override
        public void onClick(final View v) {
            if (mCheckBox.isChecked()) {
                mSelcetedZKConatct.remove(mZkContact.getId());
                mAdaperItemClicked.onItemRemoved(mMobileNumber,
                        mZkContact.getId());
                mCheckBox.setChecked(false);
            } else {
                mSelcetedZKConatct.put(mZkContact.getId(), mZkContact);
                mCheckBox.setChecked(true);
                mAdaperItemClicked.onItemAdded(mZkContact.getLabel(),
                        mMobileNumber, mZkContact.getId());
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Checkbox click handler; by the time onClick runs the checkbox has already toggled itself, so
     * a checked state here means the user just selected it.
     */
    public class OnCheckBoxCheckListener implements View.OnClickListener {

        CheckBox mCheckBox;

        ContactEntry mZkContact;

        String mMobileNumber;

        OnCheckBoxCheckListener(final CheckBox checkBox,
                final ContactEntry zkContact,
                final String mobileNumber) {
            mCheckBox = checkBox;
            mZkContact = zkContact;
            mMobileNumber = mobileNumber;
        }

        @Override
        public void onClick(final View v) {
            CheckBox checkBox = (CheckBox) v;

            if (checkBox.isChecked()) {
                mSelcetedZKConatct.put(mZkContact.getId(), mZkContact);
                mCheckBox.setChecked(false);
                mAdaperItemClicked.onItemAdded(mZkContact.getLabel(),
                        mMobileNumber, mZkContact.getId());
            } else {
                mSelcetedZKConatct.remove(mZkContact.getId());
                mCheckBox.setChecked(true);
                mAdaperItemClicked.onItemRemoved(mMobileNumber,
                        mZkContact.getId());
            }

            // Rebinding redraws every checkbox from the selection map, which overrides any checked
            // state set just above.
            notifyDataSetChanged();
        }

    }

    /**
     * Drops both click listeners and hides the dim view; the checked state set earlier in bindView
     * is left as is.
     */
    private void disableRow(final CheckBox checkBox, final View dimView,
            final View rootView) {
        checkBox.setOnClickListener(null);
        checkBox.setClickable(false);
        rootView.setOnClickListener(null);
        rootView.setClickable(false);
        dimView.setVisibility(View.GONE);
    }

    private void updateCheckBox(final CheckBox checkBox,
            final ContactEntry zkContact, final String mobileNumber,
            final View dimView, final View rootView) {
        // Contacts already added as participants stay checked and disabled
        if (!mAddedParticipantMap.containsKey("" + zkContact.getId())) {
            // Clickability is restored because a recycled row may have been disabled for another
            // contact.
            checkBox.setClickable(true);
            checkBox.setOnClickListener(new OnCheckBoxCheckListener(checkBox,
                    zkContact, mobileNumber));

            rootView.setOnClickListener(new ViewClickListener(checkBox,
                    zkContact, mobileNumber));

            dimView.setVisibility(View.GONE);
        } else {
            // Already added contacts are forced checked whether or not they are in the selection
            // map.
            checkBox.setChecked(true);
            checkBox.setClickable(false);
            rootView.setClickable(false);

            dimView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindView(final View view, final Context context,
            final Cursor cursor) {
        ContactEntry contact = SdkManager.getContactService().contactFromCursor(cursor);
        // A row whose cursor data yields no contact is left unbound.
        if (contact == null) {
            return;
        }

        ZalteriaTextView name = (ZalteriaTextView) view
                .findViewById(R.id.contact_name);
        BezelImageView image = (BezelImageView) view
                .findViewById(R.id.contactImage);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.select_contact);
        checkbox.setButtonDrawable(new CheckBoxDrawables(mContext)
                .createCheckboxDrawable());
        View dimView = view.findViewById(R.id.dim_view);

        // The cursor position is passed on to the base class image loading.
        loadImage(contact, image, cursor.getPosition());

        if (mSelcetedZKConatct.containsKey(contact.getId())) {
            checkbox.setChecked(true);
        } else {
            checkbox.setChecked(false);
        }

        // A cache hit skips the number lookup entirely.
        String mobileNumber = mMobileNumberCache.get(contact.getId());

        if (TextUtils.isEmpty(mobileNumber)) {
            List<Contact> contactNumberList = SdkManager.getContactService()
                    .getContactNumbers(contact);
            if (contactNumberList != null && contactNumberList.size() > 0) {
                for (int i = 0; i < contactNumberList.size(); i++) {
                    Contact contactNumber = contactNumberList.get(i);
                    // Takes the first non-null number for which isHidden() is true, e.g. for [A
                    // not hidden, B hidden, C hidden] it picks B.
                    if (contactNumber != null && contactNumber.isHidden()) {
                        mobileNumber = contactNumber.getNumber();
                        break;
                    }
                }

                // With no such number the row is disabled and nothing is cached, so the lookup
                // runs again on the next bind of this contact.
                if (TextUtils.isEmpty(mobileNumber)) {
                    disableRow(checkbox, dimView, view);
                } else {
                    mMobileNumberCache.put(contact.getId(), mobileNumber);
                    updateCheckBox(checkbox, contact, mobileNumber, dimView,
                            view);
                }
            } else {
                disableRow(checkbox, dimView, view);
            }
        } else {
            updateCheckBox(checkbox, contact, mobileNumber, dimView, view);
        }

        name.setText(contact.getLabel());
    }

    @Override
    public View newView(final Context context, final Cursor cursor,
            final ViewGroup parent) {
        return LayoutInflater.from(context).inflate(
                R.layout.msg_select_contact_row, null);
    }

    public int getSelctedNoOfParticipants() {
        return mSelcetedZKConatct.size();
    }

    /**
     * Builds one Participant per selected contact with id, label as nickname and a number as name;
     * a contact with no number found is left out, so the result can be shorter than
     * getSelctedNoOfParticipants. Order follows HashMap iteration and is not the list order.
     */
    public ArrayList<Participant> getSelectedParticipants() {
        ArrayList<Participant> participants = new ArrayList<Participant>();

        for (Map.Entry<Long, ContactEntry> entry : mSelcetedZKConatct.entrySet()) {
            Participant participant = new Participant();
            participant.setId(entry.getKey());
            participant.setNickname(entry.getValue().getLabel());

            String name = mMobileNumberCache.get(entry.getValue().getId());

            if (TextUtils.isEmpty(name)) {
                // On a cache miss the first entry of the number list is used, without the
                // isHidden() filter applied in bindView.
                List<Contact> contactNumberList = SdkManager.getContactService()
                        .getContactNumbers(entry.getValue());
                if (contactNumberList != null && contactNumberList.size() > 0) {
                    Contact contactNumber = contactNumberList.get(0);
                    if (contactNumber != null) {
                        name = contactNumber.getNumber();

                        if (!TextUtils.isEmpty(name)) {
                            participant.setName(name);
                            participants.add(participant);
                        }
                    }
                }
            } else {
                participant.setName(name);
                participants.add(participant);
            }
        }

        return participants;
    }

    /**
     * The given map is kept by reference; null is replaced by an empty map so the containsKey
     * check in updateCheckBox can always run.
     */
    public void setAddedParticipants(final HashMap<String, Participant> added) {
        mAddedParticipantMap = added;

        if (mAddedParticipantMap == null) {
            mAddedParticipantMap = new HashMap<String, Participant>();
        }

        notifyDataSetChanged();
    }

    /**
     * Removes the contact from the selection without calling the listener; the rebind then shows
     * its checkbox unchecked.
     */
    public void removeSelectedConatct(final long contactId) {
        mSelcetedZKConatct.remove(contactId);

        notifyDataSetChanged();
    }
}
