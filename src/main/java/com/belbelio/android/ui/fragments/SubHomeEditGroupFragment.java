/*
 * One page of a contact picker nested in HomeEditGroupFragment. It loads contacts through a
 * CursorLoader, converts each row into a GroupListItem for EditGroupAdapter, and filters that
 * adapter as the user types in the search field. The screen type and page position come from the
 * Bundle built by getBundle and are read in onAttach. Selection state lives in the parent: the
 * adapter's listener calls are forwarded to the parent fragment's mSelectedContactMap and methods,
 * so these methods work only while getParentFragment is a HomeEditGroupFragment.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.callator.android.R;
import com.belbelio.android.calls.GroupListItem;
import com.belbelio.android.stickylist.ZalteriaHeadersListView;
import com.belbelio.android.ui.adapter.EditGroupAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;

public class SubHomeEditGroupFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		EditGroupAdapter.OnEditGroupAdapterListener {
	/**
	 * Chooses which query the search loader runs and whether selected contacts count as chat
	 * contacts.
	 */
	public enum HOME_SUB_CONTACT_SCREEN {
		ALL,
		VOCA
	}

	public static final String INTENT_TITLE = "title";
	public static final String INTENT_SCREEN = "screen";
	public static final String POSITION = "POSITION";

	/**
	 * initData passes mFragmentPosition as the loader id. Position 0 therefore loads queryKnownUserContacts
	 * and position 1 loads queryAllContacts. Id 2 is the search loader.
	 */
	private static final int LOADER_ID_VOCA_CONTACTS = 0;
	private static final int LOADER_ID_ALL_CONTACTS = 1;
	private static final int LOADER_ID_SEARCH = 2;

	public EditGroupAdapter mEditGroupAdapter;

	private int mFragmentPosition;

	private HOME_SUB_CONTACT_SCREEN mCurrentScreen;

	private ZalteriaHeadersListView mListView;

	private ZalteriaEditText mSearchView;

	private ZalteriaButton mCancelButton;

	/**
	 * Builds the arguments that onAttach reads back under the same keys.
	 */
	public static Bundle getBundle(String title, HOME_SUB_CONTACT_SCREEN screen, int fragmentPosition) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_TITLE, title);
		bundle.putSerializable(INTENT_SCREEN, screen);
		bundle.putInt(POSITION, fragmentPosition);
		return bundle;
	}

	public interface NotifyDataStateChangeInterface {
		public void updateAdapterView(int position);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without arguments mCurrentScreen stays null and the position stays 0. Then neither
		// initData branch matches, so no loader starts, and onViewCreated skips
		// loadContactDetails.
		if (getArguments() != null) {
			mCurrentScreen = (HOME_SUB_CONTACT_SCREEN) getArguments().getSerializable(INTENT_SCREEN);
			mFragmentPosition = getArguments().getInt(POSITION);
		}
		mLayoutInflater = LayoutInflater.from(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sub_home_editgroup_fragment_layout, null);
		mSearchView = (ZalteriaEditText) view.findViewById(R.id.search_edittext);
		mListView = (ZalteriaHeadersListView) view.findViewById(R.id.list);
		mListView.setDivider(AppUtils.getAppResources().getDrawable(R.color.color_cecece));
		mEditGroupAdapter = new EditGroupAdapter(mActivity, this);
		mListView.setAdapter(mEditGroupAdapter);
		mListView.setTextFilterEnabled(true);
		mCancelButton = (ZalteriaButton) view.findViewById(R.id.btn_cancel);
		// The cancel button stays hidden until the search field gets input.
		mCancelButton.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Both branches start the same loader id. initLoader reuses an existing loader with that id,
	 * so when the view is recreated the last cursor is delivered again instead of querying anew.
	 */
	private void initData() {
		if (mCurrentScreen == HOME_SUB_CONTACT_SCREEN.ALL) {
			getLoaderManager().initLoader(mFragmentPosition, null, this);
		} else if (mCurrentScreen == HOME_SUB_CONTACT_SCREEN.VOCA) {
			getLoaderManager().initLoader(mFragmentPosition, null, this);
		}
	}

	/**
	 * Uses the search field's window token, so it needs onCreateView to have run.
	 */
	private void hideKeyBoard() {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Ignores calls where nothing was removed or inserted. A call that only removes
				// text (count 0) hides the cancel button, and any insertion shows it. For example,
				// one backspace gives before=1 and count=0.
				if (!(count == 0 && before == 0)) {
					if (count == 0) {
						if (mCancelButton.getVisibility() == View.VISIBLE) {
							mCancelButton.setVisibility(View.GONE);
						}
					} else {
						if (mCancelButton.getVisibility() == View.GONE) {
							mCancelButton.setVisibility(View.VISIBLE);
						}
					}
					// Text is trimmed first, so whitespace-only input restores the full list
					// through updateOriginal instead of filtering.
					if (s.toString().trim().length() > 0) {
						mEditGroupAdapter.getFilter().filter(s.toString().trim());
					} else {
						mEditGroupAdapter.updateOriginal();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires onTextChanged with count 0, which hides the button and
				// restores the unfiltered list.
				mSearchView.setText("");
				mCancelButton.setVisibility(View.GONE);
				hideKeyBoard();
				mListView.setVisibility(View.VISIBLE);
				mListView.requestFocus();
			}
		});

		// Only the ALL screen asks the adapter to load contact details, and it does so before the
		// loader is started.
		if (mCurrentScreen == HOME_SUB_CONTACT_SCREEN.ALL) {
			mEditGroupAdapter.loadContactDetails();
		}

		initData();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		switch (id) {
			case LOADER_ID_VOCA_CONTACTS:
				loader = new ContactCursorLoader(LOADER_ID_VOCA_CONTACTS, mActivity);
				break;
			case LOADER_ID_ALL_CONTACTS:
				loader = new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity);
				break;
			case LOADER_ID_SEARCH:
				// The search text is captured when the loader is created, so later typing does not
				// change this loader's query.
				String filter = mSearchView.getText().toString();
				loader = new ContactCursorLoader(id, mActivity, filter, mCurrentScreen);
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new list is built on every delivery. A null or empty cursor gives an empty list, and
		// rows the SDK cannot convert (null entry) are skipped.
		ArrayList<GroupListItem> contacts = new ArrayList<GroupListItem>();
		if (cursor != null && cursor.getCount() > 0) {
			for (int i = 0, cursorCount = cursor.getCount(); i < cursorCount; i++) {
				cursor.moveToPosition(i);
				ContactEntry contactEntry = ZalteriaSdk.getContactService().contactFromCursor(cursor);
				if (contactEntry != null) {
					GroupListItem item = new GroupListItem();
					item.account = contactEntry;
					item.name = contactEntry.getLabel();
					contacts.add(item);
				}
			}
		}
		// Replaces the adapter's contacts wholesale.
		mEditGroupAdapter.setContacts(contacts);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Loads the contact cursor that belongs to the given loader id.
	 */
	private static class ContactCursorLoader extends CursorLoader {

		private int id;

		private String mSearch;

		private HOME_SUB_CONTACT_SCREEN mCurrentScreen;

		public ContactCursorLoader(int id, Context context) {
			super(context);
			this.id = id;
		}

		public ContactCursorLoader(int id, Context context, String search, HOME_SUB_CONTACT_SCREEN currentScreen) {
			super(context);
			this.id = id;
			mSearch = search;
			mCurrentScreen = currentScreen;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			switch (id) {
				case LOADER_ID_ALL_CONTACTS:
					cursor = ZalteriaSdk.getContactService().queryAllContacts();
					break;
				case LOADER_ID_VOCA_CONTACTS:
					cursor = ZalteriaSdk.getContactService().queryKnownUserContacts();
					break;
				case LOADER_ID_SEARCH:
					// The VOCA screen searches ZKUser contacts by the text. Every other screen
					// searches by name.
					if (mCurrentScreen == HOME_SUB_CONTACT_SCREEN.VOCA) {
						cursor = ZalteriaSdk.getContactService().searchContactsByFilter(ContactDatabase.ContactFilter.ZKUser, mSearch);
					} else {
						cursor = ZalteriaSdk.getContactService().queryContactsByName(mSearch);
					}
					break;
			}
			return cursor;
		}
	}

	@Override
	public boolean isSelected(String key) {
		// Selection is keyed by string in the parent's map and shared across all pages of the
		// picker.
		return ((HomeEditGroupFragment) getParentFragment()).mSelectedContactMap.containsKey(key);
	}

	@Override
	public String getGroupKey(long hashCode, boolean isChat) {
		return HomeEditGroupFragment.getGroupHashKey(hashCode, isChat);

	}

	@Override
	public ArrayList<GroupListItem> getSelectedContacts() {
		// The VOCA page reports its selections as chat contacts and the ALL page as non-chat
		// contacts.
		boolean isChatContacts = mCurrentScreen == HOME_SUB_CONTACT_SCREEN.VOCA;
		return ((HomeEditGroupFragment) getParentFragment()).getSelectedContacts(isChatContacts);
	}

	@Override
	public void addSelectedItem(String key, boolean isChat, Contact contact, String name) {
		((HomeEditGroupFragment) getParentFragment()).addGroupToList(key, isChat, contact, name);
	}

	@Override
	public void removeSelectedItem(String key) {
		((HomeEditGroupFragment) getParentFragment()).mSelectedContactMap.remove(key);
	}

	@Override
	public void updateFromParentView() {
		((HomeEditGroupFragment) getParentFragment()).updateAdapterView(mFragmentPosition);
	}

	@Override
	public ZalteriaHeadersListView getListView() {
		return mListView;
	}
}
