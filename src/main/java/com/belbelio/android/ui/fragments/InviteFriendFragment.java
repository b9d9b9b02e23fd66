/*
 * Shows the device contacts who are not app users in a list the user can search and select from,
 * then passes the chosen numbers to the host activity and opens an SMS composer. onCreateView
 * builds the views, and onViewCreated wraps the row adapter in a sectioned adapter and starts the
 * all-contacts loader; each edit of the search box restarts a second loader with the current text.
 * onLoadFinished picks a plain adapter or a letter-sectioned one by result size, and when there is
 * no search text it records the loaded ids as the select-all set. The selected-id list is shared
 * by the row adapter callbacks, the select-all button and the invite button, and
 * checkAndUpdateButton keeps the bottom bar in step with it. The host activity must implement
 * OnInviteFrindItemSelected.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.InviteFriendsContactAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.FontManager;
import com.belbelio.android.util.DialogUtils;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.belbelio.android.widget.animation.CancelButtonDrawables;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.Contact;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, InviteFriendsContactAdapter.OnListItemActionsListener,
        FastSearchListView.OnSectionMoveListener {

    /**
     * Loader ids, also passed into ContactCursorLoader, where they pick between the unfiltered
     * query and the text search.
     */
    public static final int LOADER_ID_ALL_NON_VOCA_CONTACTS = 0;
    public static final int LOADER_ID_SEARCH_NON_VOCA_CONTACTS = 1;

    private SimpleSectionedListAdapter mParentAdapter;
    private InviteFriendsContactAdapter mAdapter;
    private EditText mSearchView;
    private ZalteriaButton mPostButton;
    private ZalteriaButton mCancelButton;
    private ZalteriaButton mDeselectAllButton;
    private FastSearchListView mDictionaryIndexList;
    private ListView mListView;
    /**
     * Ids of the contacts the user has selected; the size is shown on the invite button, and each
     * id yields at most one number when inviting.
     */
    private ArrayList<Long> mSelcetedZKConatct = new ArrayList<Long>();
    /**
     * Ids from the last load made with an empty search box; select-all copies exactly these.
     */
    private ArrayList<Long> mAllZKConatct = new ArrayList<Long>();
    /**
     * True while the bottom-left button acts as "select all"; checkAndUpdateButton resets it from
     * the selection size after every change.
     */
    private boolean mIsSelectAllEnable = true;
    private OnInviteFrindItemSelected mOnInviteFrindItemSelected;

    @Override
    public void onMove(int position) {
        // Called by the index strip; jumps the list to the adapter position it passes in.
        mListView.setSelection(position);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement the interface; the host later
        // receives the bare numbers in sendInvitation.
        mOnInviteFrindItemSelected = (OnInviteFrindItemSelected) activity;
    }

    @Override
    public void onSelected(long contactId) {
        mSelcetedZKConatct.add(contactId);
        checkAndUpdateButton();
        hideKeyBoard();
    }

    @Override
    public boolean isSelected(long id) {
        // contains boxes the long, and Long.equals compares values, so ids match by value.
        if (mSelcetedZKConatct.contains(id)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRemoved(long contactId) {
        // A long argument cannot narrow to remove(int), so Java picks remove(Object) and deletes
        // the first element equal to this id.
        mSelcetedZKConatct.remove(contactId);
        checkAndUpdateButton();
    }

    @Override
    @SuppressLint("InflateParams")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, hence the lint suppression.
        View view = inflater.inflate(R.layout.fragment_invite_friend_list, null);
        mPostButton = (ZalteriaButton) view.findViewById(R.id.audio_post);
        CancelButtonDrawables btnDraw = new CancelButtonDrawables(mActivity);
        mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Done or Send only hides the keyboard; the search itself already runs on every
                // text change.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEND) {

                      AppUtils.hideKeyboard(mActivity, mSearchView);
                    handled = true;
                }
                return handled;
            }

        });
        AppUtils.setBackgroundCompat(mPostButton, btnDraw.getRoundedButtonDrawable());
        mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
        // The clear-search button stays hidden until the first edit of the search box.
        mCancelButton.setVisibility(View.GONE);
        mDeselectAllButton = (ZalteriaButton) view.findViewById(R.id.audio_cancel);
        mDeselectAllButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Clears the selection first, then refills it only in select-all mode, so the
                // button toggles between all and none. Both adapters are notified so rows redraw
                // their checked state through isSelected. checkAndUpdateButton then resets the
                // flag from the new size: with 3 loaded ids the size becomes 3 and the button
                // turns to "deselect all"; with no loaded ids the size stays 0 and the flag is
                // back to true.
                mSelcetedZKConatct.clear();
                if (mIsSelectAllEnable) {
                    mIsSelectAllEnable = false;
                    mSelcetedZKConatct.addAll(mAllZKConatct);
                } else {
                    mIsSelectAllEnable = true;
                }
                mParentAdapter.notifyDataSetChanged();
                mAdapter.notifyDataSetChanged();
                checkAndUpdateButton();
            }
        });
        RoundButtonDrawables roundedButtonDrawables = new RoundButtonDrawables(mActivity, mActivity.getResources().getColor(R.color.cancel_button_color));
        roundedButtonDrawables.setBottomLeftCorners();
        AppUtils.setBackgroundCompat(mDeselectAllButton, roundedButtonDrawables.getButtonDrawable());
        mPostButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Collects one number per selected contact; contacts without a suitable number are
                // left out.
                ArrayList<String> list = getSelectedContactNumbers();
                sendInvitation(list);
            }
        });

        // Runs before any load to show "(0)" and the dimmed, unclickable invite button.
        checkAndUpdateButton();
        mListView = (ListView) view.findViewById(R.id.contact_screen_list);

        mListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mListView.requestFocus();
        mDictionaryIndexList = (FastSearchListView) view.findViewById(R.id.list_dictionary);
        mSearchView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A callback in which no characters were removed or added is ignored; any real
                // change, including deleting back to an empty box, restarts the search loader.
                if (count == 0 && before == 0) {
                } else {
                    // On the first edit the clear button appears and the letter index strip is
                    // hidden.
                    if (mCancelButton.getVisibility() == View.GONE) {
                        mCancelButton.setVisibility(View.VISIBLE);
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }

                    getLoaderManager().restartLoader(LOADER_ID_SEARCH_NON_VOCA_CONTACTS, null, InviteFriendFragment.this);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mCancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged, which restarts the search loader with an
                // empty query.
                mSearchView.setText("");
                mCancelButton.setVisibility(View.GONE);
                hideKeyBoard();
                mListView.setVisibility(View.VISIBLE);
                mListView.requestFocus();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);
        // The adapter starts without a cursor; onLoadFinished swaps one in. This fragment is
        // passed as the listener for row selection.
        mAdapter = new InviteFriendsContactAdapter(mActivity, null, true, this);
        mParentAdapter = new SimpleSectionedListAdapter(mActivity, mAdapter);
        // The index strip gets its letters from the sectioned adapter, which is filled by
        // setSections in onLoadFinished.
        mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0, mParentAdapter));
        mDictionaryIndexList.setListSeectionListoner(this);
        // initLoader reuses an existing loader with this id instead of creating a new one.
        getLoaderManager().initLoader(LOADER_ID_ALL_NON_VOCA_CONTACTS, null, this);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        ContactCursorLoader loader = null;

        // The search loader reads the box text when it is created; since restartLoader creates a
        // new loader on each edit, every query sees the current text. An unknown id yields null.
        switch (id) {
        case LOADER_ID_ALL_NON_VOCA_CONTACTS:
            loader = new ContactCursorLoader(id, mActivity);
            break;
        case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
            String searchString = mSearchView.getText().toString();
            loader = new ContactCursorLoader(id, searchString, mActivity);
            break;
        default:
            break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Skips results that arrive before the list and adapter exist.
        if (mListView != null && mAdapter != null) {
            if (cursor != null && cursor.getCount() > 0) {
                String searchText = null;
                if (mSearchView != null) {
                    searchText = mSearchView.getText().toString();
                }

                // More than 50 rows gets letter headers and the index strip; 50 or fewer uses the
                // plain adapter with the strip hidden.
                if (cursor.getCount() > 50 && mParentAdapter != null) {
                    ArrayList<SimpleSectionedListAdapter.Section> sectionList = new ArrayList<SimpleSectionedListAdapter.Section>();
                    // A section starts wherever a label's first character differs, ignoring case,
                    // from the last section's letter. For labels "Anna", "adam", "Bob" this gives
                    // sections at positions 0 "A" and 2 "B". A null entry or an empty label starts
                    // no section and does not change the current letter.
                    String currentLetter = "";
                    cursor.moveToFirst();
                    ArrayList<Long> contactIds = new ArrayList<Long>();
                    while (!cursor.isAfterLast()) {
                        ContactEntry contactEntry = ZalteriaSdk.getContactService().contactFromCursor(cursor);
                        if (contactEntry != null) {
                            contactIds.add(contactEntry.getId());
                            String label = contactEntry.getLabel();
                            if (!TextUtils.isEmpty(label)) {
                                String str = String.valueOf(label.charAt(0));
                                if (!TextUtils.isEmpty(str) && !str.equalsIgnoreCase(currentLetter)) {
                                    currentLetter = str;
                                    sectionList.add(new SimpleSectionedListAdapter.Section(cursor.getPosition(), currentLetter));
                                }
                            }
                        }
                        cursor.moveToNext();
                    }

                    // Only an unfiltered result defines the select-all set, so select-all after a
                    // search still takes every loaded contact.
                    if (TextUtils.isEmpty(searchText)) {
                        mAllZKConatct = contactIds;
                    }
                    SimpleSectionedListAdapter.Section[] sections = new SimpleSectionedListAdapter.Section[sectionList.size()];
                    sections = sectionList.toArray(sections);

                    mParentAdapter.setSections(sections);
                    mListView.setAdapter(mParentAdapter);
                    if (mDictionaryIndexList != null) {
                        // The strip is shown only for an unfiltered, sectioned list.
                        if (TextUtils.isEmpty(searchText)) {
                            mDictionaryIndexList.setVisibility(View.VISIBLE);
                        } else {
                            mDictionaryIndexList.setVisibility(View.GONE);
                        }
                    }

                } else {
                    // For the small list, ids are recorded only when the search box is empty, as
                    // in the sectioned branch.
                    if (cursor != null && TextUtils.isEmpty(searchText)) {
                        cursor.moveToFirst();
                        ArrayList<Long> contactIds = new ArrayList<Long>();
                        while (!cursor.isAfterLast()) {
                            ContactEntry contactEntry = ZalteriaSdk.getContactService().contactFromCursor(cursor);
                            if (contactEntry != null) {
                                contactIds.add(contactEntry.getId());
                            }
                            cursor.moveToNext();
                        }
                        mAllZKConatct = contactIds;
                    }

                    mListView.setAdapter(mAdapter);
                    if (mDictionaryIndexList != null) {
                        mDictionaryIndexList.setVisibility(View.GONE);
                    }
                }
            }
            // Swapped even for an empty or null cursor, so a search with no matches clears the
            // rows; the adapter choice above is only redone for non-empty results.
            mAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets it.
        mAdapter.swapCursor(null);
    }

    /**
     * Check and change state of buttons in bottom bar of this fragment.
     */
    private void checkAndUpdateButton() {

        // The label reads "<invite word> (n)", for example "Invite (3)", with the word bold and
        // the count in normal weight.
        mDeselectAllButton.setClickable(true);

        String inviteStr = AppUtils.getAppString(R.string.COMMON_invite);
        String contactCount = "(" + mSelcetedZKConatct.size() + ")";
        String s_str = inviteStr + " " + contactCount;
        SpannableString buttonStr = new SpannableString(s_str);
        buttonStr.setSpan(new StyleSpan(Typeface.BOLD), 0, inviteStr.length(), 0);
        buttonStr.setSpan(new StyleSpan(Typeface.NORMAL), inviteStr.length() + 1, s_str.length(), 0);
        mPostButton.setText(buttonStr);
        mPostButton.setTypeface(FontManager.getBoldTypeface());
        mDeselectAllButton.setEnabled(true);
        // With any selection the invite button is clickable and white and the other button offers
        // deselect-all; with none it is dimmed, unclickable, and offers select-all.
        if (mSelcetedZKConatct.size() > 0) {
            mPostButton.setClickable(true);
            mDeselectAllButton.setText(AppUtils.getAppString(R.string.INVITEDIALOG_deselect_all));
            mPostButton.setTextColor(mActivity.getResources().getColor(R.color.white));
            mIsSelectAllEnable = false;
        } else {
            mPostButton.setClickable(false);
            mDeselectAllButton.setText(AppUtils.getAppString(R.string.INVITEDIALOG_select_all));
            mPostButton.setTextColor(mActivity.getResources().getColor(R.color.white_50_per));
            mIsSelectAllEnable = true;
        }
    }

    /**
     * Get a number for each selected contact.
     * 
     * @return array list of the selected contacts' numbers.
     */
    private ArrayList<String> getSelectedContactNumbers() {
        // For each selected id the first number not marked verified is taken and the rest are
        // skipped. A contact whose numbers are all verified, or who has none, adds nothing, so two
        // selected contacts can yield a single number.
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < mSelcetedZKConatct.size(); i++) {
            ContactEntry entry = ZalteriaSdk.getContactService().getContact(mSelcetedZKConatct.get(i));
            List<Contact> contacts = ZalteriaSdk.getContactService().getContactNumbers(entry);
            if (contacts != null && contacts.size() > 0) {
                for (int j = 0; j < contacts.size(); j++) {
                    Contact c = contacts.get(j);
                    if (!c.isVerified()) {
                        String number = c.getNumber();
                        list.add(number);
                        break;
                    }
                }
            }
        }
        return list;
    }

    /**
     * Listener to apply selection action.
     */
    public interface OnInviteFrindItemSelected {

        /**
         * Listener method click action on list to get selected contact
         * numbers.
         * 
         * @param numbers selected item contact numbers.
         */
        public void onSelected(ArrayList<String> numbers);
    }

    /**
     * Loader for contacts that are not app users, optionally filtered by a
     * search text.
     */
    private static class ContactCursorLoader extends CursorLoader {

        /**
         * Loader id that picks the query; searchText stays null with the two-argument constructor.
         */
        private int id;
        private String searchText;

        /**
         * Constructor.
         * 
         * @param loaderId to load data.
         * @param context activity context.
         */
        public ContactCursorLoader(int loaderId, Context context) {
            super(context);
            id = loaderId;
        }

        /**
         * Constructor.
         * 
         * @param loaderId to load data.
         * @param searchText text to search.
         * @param context activity context.
         */
        public ContactCursorLoader(int loaderId, String searchText, Context context) {
            super(context);
            id = loaderId;
            this.searchText = searchText;
        }

        @Override
        public Cursor loadInBackground() {
            // Runs on the loader's background thread; an id other than the two constants returns
            // null.
            Cursor data = null;

            switch (id) {
            case LOADER_ID_ALL_NON_VOCA_CONTACTS:
                data = ZalteriaSdk.getContactService().queryContactsByFilter(ContactDatabase.ContactFilter.NonZKUser);
                break;
            case LOADER_ID_SEARCH_NON_VOCA_CONTACTS:
                data = ZalteriaSdk.getContactService().searchContactsByFilter(ContactDatabase.ContactFilter.NonZKUser, searchText);
                break;
            default:
                break;
            }

            return data;
        }
    }

    private void hideKeyBoard() {
        InputMethodManager inputMgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
        inputMgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Sends an invitation to all selected contacts.
     */
    public void sendInvitation(ArrayList<String> list) {
        // With nothing to send, the host is not called and no intent is started.
        if (list == null || list.size() == 0) {
            return;
        }
        final StringBuffer formattedTitles = new StringBuffer();
        final ArrayList<String> formattedContactNumbers = new ArrayList<String>();
        if (list.size() > 0) {

            for (int i = 0; i < list.size(); i++) {
                String numberWithFormattedTitle = list.get(i);
                // Numbers whose bare form is empty are dropped from both the host list and the
                // address string.
                String normalizedPhoneNumber = InnerApiProvider.getStorageApi().toBareNumber(numberWithFormattedTitle);

                if (!TextUtils.isEmpty(normalizedPhoneNumber)) {
                    formattedContactNumbers.add(normalizedPhoneNumber);
                    if (formattedTitles.length() > 0) {
                        // Samsung devices get a comma separator and others a semicolon, so two
                        // numbers read "a, b" or "a; b". The address uses the original number
                        // text, while the host receives the bare form.
                        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
                            formattedTitles.append(", ");
                        } else {
                            formattedTitles.append("; ");
                        }
                    }
                    formattedTitles.append(numberWithFormattedTitle);
                }

            }

        }

        if (!formattedContactNumbers.isEmpty()) {
            // The host is told before the composer opens; if every number was dropped the method
            // returns without either.
            mOnInviteFrindItemSelected.onSelected(formattedContactNumbers);
        } else {
            return;
        }

        // Implicit intent for the SMS/MMS composer, with recipients in the "address" extra and the
        // body in "sms_body".
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("address", formattedTitles.toString());
        intent.putExtra("sms_body", AppUtils.getAppString(R.string.SMSINVITE_body));
        intent.setType("vnd.android-dir/mms-sms");

        // Check for messaging exists.
        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
            // Without a messaging app only an error dialog is shown; the host has already been
            // notified.
            DialogUtils.buildAndShowDialog(mActivity, AppUtils.getAppString(R.string.APP_name),
                    AppUtils.getAppString(R.string.ERROR_no_sms_support_body), AppUtils.getAppString(R.string.COMMON_ok), null, null, null);
        } else {
            // Started through the activity, so the result goes to the activity's onActivityResult
            // under this request code.
            mActivity.startActivityForResult(intent, 11999);
        }
    }
}
