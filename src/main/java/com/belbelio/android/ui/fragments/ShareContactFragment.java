/*
 * Shows a contact picker that, when a row is tapped, sends the chosen contact's lookup key as an
 * attachment into a chat and finishes the host activity. Arguments built by getBundle choose the
 * screen (all, known-user or international contacts), the chat id and whether a new conversation
 * must be created first. onAttach reads them and starts the matching loader. ContactCursorLoader
 * runs the query in the background, and onLoadFinished hands the cursor to ContactsListAdapter,
 * wrapping it in a sectioned adapter with a letter index when it has more than 30 rows. Typing in
 * the search box restarts the search loader, clearing it restarts the screen's own loader, and a
 * local broadcast reloads the current screen.
 */
package com.belbelio.android.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.MessageHelper;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.List;

public class ShareContactFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, FastSearchListView.OnSectionMoveListener {

	private LinearLayout mSearchLayout;
	private FastSearchListView mDictionaryIndexList;
	private ZalteriaEditText mSearchView;
	private ZalteriaButton mCancelButton;
	private View mGrayedOutView;

	/**
	 * Wraps mContactAdapter and adds letter headers; it is set on the list only when the loaded
	 * cursor has more than 30 rows.
	 */
	private SimpleSectionedListAdapter mParentAdapter;
	/**
	 * Chooses which loader runs and how a cursor row is read: INTERNATIONAL rows go through the
	 * storage API's readContact, all others through contactFromCursor.
	 */
	private SHARE_CONTACT_SCREEN mCurrentScreen;
	private ContactsListAdapter mContactAdapter;

	private ListView mZalteriaListView;
	/**
	 * Last non-empty cursor delivered to onLoadFinished; the cancel button checks its row count to
	 * decide whether to bring back the sectioned list.
	 */
	private Cursor mContactCursor;
	private TextView mViewStubProgress, mViewStubText;

	/**
	 * When true, a tap first creates a conversation from participants and then opens it; when
	 * false, the contact goes straight to mChatId.
	 */
	private boolean mForNewMsg;
	/**
	 * Chat that receives the contact; -1 when the arguments lack it, and replaced by the created
	 * conversation's id when mForNewMsg is set.
	 */
	private long mChatId;

	private ArrayList<Participant> participants;

	private static final String INTENT_FOR_PARTICIPANTS = "intent_for_participants";
	private static final String INTENT_FOR_NEW_MSG = "intent_for_new_msg";
	private static final String INTENT_CHAT_ID = "chat_id";
	private static final String INTENT_SCREEN = "screen";
	private static final String INTENT_TITLE = "title";

