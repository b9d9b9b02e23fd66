/*
 * Shows contacts in a sticky-header list with a block of selected entries above the full contact
 * list, and lets the user tick phone numbers to build a group. The host listener owns the
 * selection. Each click adds or removes a key through it, then updateItems rebuilds the displayed
 * list as the host's selected items followed by the original list, and the list is rescrolled.
 * Each contact's numbers, and the one shown in its main row, are cached in two static maps shared
 * by all instances and the background loader, always accessed under the class lock. Search swaps
 * the displayed list for matches from the original list.
 */
package com.belbelio.android.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.calls.GroupListItem;
import com.belbelio.android.stickylist.StickyHeaderAdapter;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.fragments.HomeEditGroupFragment;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.PermissionUtils;
import com.belbelio.android.util.ThemeUtils;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.CheckBoxDrawables;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.SdkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditGroupAdapter extends BaseAdapter implements Filterable, SectionIndexer, StickyHeaderAdapter {

    /**
     * Contact id to that contact's numbers from the contact service; filled by getView and by the
     * background task, emptied by clearCache.
     */
    private static HashMap<Long, List<Contact>> mIdentifierListCache = new HashMap<>();
    /**
     * Contact id to the number shown in the main row: the first verified number for a favorite,
     * otherwise the first number.
     */
    private static HashMap<Long, Contact> mIdentifierCache = new HashMap<>();
    private LayoutInflater mLayoutInflater;
    /**
     * Full unfiltered list; setContacts appends to it without clearing, and both filtering and
     * refreshes rebuild from it.
     */
    private ArrayList<GroupListItem> mOriginalContacts = new ArrayList<>();
    /**
     * The list actually displayed: either selected items plus the original list, or search matches
     * only.
     */
    private ArrayList<GroupListItem> mContacts = new ArrayList<>();
    private OnEditGroupAdapterListener mAdapterListener;
    private Context mContext;
    private Drawable mFreeThemeIcon;
    /**
     * Index 0 is the selected heading and index 1 the unselected one, matching the ids from
     * getHeaderId.
     */
    private ArrayList<String> headerValues = new ArrayList<>();

    public EditGroupAdapter(Context context, OnEditGroupAdapterListener adapterListener) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mFreeThemeIcon = ThemeUtils.getContextTintedDrawable(R.drawable.icon_freephone_white, context);
        mAdapterListener = adapterListener;
        headerValues.add(AppUtils.getAppString(R.string.CONTACTS_section_SELECTED_section));
        headerValues.add(AppUtils.getAppString(R.string.CONTACTS_section_UNSELECTED_section));
    }

    /**
     * Being static synchronized, this locks EditGroupAdapter.class, the same monitor the cache
     * blocks in getView and the loader use.
     */
    public static synchronized void clearCache() {
        if (mIdentifierCache != null) {
            mIdentifierCache.clear();
        }
        if (mIdentifierListCache != null) {
            mIdentifierListCache.clear();
        }
    }

    private View getDottedDivider() {
        return mLayoutInflater.inflate(R.layout.dash_line_view, null);
    }

    /**
     * Builds a row for one extra number of a contact; its checkbox state and its click listener
     * both use the key built with the free flag false.
     */
    @SuppressLint("InflateParams")
    private View getSubRow(Contact zkIdentifier, String name) {
        View subRowView = mLayoutInflater.inflate(R.layout.home_edit_group_sub_row, null);
        TextView subRowNumberTv = (TextView) subRowView.findViewById(R.id.home_edit_group_subrow_number);
        String formmatedNumber = zkIdentifier.getNumber();

        subRowNumberTv.setText(formmatedNumber);

        CheckBox checkBox = (CheckBox) subRowView.findViewById(R.id.home_edit_group_subrow_checkbox);
        checkBox.setButtonDrawable(new CheckBoxDrawables(mContext).createCheckboxDrawable());
        String key = HomeEditGroupFragment.getGroupHashKey(zkIdentifier.getUpdateTime(), false);
        if (mAdapterListener.isSelected(key)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }

        subRowView.setTag(zkIdentifier);

        OnCheckBoxCheckListener onCheckBoxCheckListener = new OnCheckBoxCheckListener(zkIdentifier, false, checkBox, name);
        subRowView.setOnClickListener(onCheckBoxCheckListener);

        return subRowView;

    }

    /**
     * Rebuilds from the original list and keeps the viewport near the same rows. Selecting adds
     * one entry to the selected block above, so the target moves down one; deselecting removes
     * one, so it moves up. Example: first visible 4 gives 5, then 6 after a select or 4 after a
     * deselect; at the top (position 1) a select leaves it at 1.
     */
    private void refreshItems(boolean isSelected) {
        updateItems(mOriginalContacts);
        int position = mAdapterListener.getListView()
                .getFirstVisiblePosition() + 1;
        notifyDataSetChanged();
        if (isSelected) {
            if (position != 1) {
                ++position;
            }
        } else {
            position--;
        }
        mAdapterListener.getListView()
                .setSelectionFromTop(position, 0);
    }

    /**
     * Search results replace the display without the selected block in front; null is shown as an
     * empty list.
     */
    private void updateItemForSearch(ArrayList<GroupListItem> contacts) {
        mContacts.clear();
        if (contacts != null) {
            mContacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Selected items always come first, so the sticky headers form two blocks. This does not
     * notify; each caller calls notifyDataSetChanged itself.
     */
    private void updateItems(ArrayList<GroupListItem> contacts) {
        mContacts.clear();
        ArrayList<GroupListItem> selected = mAdapterListener.getSelectedContacts();
        if (selected != null && selected.size() > 0) {
            mContacts.addAll(selected);
        }
        if (contacts != null) {
            mContacts.addAll(contacts);
        }
    }

    /**
     * Favorite (free) rows show the free label in the theme color with the tinted icon; others
     * show the number with the mobile icon.
     */
    private void updateLabel(ViewHolder holder, Contact zkIdentifier, boolean isZalteria) {
        if (isZalteria) {
            holder.labelTv.setTextColor(ThemeUtils.getBaseColor());
            holder.labelTv.setText(AppUtils.getAppString(R.string.CONTACTS_section_free_button));
            holder.iconImv.setImageDrawable(mFreeThemeIcon);
        } else {
            holder.labelTv.setTextColor(AppUtils.getAppResources()
                    .getColor(R.color.secondart_text_color));
            holder.iconImv.setImageResource(R.drawable.icon_mobile);
            holder.labelTv.setText(zkIdentifier.getNumber());
        }
    }

    /**
     * Row for an entry with no account, from the selected block: always checked, and a click only
     * removes its key. Sub-rows are cleared because a recycled view may still hold another
     * contact's sub-rows.
     */
    private void updatedSelectedItem(GroupListItem contactInfo, ViewHolder holder) {
        HomeEditGroupFragment.GroupIdentifier groupIdentifier = contactInfo.group;
        holder.contactNameTv.setText(groupIdentifier.name);

        Contact zkIdentifier = groupIdentifier.identifier;
        updateLabel(holder, zkIdentifier, groupIdentifier.isZalteria);
        CheckBoxDrawables checkboxdrawable = new CheckBoxDrawables(mContext);
        holder.checkBox.setButtonDrawable(checkboxdrawable.createCheckboxDrawable());
        holder.checkBox.setChecked(true);

        String key = HomeEditGroupFragment.getGroupHashKey(zkIdentifier.getUpdateTime(), groupIdentifier.isZalteria);
        holder.contactLayout.setOnClickListener(new OnCheckBoxCheckSelectedListener(key));

        holder.dynamicLayout.removeAllViews();
    }

    @Override
    public int getCount() {
        return mContacts.size();
    }

    @Override
    public Filter getFilter() {
        // A new Filter on each call. Matching is a case-insensitive substring test on each item's
        // toString. A null or empty query yields no matches and so an empty list; updateOriginal
        // restores the full view.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence searchString) {
                FilterResults returnFilterResults = new FilterResults();
                ArrayList<GroupListItem> matchedContacts = new ArrayList<>();

                if (searchString != null && searchString.toString()
                        .length() > 0) {
                    String keyWords = searchString.toString()
                            .toLowerCase();
                    int size = mOriginalContacts.size();

                    for (int i = 0; i < size; i++) {
                        GroupListItem contact = mOriginalContacts.get(i);
                        String contactName = contact.toString();
                        if (contactName != null && contactName.toLowerCase()
                                .contains(keyWords)) {
                            matchedContacts.add(contact);
                        }
                    }
                }
                returnFilterResults.values = matchedContacts;
                returnFilterResults.count = matchedContacts.size();
                return returnFilterResults;
            }

            @Override
            protected void publishResults(CharSequence searchString, FilterResults filterResult) {
                // performFiltering always stores an ArrayList of GroupListItem in values, which is
                // what this cast relies on.
                @SuppressWarnings("unchecked")
                ArrayList<GroupListItem> matchedContacts = (ArrayList<GroupListItem>) filterResult.values;
                updateItemForSearch(matchedContacts);
            }
        };
    }

    @Override
    public long getHeaderId(int position) {
        GroupListItem groupListItem = mContacts.get(position);
        if (groupListItem.selected) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            // Inflating against the parent without attaching gives the header its layout params
            // from the parent.
            convertView = mLayoutInflater.inflate(R.layout.credit_detail_row_header, parent, false);
            holder.name = (ZalteriaTextView) convertView.findViewById(R.id.tv_header_name);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }
        GroupListItem groupListItem = mContacts.get(position);
        int headerIndex;
        if (groupListItem.selected) {
            headerIndex = 0;
        } else {
            headerIndex = 1;
        }
        holder.name.setText(headerValues.get(headerIndex)
                .toUpperCase());

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        return mContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Both index lookups return -1, so no section navigation is offered even though
        // getSections returns the two headings.
        return -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return -1;
    }

    @Override
    public Object[] getSections() {
        String[] sections = new String[headerValues.size()];
        for (int i = 0; i < headerValues.size(); i++) {
            sections[i] = headerValues.get(i);
        }
        return sections;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GroupListItem contactInfo = mContacts.get(position);
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.home_edit_group_main_row, null);
            holder = new ViewHolder();
            holder.contactLayout = (RelativeLayout) convertView.findViewById(R.id.home_edit_group_main_row_contact_container);
            holder.contactNameTv = (ZalteriaTextView) convertView.findViewById(R.id.home_edit_group_main_row_contactname);
            holder.labelTv = (ZalteriaTextView) convertView.findViewById(R.id.home_edit_group_main_row_label);
            holder.iconImv = (ImageView) convertView.findViewById(R.id.home_edit_group_main_row_icon);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.home_edit_group_main_row_checkbox);
            holder.dynamicLayout = (LinearLayout) convertView.findViewById(R.id.home_edit_group_main_row_dynamiclayout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ContactEntry account = contactInfo.account;
        if (account == null) {
            updatedSelectedItem(contactInfo, holder);
        } else {
            List<Contact> contacts;
            // Lookup and insert happen under the class lock so this thread and the background
            // loader never update the map at the same moment.
            synchronized (EditGroupAdapter.class) {
                contacts = mIdentifierListCache.get(account.getId());
                if (contacts == null) {
                    contacts = SdkManager.getContactService().getContactNumbers(account);
                    mIdentifierListCache.put(account.getId(), contacts);
                }
            }
            if (contacts != null && contacts.size() > 0) {
                Contact zkIdentifier1;
                synchronized (EditGroupAdapter.class) {
                    zkIdentifier1 = mIdentifierCache.get(account.getId());
                    if (zkIdentifier1 == null) {
                        // Example: a favorite with numbers [A unverified, B verified] gets B, and
                        // a non-favorite gets A. A favorite with no verified number first caches
                        // null, and the step below then replaces it with the first number.
                        if (account.isFavorite()) {
                            for (int i = 0; i < contacts.size(); i++) {
                                if (contacts.get(i)
                                        .isVerified()) {
                                    zkIdentifier1 = contacts.get(i);
                                    break;
                                }
                            }
                            mIdentifierCache.put(account.getId(), zkIdentifier1);
                        }
                        if (zkIdentifier1 == null) {
                            zkIdentifier1 = contacts.get(0);
                            mIdentifierCache.put(account.getId(), zkIdentifier1);
                        }
                    }
                }

                CheckBoxDrawables checkboxdrawable = new CheckBoxDrawables(mContext);
                holder.checkBox.setButtonDrawable(checkboxdrawable.createCheckboxDrawable());

                holder.contactLayout.setTag(zkIdentifier1);
                holder.contactNameTv.setText(account.getLabel());

                updateLabel(holder, zkIdentifier1, account.isFavorite());

                // The key's free flag comes from the number's verified state, while the label
                // above uses the account's favorite state; the click listener uses the same flag,
                // so the checkbox and selection stay in step.
                String key = HomeEditGroupFragment.getGroupHashKey(zkIdentifier1.getUpdateTime(), zkIdentifier1.isVerified());
                if (mAdapterListener.isSelected(key)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.contactLayout.setOnClickListener(new OnCheckBoxCheckListener(zkIdentifier1, zkIdentifier1.isVerified(), holder.checkBox, account.getLabel()));
                holder.dynamicLayout.removeAllViews();

                // The first identifier is already shown in the main row unless the contact is a favorite
                int firstRow = 0;
                if (!account.isFavorite()) {
                    firstRow++;
                }
                // Example: a non-favorite with 3 numbers gets 2 sub-rows (indices 1 and 2); a
                // favorite with 3 numbers gets all 3 as sub-rows.
                for (int i = firstRow; i < contacts.size(); i++) {
                    holder.dynamicLayout.addView(getDottedDivider());
                    View subrowView = getSubRow(contacts.get(i), account
                            .getLabel());
                    holder.dynamicLayout.addView(subrowView);
                }
            } else {
                // No numbers: only the name is shown, unchecked, with clicks disabled.
                holder.contactNameTv.setText(account.getLabel());
                holder.checkBox.setChecked(false);
                holder.contactLayout.setOnClickListener(null);
                holder.dynamicLayout.removeAllViews();
            }
        }
        return convertView;
    }

    /**
     * Without contacts permission nothing is preloaded, and getView loads numbers on demand
     * instead.
     */
    public void loadContactDetails() {
        if (PermissionUtils.hasContactsPermission(mContext)) {
            new LoadContactDetailAsyncTask().execute();
        }
    }

    /**
     * Appends to the original list, so calling this twice holds each entry twice.
     */
    public void setContacts(ArrayList<GroupListItem> contacts) {
        updateItems(contacts);
        if (contacts != null) {
            mOriginalContacts.addAll(contacts);
        }
        notifyDataSetChanged();
    }

    /**
     * Restores selected-plus-original rows, for example after a search.
     */
    public void updateOriginal() {
        updateItems(mOriginalContacts);
        notifyDataSetChanged();
    }

    /**
     * Host callbacks; keys passed here come from HomeEditGroupFragment.getGroupHashKey.
     */
    public interface OnEditGroupAdapterListener {

        void addSelectedItem(String key, boolean isZalteria, Contact identifier, String name);

        void removeSelectedItem(String key);

        ZalteriaHeadersListView getListView();

        void updateFromParentView();

        ArrayList<GroupListItem> getSelectedContacts();

        String getGroupKey(long id, boolean zalteria);

        boolean isSelected(String key);

    }

    class HeaderViewHolder {

        ZalteriaTextView name;
    }

    private class LoadContactDetailAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Walks every contact in the cursor and, for each one not yet cached, loads its
            // numbers and picks the main-row number by the same rule as getView. Already cached
            // contacts are skipped. The lock is taken per contact, so getView can run between
            // them.
            Cursor c = SdkManager.getContactService().queryAllContacts();
            for (int j = 0; j < c.getCount(); j++) {
                c.moveToPosition(j);
                ContactEntry contactInfo = SdkManager.getContactService().contactFromCursor(c);
                synchronized (EditGroupAdapter.class) {
                    List<Contact> identifiers = mIdentifierListCache.get(contactInfo
                            .getId());
                    if (identifiers == null) {
                        identifiers = SdkManager.getContactService().getContactNumbers(contactInfo);
                        mIdentifierListCache.put(contactInfo.getId(), identifiers);

                        if (identifiers != null && identifiers.size() > 0) {
                            Contact zkIdentifier1 = mIdentifierCache.get(contactInfo.getId());

                            if (zkIdentifier1 == null) {
                                if (contactInfo.isFavorite()) {
                                    for (int i = 0; i < identifiers.size(); i++) {
                                        if (identifiers.get(i)
                                                .isVerified()) {
                                            zkIdentifier1 = identifiers.get(i);
                                            break;
                                        }
                                    }
                                    mIdentifierCache.put(contactInfo.getId(), zkIdentifier1);
                                }
                                if (zkIdentifier1 == null) {
                                    zkIdentifier1 = identifiers.get(0);
                                    mIdentifierCache.put(contactInfo.getId(), zkIdentifier1);
                                }
                            }
                        }
                    }
                }
            }
            // The cursor is closed only after the loop finishes.
            c.close();
            return null;
        }
    }

    /**
     * Toggles by the checkbox's current checked state: checked removes the key, unchecked adds it
     * with number and name. Then the list is rebuilt and rescrolled, and the host is told.
     */
    public class OnCheckBoxCheckListener implements View.OnClickListener {

        private Contact mZkIdentifier;
        private boolean mIsFreeCall;
        private CheckBox mCheckBox;
        private String mName;

        OnCheckBoxCheckListener(Contact zkIdentifier, boolean isFreeCall, CheckBox checkBox,
                String name) {
            mZkIdentifier = zkIdentifier;
            mIsFreeCall = isFreeCall;
            mCheckBox = checkBox;
            mName = name;
        }

        @Override
        public void onClick(View v) {
            boolean selected = false;
            // Must match the key used when the checkbox was bound, or the shown state and the
            // host's selection would disagree.
            String key = HomeEditGroupFragment.getGroupHashKey(mZkIdentifier.getUpdateTime(), mIsFreeCall);
            if (mCheckBox.isChecked()) {
                mCheckBox.setChecked(false);
                mAdapterListener.removeSelectedItem(key);
                selected = false;
            } else {
                mCheckBox.setChecked(true);
                mAdapterListener.addSelectedItem(key, mIsFreeCall, mZkIdentifier, mName);
                selected = true;
            }
            refreshItems(selected);
            mAdapterListener.updateFromParentView();
        }
    }

    /**
     * Listener for selected-block rows: a click always deselects and moves the view up one.
     */
    public class OnCheckBoxCheckSelectedListener implements View.OnClickListener {

        private String mKey;

        OnCheckBoxCheckSelectedListener(String key) {
            mKey = key;
        }

        @Override
        public void onClick(View v) {
            mAdapterListener.removeSelectedItem(mKey);
            refreshItems(false);
            mAdapterListener.updateFromParentView();
        }
    }

    /**
     * dynamicLayout holds the divider and sub-row pairs and is emptied on each bind.
     */
    private static class ViewHolder {

        RelativeLayout contactLayout;
        ZalteriaTextView contactNameTv;
        ZalteriaTextView labelTv;
        ImageView iconImv;
        CheckBox checkBox;
        LinearLayout dynamicLayout;

    }

}
