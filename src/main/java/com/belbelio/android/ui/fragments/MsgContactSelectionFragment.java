/*
 * Shows a contact list from which the user picks recipients, either for a new message or to add
 * people to an existing chat whose id comes in the arguments. onAttach reads the arguments and, in
 * add mode, loads the chat and its current members. onCreateView then shows either the add button
 * or a CreateMsgView, and links the list adapter with the recipient chip field. Picking or
 * dropping a contact adds or removes a chip and refreshes the button state. Typing in the chip
 * field restarts a cursor loader that switches between the filtered contact query and a name
 * search, and each result is swapped into the adapter.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;

import com.callator.android.R;
import com.belbelio.android.ui.activity.BaseActivity;
import com.belbelio.android.ui.adapter.MsgContactSelectionAdapter;
import com.belbelio.android.ui.view.CreateMsgView;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.ConversationUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaTextView;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.belbelio.android.widget.google.chips.RecipientEditTextView;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ContactDatabase;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgContactSelectionFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, CreateMsgView.ViewActionListener {

	private static final String INTENT_DATA_CHAT_ID = "intent_data_chat_id";

	/**
	 * Only getBundle sets this; with no arguments the fragment stays in new-message mode.
	 */
	private static final String INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN = "intent_data_is_from_group_info_screen";

	/**
	 * Loader ids double as the query selector inside ZalteriaCursorLoader.
	 */
	private static final int LOAD_SMS_CONTACT = 1;

	private static final int LOAD_SMS_SEARCH_CONTACT = 2;

	/**
	 * Callbacks the recipient field uses to drive this fragment: refresh the list, drop a
	 * selection when its chip is removed, and rerun the query for typed text.
	 */
	public interface KeyPadHideListener {
		void updateList();

		void removeSelectedContact(long contactId);

		void searchText(String searchText);
	}

	/**
	 * The mode flag is always true here, so a caller wanting new-message mode passes no bundle at
	 * all.
	 */
	public static Bundle getBundle(long chatId) {
		Bundle bundle = new Bundle();
		bundle.putLong(INTENT_DATA_CHAT_ID, chatId);
		bundle.putBoolean(INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, true);
		return bundle;
	}

	private ListView mContactList;
	private MsgContactSelectionAdapter mAdapter;
	private String mSearchString = "";
	private ImageLoader mContactImgLoader;
	private RecipientEditTextView mReciEditTextView;
	private CreateMsgView mCreateMsgView;
	private ZalteriaButton mAddMore;
	private boolean mIsFromGroupScreen = false;

	/**
	 * Assigned only in add mode when the chat id resolves; in new-message mode it stays null, and
	 * CreateMsgView receives that null.
	 */
	private ZKConversation mZkChat;

	private ArrayList<Participant> mParticipants = null;
	/**
	 * Current chat members keyed by their id turned into a string, handed to the adapter once it
	 * is built.
	 */
	private HashMap<String, Participant> addedParticipantMap = new HashMap<String, Participant>();
	private String mAddMoreString = null;

	private static class ZalteriaCursorLoader extends CursorLoader {
		/**
		 * Fixed when the loader is made; restartLoader creates a new loader, so each query uses
		 * the text current at that moment.
		 */
		String mSearchString;
		int mId;

		public ZalteriaCursorLoader(Context context, int id, String searchString) {
			super(context);
			mId = id;
			mSearchString = searchString;
		}

		@Override
		public Cursor loadInBackground() {
			Cursor aCursor = null;
			ContactDatabase aContactDBService = null;
			// Any id other than the search id falls back to the same filtered contact query.
			switch (mId) {
			case LOAD_SMS_CONTACT:
				aContactDBService = ZalteriaSdk.getContactService();
				aCursor = aContactDBService
						.queryContactsByFilter(ContactDatabase.ContactFilter.ZKSameReseller);
				break;
			case LOAD_SMS_SEARCH_CONTACT:
				aCursor = InnerApiProvider.getStorageApi().queryKnownUserContactsByName(
						mSearchString);
				break;
			default:
				aContactDBService = ZalteriaSdk.getContactService();
				aCursor = aContactDBService
						.queryContactsByFilter(ContactDatabase.ContactFilter.ZKSameReseller);
				break;
			}
			return aCursor;
		}
	}

	private void addParticipants() {
		ArrayList<Participant> addList = mAdapter.getSelectedParticipants();
		// An empty selection never reaches ConversationUtils.
		if (addList.size() > 0) {
			ConversationUtils.addParticipants(addList, mZkChat, mActivity);
		}
	}

	/**
	 * In add mode the label carries the count, e.g. three selected gives the add text followed by
	 * "(3)", and the button is disabled at zero.
	 */
	private void updateAddButton() {
		int num = mAdapter.getSelctedNoOfParticipants();
		if (mIsFromGroupScreen) {
			if (num > 0) {
				mAddMore.setEnabled(true);
				mAddMore.setText(mAddMoreString + "(" + num + ")");
			} else {
				mAddMore.setText(mAddMoreString);
				mAddMore.setEnabled(false);
			}
		} else {
			// In new-message mode only counts of zero or one ask CreateMsgView to recheck,
			// covering the step between no recipient and one; larger counts change nothing.
			if (num <= 1) {
				mCreateMsgView.checkEnable();
				return;
			} else {
				return;
			}
		}
	}

	@Override
	public boolean canEnableSendButton() {
		// Reports false until the adapter exists.
		int count = 0;
		if (mAdapter != null) {
			count = mAdapter.getSelctedNoOfParticipants();
		}
		return (count > 0 ? true : false);
	}

	@Override
	public void checkAndClose() {
	}

	@Override
	public ArrayList<Participant> getParticipants() {
		return mAdapter.getSelectedParticipants();
	}

	public void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) mActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mReciEditTextView.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	public void moveToListFocus() {
		mContactList.requestFocus();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so the list and adapter already exist; the first load uses the
		// unfiltered contact query.
		super.onActivityCreated(savedInstanceState);
		mContactList.setAdapter(mAdapter);
		mContactList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Do nothing
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The adapter's pause flag is set while the list moves by touch or fling and
				// cleared once it comes to rest.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					mAdapter.setPauseWork(false);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					mAdapter.setPauseWork(true);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					mAdapter.setPauseWork(true);
					break;
				default:
					break;
				}
			}
		});
		getLoaderManager().initLoader(LOAD_SMS_CONTACT, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Without arguments the flag stays false, so args is never read in the add-mode branch
		// below.
		Bundle args = getArguments();
		if (args != null) {
			mIsFromGroupScreen = args.getBoolean(
					INTENT_DATA_IS_FROM_GROUP_INFO_SCREEN, false);
		}
		if (mIsFromGroupScreen) {
			((BaseActivity) getActivity()).setCustomTitle(AppUtils
					.getAppString(R.string.MESSAGES_add_participants_title));
			// -1 marks a missing id; that, or a chat the manager cannot find, leaves mZkChat null
			// and the member map empty.
			long chatId = args.getLong(INTENT_DATA_CHAT_ID, -1);
			if (chatId != -1) {
				mZkChat = ZalteriaSdk.getChatManager().getChat(
						chatId);
				if (mZkChat != null) {
					mParticipants = (ArrayList<Participant>) mZkChat
							.getParticipants();
					for (int i = 0; i < mParticipants.size(); i++) {
						Participant buddy = mParticipants.get(i);
						// Keys use the same string form of the id that the adapter receives
						// through setAddedParticipants.
						addedParticipantMap.put(buddy.getId() + "", buddy);
					}
				}
			}

		} else {
			((BaseActivity) getActivity()).setCustomTitle(AppUtils
					.getAppString(R.string.COMMON_new_message));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the host knows this fragment adds menu items.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		mAddMoreString = AppUtils
				.getAppString(R.string.MESSAGES_add_participants);
		// The loader and its cache are built here because onCreateView hands the loader to the
		// adapter; the memory cache size percent is set to 0.6.
		mContactImgLoader = new ImageLoader(getActivity(), 75) {
		};
		ImageCache.ImageCacheParams aCacheParam = new ImageCache.ImageCacheParams(getActivity(),
				"voca");
		aCacheParam.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(),
				aCacheParam);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg1) {
		return new ZalteriaCursorLoader(mActivity, id,
				mSearchString);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent; the fragment host attaches the returned view.
		View aContactViews = inflater.inflate(
				R.layout.msg_contact_selection_screen, null);
		mReciEditTextView = (RecipientEditTextView) aContactViews
				.findViewById(R.id.phone_retv);
		mReciEditTextView
				.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
		mContactList = (ListView) aContactViews
				.findViewById(R.id.listview_select_contacts);
		LinearLayout msgView = (LinearLayout) aContactViews
				.findViewById(R.id.create_message_view);
		mAddMore = (ZalteriaButton) aContactViews.findViewById(R.id.add_more_participant);
		RoundButtonDrawables buttonDrawables = new RoundButtonDrawables(
				mActivity);
		buttonDrawables.setBottomCorners();
		AppUtils.setBackgroundCompat(mAddMore,
				buttonDrawables.getButtonDrawable());
		ZalteriaTextView to = (ZalteriaTextView) aContactViews.findViewById(R.id.toText);
		// Relies on onAttach having set the mode: add mode hides the compose area and starts the
		// add button disabled, new-message mode hides the add button.
		if (mIsFromGroupScreen) {
			to.setText(AppUtils.getAppString(R.string.SELECTCONTACTS_add_title));
			msgView.setVisibility(View.GONE);
			mAddMore.setVisibility(View.VISIBLE);
			mAddMore.setEnabled(false);

		} else {
			to.setText(AppUtils.getAppString(R.string.SELECTCONTACTS_to));
			msgView.setVisibility(View.VISIBLE);
			mAddMore.setVisibility(View.GONE);
			mCreateMsgView = new CreateMsgView(this, aContactViews, mActivity,
					mZkChat, true);
		}
		mAddMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addParticipants();
			}
		});
		// Each tick or untick in the list is mirrored as a chip and then the button state is
		// refreshed.
		mAdapter = new MsgContactSelectionAdapter(mActivity, null, false,
				new MsgContactSelectionAdapter.OnAdaperItemClicked() {
					@Override
					public void onItemAdded(String contactName,
							String phoneNumber, long contactId) {
						mReciEditTextView.addRecipient(contactName, phoneNumber,
								contactId);
						updateAddButton();
					}

					@Override
					public void onItemRemoved(String phoneNumber, long contactId) {
						mReciEditTextView.removeRecipient(phoneNumber, contactId);
						updateAddButton();
					}
				}, this, mContactImgLoader);
		// Needs the adapter just built and the map filled earlier in onAttach.
		mAdapter.setAddedParticipants(addedParticipantMap);
		mReciEditTextView.setOnHideListener(new KeyPadHideListener() {
			@Override
			public void updateList() {
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public void removeSelectedContact(long contactId) {
				mAdapter.removeSelectedConatct(contactId);
			}

			@Override
			public void searchText(String searchText) {
				// Saved first because onCreateLoader reads the field when the restarted loader is
				// built; empty text returns to the full list, any other text runs the name search.
				mSearchString = searchText;
				if (TextUtils.isEmpty(searchText)) {
					getLoaderManager().restartLoader(LOAD_SMS_CONTACT, null,
							MsgContactSelectionFragment.this);
				} else {
					getLoaderManager().restartLoader(LOAD_SMS_SEARCH_CONTACT,
							null, MsgContactSelectionFragment.this);
				}
			}
		});
		return aContactViews;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mCreateMsgView != null) {
			mCreateMsgView.onDestroy();
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A result arriving with no view skips the swap.
		if (mContactList != null) {
			mAdapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		// Drops the cursor the loader is about to release, so the adapter holds none.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The host activity is assumed to be a BaseActivity with a support action bar.
		super.onViewCreated(view, savedInstanceState);
		((BaseActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		((BaseActivity) getActivity()).getSupportActionBar().setIcon(
				AppUtils.getAppResources().getDrawable(
						R.drawable.statusbar_icon));
	}
}