	/**
	 * Each id also selects the query in ContactCursorLoader.loadInBackground, so every id used
	 * here needs a matching case there.
	 */
	private static final int LOADER_ID_ALL_CONTACTS = 1;
	private static final int LOADER_ID_FREE_CONTACTS = 2;
	private static final int LOADER_ID_INTERNATIONAL_CONTACTS = 3;
	private static final int LOADER_ID_SEARCH_CONTACTS = 5;
	/**
	 * Entries of the fast-scroll index, in display order; getPositionForSection maps an index
	 * position to the list position of the section titled with that entry.
	 */
	private static final String[] DICTIONARY_INDEX = { "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	/**
	 * Builds arguments for the ALL screen with the all-contacts title; participants are only used
	 * when formsg is true, to create the conversation.
	 */
	public static Bundle getBundle(long chatid, boolean formsg,
			ArrayList<Participant> participants) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_TITLE,
				AppUtils.getAppString(R.string.CONTACTS_section_all_button));
		bundle.putLong(INTENT_CHAT_ID, chatid);
		bundle.putSerializable(INTENT_SCREEN, SHARE_CONTACT_SCREEN.ALL);
		bundle.putBoolean(INTENT_FOR_NEW_MSG, formsg);
		bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
		return bundle;
	}

	/**
	 * Same as the other overload, but the caller supplies the title and screen; a null screen
	 * leaves initdata with no loader to start.
	 */
	public static Bundle getBundle(String title, SHARE_CONTACT_SCREEN screen,
			long chatId, boolean formsg, ArrayList<Participant> participants) {
		Bundle bundle = new Bundle();
		bundle.putString(INTENT_TITLE, title);
		bundle.putLong(INTENT_CHAT_ID, chatId);
		bundle.putSerializable(INTENT_SCREEN, screen);
		bundle.putBoolean(INTENT_FOR_NEW_MSG, formsg);
		bundle.putSerializable(INTENT_FOR_PARTICIPANTS, participants);
		return bundle;
	}

	/**
	 * Side index adapter: getCount and getItem read DICTIONARY_INDEX instead of the ArrayAdapter's
	 * own list, which is why it can be built empty with resource 0.
	 */
	private class DictionaryAdapter extends ArrayAdapter<String> implements
			SectionIndexer {

		public DictionaryAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public int getCount() {
			return DICTIONARY_INDEX.length;
		}

		@Override
		public String getItem(int position) {
			return DICTIONARY_INDEX[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(mActivity,
						R.layout.contacts_dictionary_row, null);
			}
			return convertView;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			// Clamps the index into 0..26 before the array lookup, so a touch past either end
			// lands on "#" or "A". Example: sectionIndex 30 becomes 26, and -2 becomes 0.
			if (sectionIndex >= DICTIONARY_INDEX.length - 1) {
				sectionIndex = DICTIONARY_INDEX.length - 1;
			}
			if (sectionIndex < 0) {
				sectionIndex = 0;
			}
			// The returned value is whatever list position the sectioned adapter reports for the
			// header titled with that entry.
			sectionIndex = mParentAdapter
					.getSectionPosition(DICTIONARY_INDEX[sectionIndex]);
			return sectionIndex;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return DICTIONARY_INDEX;
		}

	}

	/**
	 * Binds each cursor row to share_contact_list_row, showing the contact label. The row reader
	 * depends on mCurrentScreen, so the screen must match the loader that produced the cursor.
	 */
	private class ContactsListAdapter extends CursorAdapter {

		public ContactsListAdapter(Context context, Cursor c,
				boolean autoRequery) {
			super(context, c, autoRequery);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView textview = (TextView) view
					.findViewById(R.id.tvContactName);
			final ContactEntry contact;

			if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
				contact = InnerApiProvider.getStorageApi().readContact(cursor);
			} else {
				contact = ZalteriaSdk.getContactService().contactFromCursor(cursor);
			}
			textview.setText(contact.getLabel());

			// A new listener is set on every bind because recycled row views are rebound to
			// different contacts.
			view.setOnClickListener(new OnRowItemClickListener(contact));

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater inflator = LayoutInflater.from(context);
			return inflator.inflate(R.layout.share_contact_list_row, null);
		}
	}

	/**
	 * Carries the contact captured at bind time, so the tap sends the contact that row showed.
	 */
	private class OnRowItemClickListener implements View.OnClickListener {
		private ContactEntry mContact;

		public OnRowItemClickListener(ContactEntry contact) {
			mContact = contact;
		}

		@Override
		public void onClick(View arg0) {
			// On the new-message path, the conversation is created only at tap time. A negative id
			// means creation failed: nothing is sent and the screen stays open.
			if (mForNewMsg) {
				mChatId = ConversationUtils.createConversation(participants,
						mActivity);
				if (mChatId < 0) {
					return;
				}
			}
			MessageHelper message = new MessageHelper(mChatId);
			message.attachContact(mContact.getLookupKey());
			message.sendMessage();

			// Only the new-message path reports RESULT_OK and opens the created conversation; both
			// paths then finish the activity.
			if (mForNewMsg) {
				mActivity.setResult(Activity.RESULT_OK);
				ConversationUtils.openConversation(mActivity, mChatId);
			}
			mActivity.finish();
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any "com.belbelio._new_contact" local broadcast reloads the current screen. It is
		// unregistered in onDetach.
		IntentFilter intentFilter = new IntentFilter("com.belbelio._new_contact");
		LocalBroadcastManager.getInstance(VocaApplication.getInstance())
				.registerReceiver(mZalteriaNewContactReceiver, intentFilter);

		// Arguments must be read before initdata, which picks the loader from mCurrentScreen; with
		// no arguments mCurrentScreen stays null and no loader starts.
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCurrentScreen = (SHARE_CONTACT_SCREEN) bundle
					.getSerializable(INTENT_SCREEN);
			mChatId = bundle.getLong(INTENT_CHAT_ID, -1);
			mForNewMsg = bundle.getBoolean(INTENT_FOR_NEW_MSG, false);
			participants = (ArrayList<Participant>) bundle
					.getSerializable(INTENT_FOR_PARTICIPANTS);
		}

		initdata();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// An id with no case returns null. The search loader captures the current search text and
		// screen when it is created, so only a restart picks up new text.
		ContactCursorLoader loader = null;
		String searchTerm = null;
		switch (id) {
		case LOADER_ID_FREE_CONTACTS:
			loader = new ContactCursorLoader(LOADER_ID_FREE_CONTACTS, mActivity);
			break;
		case LOADER_ID_INTERNATIONAL_CONTACTS:
			loader = new ContactCursorLoader(LOADER_ID_INTERNATIONAL_CONTACTS,
					mActivity);
			break;
		case LOADER_ID_ALL_CONTACTS:
			loader = new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity);
			break;
		case LOADER_ID_SEARCH_CONTACTS:
			// Reads mSearchView, so the search loader can only be created after onCreateView has
			// run.
			searchTerm = mSearchView.getText().toString();
			loader = new ContactCursorLoader(id, searchTerm, mActivity,
					mCurrentScreen);
			break;
		}

		return loader;
	}

	/**
	 * initLoader reuses an existing loader with the same id and its data, unlike resetData, which
	 * forces a new query.
	 */
	public void initdata() {
		if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL) {
			getLoaderManager().initLoader(LOADER_ID_ALL_CONTACTS, null, this);
		} else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE) {
			getLoaderManager()
					.initLoader(LOADER_ID_FREE_CONTACTS, null, this);
		} else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
			getLoaderManager().initLoader(LOADER_ID_INTERNATIONAL_CONTACTS,
					null, this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View baseView = inflater.inflate(R.layout.share_contact_view, null);
		mSearchView = (ZalteriaEditText) baseView
				.findViewById(R.id.search_edittext);
		mCancelButton = (ZalteriaButton) baseView.findViewById(R.id.btn_cancel);
		mSearchLayout = (LinearLayout) baseView.findViewById(R.id.searchView);
		mZalteriaListView = (ListView) baseView
				.findViewById(R.id.contact_screen_list);
		mDictionaryIndexList = (FastSearchListView) baseView
				.findViewById(R.id.list_dictionary);
		mGrayedOutView = baseView.findViewById(R.id.list_gray);
		return baseView;
	}

	@Override
	public void onDetach() {
		// Matches the registration in onAttach. Clearing mActivity is one of the conditions
		// onLoadFinished checks before touching views.
		super.onDetach();
		LocalBroadcastManager.getInstance(VocaApplication.getInstance())
				.unregisterReceiver(mZalteriaNewContactReceiver);
		if (mActivity != null) {
			mActivity = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to release.
		mContactAdapter.swapCursor(null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Skips delivery when the view was never created, or when both the empty-state view and
		// the activity are gone.
		if (mZalteriaListView == null
				|| (mViewStubText == null && mActivity == null)) {
			return;
		}
		if (mViewStubProgress != null) {
			mViewStubProgress.setVisibility(View.GONE);
		}
		if (cursor != null && cursor.getCount() > 0) {
			mViewStubText.setVisibility(View.GONE);

			// Over 30 rows gets section headers and the letter index; 30 or fewer uses the plain
			// adapter with the index hidden. Example: 31 rows use the sectioned list, 30 do not.
			if (cursor.getCount() > 30) {
				if (mParentAdapter != null) {
					List<SimpleSectionedListAdapter.Section> sectionList = new ArrayList<SimpleSectionedListAdapter.Section>();
					// first letter of the last contact that had a label
					String previous = "";
					// One pass starts a section at the first row of each run whose label begins
					// with a new character, compared ignoring case. Example: labels "anna", "Ben",
					// "bob", "Carl" at positions 0 to 3 give sections (0,"a"), (1,"B") and
					// (3,"C"). Rows with no entry or an empty label leave previous unchanged.
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContactEntry entry = null;
						if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
							entry = InnerApiProvider.getStorageApi().readContact(cursor);
						} else {
							entry = ZalteriaSdk.getContactService().contactFromCursor(cursor);
						}
						if (entry != null) {
							String label = entry.getLabel();
							if (!TextUtils.isEmpty(label)) {
								String item = String.valueOf(label.charAt(0));
								if (item != null
										&& !item.equalsIgnoreCase(previous)) {
									sectionList
											.add(new SimpleSectionedListAdapter.Section(
													cursor.getPosition(), item));
								}
								previous = item;
							}
						}
						cursor.moveToNext();
					}

					SimpleSectionedListAdapter.Section[] sections = new SimpleSectionedListAdapter.Section[sectionList
							.size()];
					sections = sectionList.toArray(sections);

					mParentAdapter.setSections(sections);
					mZalteriaListView.setAdapter(mParentAdapter);
					if (mDictionaryIndexList != null) {
						mDictionaryIndexList.setVisibility(View.VISIBLE);
					}
				} else {
					if (mContactAdapter != null) {
						mZalteriaListView.setAdapter(mContactAdapter);
					}
					if (mDictionaryIndexList != null) {
						mDictionaryIndexList.setVisibility(View.GONE);
					}
				}
			} else {
				if (mContactAdapter != null) {
					mZalteriaListView.setAdapter(mContactAdapter);
				}
				if (mDictionaryIndexList != null) {
					mDictionaryIndexList.setVisibility(View.GONE);
				}
			}

			// Kept so the cancel button can later choose between the sectioned and plain adapters
			// without a reload.
			mContactCursor = cursor;
		} else if (mDictionaryIndexList != null) {
			mDictionaryIndexList.setVisibility(View.GONE);
		}
		if (loader != null && loader.getId() == LOADER_ID_SEARCH_CONTACTS) {
			mViewStubText.setVisibility(View.VISIBLE);
			mViewStubText.setText(AppUtils
					.getAppString(R.string.CONTACTS_search_no_results));
		}

		// The cursor reaches the adapter last, after the sections were computed from it. The
		// sectioned adapter wraps this same adapter, so both show the new data.
		if (mContactAdapter != null) {
			mContactAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onMove(int index) {
		// Called by FastSearchListView through the listener set in onViewCreated; it scrolls the
		// contact list to the given position.
		mZalteriaListView.setSelection(index);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both adapters start without a cursor; data arrives through swapCursor in onLoadFinished.
		mContactAdapter = new ContactsListAdapter(mActivity, null, true);
		mParentAdapter = new SimpleSectionedListAdapter(mActivity,
				mContactAdapter);
		mDictionaryIndexList
				.setAdapter(new DictionaryAdapter(mActivity, 0));
		// Registers this fragment as the index's move listener, so index movement reaches onMove.
		mDictionaryIndexList.setListSeectionListoner(this);
		initViewStub(view);
		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus shows the cancel button and gray overlay and hides the index.
				// Losing focus changes nothing here; the cancel button and resetSearch restore the
				// views.
				if (hasFocus) {
					mCancelButton.setVisibility(View.VISIBLE);
					mGrayedOutView.setVisibility(View.VISIBLE);
					mDictionaryIndexList.setVisibility(View.GONE);
				}
			}
		});
		mSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Ignores callbacks where nothing was removed and nothing was inserted.
				if (count == 0 && before == 0) {
					return;
				}
				int loaderId = LOADER_ID_SEARCH_CONTACTS;
				LoaderManager loaderManager = getLoaderManager();
				// Empty text goes back to the screen's own loader and shows the gray overlay,
				// while any text runs the search loader. A null screen maps to id 0, which
				// onCreateLoader has no case for.
				if (TextUtils.isEmpty(s)) {
					loaderId = mCurrentScreen == SHARE_CONTACT_SCREEN.ALL ? LOADER_ID_ALL_CONTACTS
							: mCurrentScreen == SHARE_CONTACT_SCREEN.FREE ? LOADER_ID_FREE_CONTACTS
									: mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL ? LOADER_ID_INTERNATIONAL_CONTACTS
											: 0;
					mGrayedOutView.setVisibility(View.VISIBLE);

				} else {
					mGrayedOutView.setVisibility(View.GONE);
				}
				// restartLoader discards the previous loader with that id, so each edit runs a
				// fresh query with the current text.
				loaderManager.restartLoader(loaderId, null, ShareContactFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires onTextChanged, which restarts the screen's own loader.
				mSearchView.setText("");
				mCancelButton.setVisibility(View.GONE);
				hideKeyBoard();
				if (mViewStubText.getVisibility() == View.VISIBLE) {
					mViewStubText.setVisibility(View.GONE);
				}
				// Uses the same 30-row threshold as onLoadFinished, applied to the last non-empty
				// cursor, to pick the adapter and the index visibility.
				if ((mContactCursor != null && !mContactCursor.isClosed() && mContactCursor.getCount() > 30)) {
					mDictionaryIndexList.setVisibility(View.VISIBLE);
					mZalteriaListView.setAdapter(mParentAdapter);
				} else {
					mDictionaryIndexList.setVisibility(View.GONE);
					mZalteriaListView.setAdapter(mContactAdapter);
				}
				mZalteriaListView.setVisibility(View.VISIBLE);
				mZalteriaListView.requestFocus();
				mGrayedOutView.setVisibility(View.GONE);
			}
		});

	}

	private void hideKeyBoard() {
		InputMethodManager mgr = ((InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
		mgr.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void initViewStub(View baseView) {
		// The ViewStub can be inflated only once; a second inflate throws because the stub is no
		// longer in a parent.
		ViewStub stub = (ViewStub) baseView.findViewById(android.R.id.empty);
		View inflatedView = stub.inflate();
		mViewStubProgress = (TextView) inflatedView
				.findViewById(R.id.contact_screen_viewstub_progress);
		mViewStubText = (TextView) inflatedView
				.findViewById(R.id.contact_screen_viewstub_text);
		mZalteriaListView.setEmptyView(stub);
		mViewStubText.setVisibility(View.GONE);
	}

	/**
	 * Uses restartLoader instead of initLoader, so a broadcast forces a new query even when a
	 * loader already holds data.
	 */
	private void resetData() {
		if (mCurrentScreen == SHARE_CONTACT_SCREEN.ALL) {
			getLoaderManager().restartLoader(LOADER_ID_ALL_CONTACTS, null,
					ShareContactFragment.this);
		} else if (mCurrentScreen == SHARE_CONTACT_SCREEN.FREE) {
			getLoaderManager().restartLoader(LOADER_ID_FREE_CONTACTS, null,
					ShareContactFragment.this);
		} else if (mCurrentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
			getLoaderManager().restartLoader(LOADER_ID_INTERNATIONAL_CONTACTS,
					null, ShareContactFragment.this);
		}
	}

	/**
	 * Static, so it keeps no reference to the fragment. The id, plus the text and screen for
	 * search, are fixed at construction.
	 */
	private static class ContactCursorLoader extends CursorLoader {
		private int id;
		private String searchText;
		private SHARE_CONTACT_SCREEN currentScreen;

		public ContactCursorLoader(int id, Context context) {
			super(context);
			this.id = id;
		}

		public ContactCursorLoader(int id, String text, Context context,
				SHARE_CONTACT_SCREEN screen) {
			super(context);
			this.id = id;
			this.searchText = text;
			this.currentScreen = screen;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			switch (id) {
			case LOADER_ID_FREE_CONTACTS:
				cursor = ZalteriaSdk.getContactService().queryKnownUserContacts();
				break;
			case LOADER_ID_INTERNATIONAL_CONTACTS:
				cursor = InnerApiProvider.getStorageApi().queryInternationalContacts();
				break;
			case LOADER_ID_ALL_CONTACTS:
				cursor = ZalteriaSdk.getContactService().queryAllContacts();
				break;
			case LOADER_ID_SEARCH_CONTACTS:
				// Search uses a by-name query for INTERNATIONAL and the ZKUser filter for FREE;
				// any other screen, null included, searches with the All filter.
				if (currentScreen == SHARE_CONTACT_SCREEN.INTERNATIONAL) {
					cursor = InnerApiProvider.getStorageApi().queryInternationalContactsByName(searchText);
				} else if (currentScreen == SHARE_CONTACT_SCREEN.FREE) {
					cursor = ZalteriaSdk.getContactService().searchContactsByFilter(
							ContactDatabase.ContactFilter.ZKUser, searchText);
				} else {
					cursor = ZalteriaSdk.getContactService().searchContactsByFilter(ContactDatabase.ContactFilter.All, searchText);
				}
				break;
			}
			return cursor;
		}
	}

	/**
	 * Registered in onAttach and unregistered in onDetach, so reloads only happen while the
	 * fragment is attached.
	 */
	BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			resetData();
		}
	};

	/**
	 * Does nothing until the views exist. Clearing the text also triggers the text watcher, which
	 * reloads the screen's contacts.
	 */
	public void resetSearch() {
		if (mCancelButton != null && mSearchView != null
				&& mGrayedOutView != null) {
			hideKeyBoard();
			mSearchView.setText("");
			mGrayedOutView.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
		}
	}

	public void showInviteMoreDialog() {
		if (mActivity != null) {
			// The cast requires the host activity to be a MainActivity; any other host throws
			// ClassCastException.
			FragmentManager fm = ((MainActivity) mActivity)
					.getSupportFragmentManager();
			InviteMoreDialog conDialog = new InviteMoreDialog();
			conDialog.show(fm, "invite_more_list_dialog");
		}
	}

	/**
	 * Chosen through the arguments; it selects both the loader and the row reader used throughout.
	 */
	public enum SHARE_CONTACT_SCREEN {
		ALL, INTERNATIONAL, FREE
	}
}
