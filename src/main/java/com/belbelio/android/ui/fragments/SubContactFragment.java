/*
 * Shows a contact list for one of four screens (all, free, international or one group) and keeps
 * it in step with the contact data. onAttach reads the screen and group id from the arguments, and
 * onCreate sets up the SDK listener and the image loader. onCreateView and onViewCreated build the
 * views and adapters, then onActivityCreated starts the loader that matches the screen. Each
 * finished cursor is scanned into alphabetical sections and handed to either a sectioned adapter
 * with an index strip or a plain adapter. Search text, SDK contact events, local broadcasts and
 * pull-to-refresh all restart a loader; events that arrive while paused wait until onResume.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callator.android.R;
import com.belbelio.android.VocaApplication;
import com.belbelio.android.callbacks.UserCreditListener;
import com.belbelio.android.core.AppSettings;
import com.belbelio.android.ui.DefaultScreenResolver;
import com.belbelio.android.ui.activity.MainActivity;
import com.belbelio.android.ui.adapter.ContactsGroupListAdapter;
import com.belbelio.android.ui.adapter.ContactsListAdapter;
import com.belbelio.android.ui.adapter.DictionaryAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter;
import com.belbelio.android.ui.adapter.SimpleSectionedListAdapter.Section;
import com.belbelio.android.util.AnalyticsTracker;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.util.image.ImageCache;
import com.belbelio.android.util.image.ImageLoader;
import com.belbelio.android.widget.FastSearchListView;
import com.belbelio.android.widget.MultiSwipeRefreshLayout;
import com.belbelio.android.widget.ZalteriaAlphaGridView;
import com.belbelio.android.widget.ZalteriaButton;
import com.belbelio.android.widget.ZalteriaEditText;
import com.belbelio.android.widget.ZalteriaListView;
import com.belbelio.android.widget.ZalteriaTextView;
import com.zalteria.sdk.android.Contact;
import com.zalteria.sdk.android.ContactEntry;
import com.zalteria.sdk.android.ContactService;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.internal.innerapi.ChatEntry;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment itself is the loader callback and the listener for the two list adapters, the index
 * strip and the letter grid, so those objects are all handed `this` rather than separate listener
 * objects.
 */
public class SubContactFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, UserCreditListener, ContactsGroupListAdapter.GroupItemSelectedListener,
		ContactsListAdapter.ContactItemSelectedListener, FastSearchListView.OnSectionMoveListener, ZalteriaAlphaGridView.OnAlphaClickListener {

	private static final String TAG = SubContactFragment.class.getSimpleName();

	/**
	 * Argument key for the group id; getBundle writes it and onAttach reads it back.
	 */
	public static final String GROUPID = "groupId";

	/**
	 * Stays -1 when no id was passed; it is read only by the group loader, the group call path and
	 * the edit-group intent.
	 */
	private long groupId = -1;

	/**
	 * Delay in milliseconds before RUNNABLE_TO_HIDE_ALPHA hides the letter grid that showAlpha
	 * opened.
	 */
	private static final int HIDE_APLHA_PROTECTION_TIME = 1750;
	
	private MultiSwipeRefreshLayout mSwipeRefreshLayout;

	private ImageLoader mContactImgLoader;

	private static final boolean DBG = false;

	public static final String INTENT_TITLE = "title";
	public static final String INTENT_SCREEN = "screen";

	/**
	 * The first four ids map one to one onto CONTACT_SCREEN values in initData, resetData and the
	 * text watcher, and id 5 serves search on every screen. The code uses 0 to mean "no loader",
	 * so none of these ids may be 0.
	 */
	private static final int LOADER_ID_ALL_CONTACTS = 1;
	private static final int LOADER_ID_FREE_CONTACTS = 2;
	private static final int LOADER_ID_INTERNATIONAL_CONTACTS = 3;
	private static final int LOADER_ID_GROUP_CONTACTS = 4;
	private static final int LOADER_ID_SEARCH_CONTACTS = 5;
	
	private TextView mViewStubProgress;
	private TextView mViewStubText;

	private Handler mHandler;

	private ZalteriaEditText mSearchView;
	private ZalteriaListView mZalteriaListView;

	private ContactsListAdapter mContactAdapter;
	private ContactsGroupListAdapter mContactsGroupListAdapter;
	private RelativeLayout mCreditBannerView;
	private LinearLayout mCreditView;
	private ZalteriaButton mCreditAddBtn;
	private Cursor mContactCursor;
	private LinearLayout mSearchLayout;
	private LinearLayout mAlphaLayout;
	private ZalteriaButton mCancelButton;
	private FastSearchListView mDictionaryIndexList;
	private View contactScreenGrouplayout;
	private ZalteriaAlphaGridView mAlphaGridView;

	/**
	 * Filled in onLoadFinished: each section holds a title letter and the cursor position of the
	 * first row filed under it. getSectionPosition searches this list.
	 */
	private List<Section> mSections;

	/**
	 * True only while the sectioned adapter is in use, so hideAlphaView knows whether to bring the
	 * index strip back.
	 */
	private boolean mNeedToShowDictionary;

	private SimpleSectionedListAdapter mParentAdapter;

	/**
	 * Set in onAttach from the arguments and left null when there are none.
	 */
	private CONTACT_SCREEN mCurrentScreen;

	/**
	 * Set by makeCall so the next onResume refreshes the credit once after the call screen
	 * returns.
	 */
	private boolean mIsFromCall;

	private View mGrayedOutView;

	/**
	 * Becomes true after the first showAlpha. On small screens onCreate sets it up front, so the
	 * grid is never shown there.
	 */
	private boolean mIsAlphaShown = false;

	/**
	 * Starts true so that contact events arriving before the first onResume are deferred instead
	 * of reloading early.
	 */
	private boolean mIsViewPaused = true;

	public enum CONTACT_SCREEN {
		ALL, INTERNATIONAL, FREE, GROUP
	};

	public enum ROW_ITEM {
		FREE, MESSAGE, PSTN, DETAIL
	};

	/**
	 * Set when the edit-group screen is opened. The "group" broadcast or onResume clears it, and
	 * whichever runs first reloads the members.
	 */
	private boolean needToUpdateForGroup = false;

	/**
	 * Registered only from the edit-group menu item. It restarts the group loader if one exists
	 * and otherwise creates it, then clears the flag so onResume does not reload a second time.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LoaderManager manager = getLoaderManager();
			if (manager.getLoader(LOADER_ID_GROUP_CONTACTS) != null) {
				manager.restartLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
			} else {
				manager.initLoader(LOADER_ID_GROUP_CONTACTS, null, SubContactFragment.this);
			}
			needToUpdateForGroup = false;
		}
	};

	/**
	 * Records a contact change seen while paused; onResume consumes it and reloads once.
	 */
	private boolean mHasContactsChangedEvent;

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootview = inflater.inflate(R.layout.contacts_screen, null);

		// init swipe refresh views
		mSwipeRefreshLayout = (MultiSwipeRefreshLayout) rootview.findViewById(R.id.swiperefresh);
		// Only the contact list counts as a swipeable child for pull-to-refresh.
		mSwipeRefreshLayout.setSwipeableChildren(R.id.contact_screen_list);
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// reloadContacts gives no completion callback here, so the spinner is stopped
				// after a fixed 3000 ms and the adapter is redrawn. Fresh rows arrive separately
				// through the contacts listener.
				ZalteriaSdk.getContactService().reloadContacts();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mSwipeRefreshLayout != null) {
							mSwipeRefreshLayout.setRefreshing(false);
						}
						if (null != mContactAdapter) {
							mContactAdapter.notifyDataSetChanged();
						}
					}
				}, 3000);
			}
		});

		mSearchView = (ZalteriaEditText) rootview.findViewById(R.id.search_edittext);

		mAlphaGridView = (ZalteriaAlphaGridView) rootview.findViewById(R.id.alpha_grid);
		mAlphaGridView.setOnItemClickListener(this);

		mAlphaLayout = (LinearLayout) rootview.findViewById(R.id.alpha_layout);
		mAlphaLayout.setVisibility(View.GONE);

		mCancelButton = (ZalteriaButton) rootview.findViewById(R.id.btn_cancel);
		mSearchLayout = (LinearLayout) rootview.findViewById(R.id.searchView);

		mZalteriaListView = (ZalteriaListView) rootview.findViewById(R.id.contact_screen_list);
		mZalteriaListView.setSwipeMode(3);
		mZalteriaListView.setSwipeActionLeft(0);
		// The swipe offset is the screen width in pixels minus the delete button width. For
		// example, 360 dp at density 2 gives 720 px, and minus a 160 px button that is an offset
		// of 560.
		float swipeOffsetLeft = AppUtils.dpToPx(AppUtils.getScreenWidthDp()) - AppUtils.getAppResources().getDimension(R.dimen.list_item_delete_btn_width);
		mZalteriaListView.setOffsetLeft(swipeOffsetLeft);

		mZalteriaListView.setAnimationTime(200L);
		mZalteriaListView.setScrollStateListener(new ZalteriaListView.ScrollStateListener() {

			// While the list moves by touch or fling, both adapters are told to pause and they
			// resume on idle. Both must already exist, which holds because onViewCreated creates
			// them before any scrolling.
			@Override
			public void scrollStateTouchScroll() {
				mContactAdapter.listMoving();
				mContactsGroupListAdapter.setPauseWork(true);
			}

			@Override
			public void scrollStateIdle() {
				mContactAdapter.listMovingStoped();
				mContactsGroupListAdapter.setPauseWork(false);
			}

			@Override
			public void scrollStateFling() {
				mContactAdapter.listMoving();
				mContactsGroupListAdapter.setPauseWork(true);
			}
		});
		mDictionaryIndexList = (FastSearchListView) rootview.findViewById(R.id.list_dictionary);

		mCreditBannerView = (RelativeLayout) rootview.findViewById(R.id.creditBannerView);
		// The banner container is visible but the credit view inside it starts hidden, and
		// onResume hides it again on every resume.
		mCreditBannerView.setVisibility(View.VISIBLE);

		mCreditView = (LinearLayout) rootview.findViewById(R.id.home_credit_view);
		mCreditView.setVisibility(View.GONE);

		mCreditAddBtn = (ZalteriaButton) rootview.findViewById(R.id.btnAdd);
		mCreditAddBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCreditFragment();
			}
		});

		mGrayedOutView = rootview.findViewById(R.id.list_gray);
		return rootview;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The adapters are built here because they need mCurrentScreen from onAttach and
		// mContactImgLoader from onCreate. mParentAdapter wraps mContactAdapter and receives its
		// sections later in onLoadFinished, and the index strip reads from mParentAdapter.
		mContactAdapter = new ContactsListAdapter(mActivity, null, true, mCurrentScreen, this);

		mContactsGroupListAdapter = new ContactsGroupListAdapter(mActivity, null, true, this, mContactImgLoader);
		mParentAdapter = new SimpleSectionedListAdapter(mActivity, mContactAdapter);
		mDictionaryIndexList.setAdapter(new DictionaryAdapter(mActivity, 0, mParentAdapter));
		mDictionaryIndexList.setListSeectionListoner(this);
		mDictionaryIndexList.setVisibility(View.GONE);

		contactScreenGrouplayout = view.findViewById(R.id.contact_screen_grouplayout);

		// Runs before any load so the progress text is in place while the first cursor is fetched.
		initViewStub(view);

		// Only non-group screens get the invite footer row.
		if (mCurrentScreen != CONTACT_SCREEN.GROUP) {
			LayoutInflater vi = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View footerView = vi.inflate(R.layout.list_invite_more_footer, null, false);
			mZalteriaListView.addFooterView(footerView);
			footerView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showInviteMoreDialog();
				}
			});
		}

		mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus enters search mode: cancel button and gray overlay on, index strip
				// and letter grid off. Losing focus changes nothing; only the cancel button leaves
				// search mode.
				if (hasFocus) {
					mCancelButton.setVisibility(View.VISIBLE);
					mGrayedOutView.setVisibility(View.VISIBLE);
					mDictionaryIndexList.setVisibility(View.GONE);

					if (mAlphaLayout.getVisibility() == View.VISIBLE) {
						mAlphaLayout.setVisibility(View.GONE);
					}

				}

			}
		});

		mSearchView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// When both count and before are 0, nothing was inserted or removed, so no reload
				// happens.
				if (count != 0 || before != 0) {
					LoaderManager manager = getLoaderManager();

					int loaderId = 0;
					// Empty text goes back to the screen's own loader and shows the overlay, while
					// any text switches to the search loader and hides it. restartLoader makes
					// onCreateLoader build a new loader that reads the current text, so typing "a"
					// and then "an" runs two searches.
					if (TextUtils.isEmpty(s)) {
						loaderId = mCurrentScreen == CONTACT_SCREEN.ALL ? LOADER_ID_ALL_CONTACTS : (mCurrentScreen == CONTACT_SCREEN.FREE ? LOADER_ID_FREE_CONTACTS : (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL ? LOADER_ID_INTERNATIONAL_CONTACTS
								: (mCurrentScreen == CONTACT_SCREEN.GROUP ? LOADER_ID_GROUP_CONTACTS : 0)));
						mGrayedOutView.setVisibility(View.VISIBLE);
					} else {
						mGrayedOutView.setVisibility(View.GONE);
						loaderId = LOADER_ID_SEARCH_CONTACTS;
					}
					manager.restartLoader(loaderId, null, SubContactFragment.this);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The group screen has no search bar, and its group header starts invisible with the group
		// actions removed.
		if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			mSearchLayout.setVisibility(View.GONE);
			contactScreenGrouplayout.setVisibility(View.INVISIBLE);
			((LinearLayout) view.findViewById(R.id.group_actions)).setVisibility(View.GONE);

			((LinearLayout) view.findViewById(R.id.contact_screen_groupchat)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			((LinearLayout) view.findViewById(R.id.contact_screen_conferencecall)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mZalteriaListView != null) {
					if (mSearchView != null) {
						// If the text was not empty, clearing it fires the watcher, which restarts
						// the screen's own loader and shows the overlay; the overlay is hidden
						// again at the end of this handler.
						mSearchView.setText("");
					}
					mCancelButton.setVisibility(View.GONE);
					hideKeyBoard();
					if (mViewStubText != null && mViewStubText.getVisibility() == View.VISIBLE) {
						mViewStubText.setVisibility(View.GONE);
					}

					// Uses the same rule as onLoadFinished, where more than 30 rows picks the
					// sectioned adapter and index strip. A closed or missing cursor falls back to
					// the plain adapter.
					if (mContactCursor != null && !mContactCursor.isClosed() && mContactCursor.getCount() > 30 && mParentAdapter != null) {
						if (mDictionaryIndexList != null) {
							mDictionaryIndexList.setVisibility(View.VISIBLE);
						}
						mZalteriaListView.setAdapter(mParentAdapter);

					} else {
						if (mDictionaryIndexList != null) {
							mDictionaryIndexList.setVisibility(View.GONE);
						}
						if (mContactAdapter != null) {
							mZalteriaListView.setAdapter(mContactAdapter);
						}
					}
					mZalteriaListView.setVisibility(View.VISIBLE);
					mZalteriaListView.requestFocus();
					if (mGrayedOutView != null) {
						mGrayedOutView.setVisibility(View.GONE);
					}
				}
			}
		});

	}

	/**
	 * Builds the arguments that onAttach reads back. The enum is stored as a Serializable.
	 */
	public static Bundle getBundle(String title, CONTACT_SCREEN screen, long groupId) {
		Bundle args = new Bundle();
		args.putString(INTENT_TITLE, title);
		args.putLong(GROUPID, groupId);
		args.putSerializable(INTENT_SCREEN, screen);

		return args;
	}

	public void resetSearch() {

		// Does nothing until all three views exist, which is after onCreateView. Clearing the text
		// also reloads the list through the text watcher.
		if (mCancelButton != null && mSearchView != null && mGrayedOutView != null) {
			hideKeyBoard();
			mSearchView.setText("");
			mGrayedOutView.setVisibility(View.GONE);
			mCancelButton.setVisibility(View.GONE);
		}
	}

	public int getSectionPosition(String letter) {
		int result = 0;
		if (mSections != null) {
			for (int i = 0; i < mSections.size(); i++) {
				Section section = mSections.get(i);
				if (section.getTitle().equalsIgnoreCase(letter)) {
					result = section.getSectionPosition();
					break;
				}
			}
		}

		return result;
	}

	/**
	 * Needs mSearchView to be set, since its window token identifies the keyboard's window.
	 */
	private void hideKeyBoard() {
		if (mActivity != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * The progress text stays visible until the first load finishes, and the message text is
	 * hidden until onLoadFinished picks a message.
	 */
	private void initViewStub(View view) {
		ViewStub emptyViewStub = (ViewStub) view.findViewById(android.R.id.empty);
		View emptyView = emptyViewStub.inflate();

		mViewStubProgress = (TextView) emptyView.findViewById(R.id.contact_screen_viewstub_progress);
		mViewStubText = (TextView) emptyView.findViewById(R.id.contact_screen_viewstub_text);

		mZalteriaListView.setEmptyView(emptyViewStub);

		mViewStubText.setVisibility(View.GONE);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Registered on the application context here and unregistered in onDetach. The arguments
		// are read here so the screen is known before onCreate and onCreateView run.
		LocalBroadcastManager.getInstance(VocaApplication.getInstance()).registerReceiver(mZalteriaNewContactReceiver, new IntentFilter("com.belbelio._new_contact"));

		Bundle args = getArguments();
		if (args != null) {
			mCurrentScreen = (CONTACT_SCREEN) args.getSerializable(INTENT_SCREEN);
			groupId = args.getLong(GROUPID, -1);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		LocalBroadcastManager.getInstance(VocaApplication.getInstance()).unregisterReceiver(mZalteriaNewContactReceiver);
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mMessageReceiver);

	}

	@Override
	public void updateList() {
		resetData();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor contactCursor) {
		// Nothing is updated until the list and the empty-state text exist.
		if (mZalteriaListView != null && mViewStubText != null) {

			if (mViewStubProgress != null) {
				mViewStubProgress.setVisibility(View.GONE);
			}
			if (contactCursor != null && contactCursor.getCount() > 0) {
				mViewStubText.setVisibility(View.GONE);
				// Group members use the group adapter and never show the index strip or sections.
				if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
					if (mContactsGroupListAdapter == null) {
						return;
					}
					mZalteriaListView.setAdapter(mContactsGroupListAdapter);

					if (mDictionaryIndexList != null) {
						mDictionaryIndexList.setVisibility(View.GONE);
					}
					mContactsGroupListAdapter.swapCursor(contactCursor);
					mContactCursor = contactCursor;
				} else {
					// Walks the cursor once. A label whose first character is an indexed letter
					// opens a new section whenever that letter differs from the previous one, and
					// any other label counts as a special character. For example, the labels Anna,
					// Alex, Bob and 3D give A@0 and B@2, and then the "#" step below adds #@0 at
					// the front, so the grid string is "AB#".
					mNeedToShowDictionary = false;
					mSections = new ArrayList<Section>();
					contactCursor.moveToFirst();
					String sectionHeader = "";
					boolean isSpecialCharacterFound = false;
					StringBuffer alphaBuffer = new StringBuffer();
					List<String> dictionaryIndex = DictionaryAdapter.getDictionaryIndex();
					while (!contactCursor.isAfterLast()) {
						// International rows come from a different query, so they are read through
						// the storage API, while the other screens use the contact service.
						ContactEntry contactEntry = mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL ? InnerApiProvider.getStorageApi().readContact(contactCursor) : ZalteriaSdk.getContactService().contactFromCursor(contactCursor);
						if (contactEntry != null) {
							String currentLabel = contactEntry.getLabel();
							if (!TextUtils.isEmpty(currentLabel)) {
								Character firstCharacter = currentLabel.charAt(0);
								if (Character.isLetter(firstCharacter)) {
									String currentLetter = String.valueOf(firstCharacter).toUpperCase();
									if (dictionaryIndex.contains(currentLetter)) {
										if (currentLetter != null && !currentLetter.equalsIgnoreCase(sectionHeader)) {
											mSections.add(new Section(contactCursor.getPosition(), currentLetter));
											alphaBuffer.append(currentLetter);
											sectionHeader = currentLetter;
										}
									} else {
										isSpecialCharacterFound = true;
									}
								} else {
									isSpecialCharacterFound = true;
								}
							}
						}
						contactCursor.moveToNext();
					}
					// Labels not starting with an indexed letter are grouped under "#"
					if (isSpecialCharacterFound) {
						alphaBuffer.append("#");
						// "#" goes first in the section list, at position 0, but last in the
						// letter grid string.
						mSections.add(0, new Section(0, "#"));
					}
					mAlphaGridView.setItems(alphaBuffer.toString());
					// showAlpha opens the grid only on the first load. Its result keeps the index
					// strip hidden while the grid covers the list, and hideAlphaView shows the
					// strip later.
					boolean isCoveredByAlphaView = showAlpha();
					// More than 30 rows uses the sectioned adapter and index strip: 31 rows gets
					// sections, 30 gets the plain adapter.
					if (contactCursor.getCount() > 30 && mParentAdapter != null) {
						Section[] sectionsObject = new Section[mSections.size()];
						sectionsObject = mSections.toArray(sectionsObject);
						if (sectionsObject != null) {
							mParentAdapter.setSections(sectionsObject);
							mZalteriaListView.setAdapter(mParentAdapter);
							if (mDictionaryIndexList != null) {
								mNeedToShowDictionary = true;
								if (!isCoveredByAlphaView) {
									mDictionaryIndexList.setVisibility(View.VISIBLE);

								}

							}

						} else {
							if (mContactAdapter == null) {
								return;
							}
							mZalteriaListView.setAdapter(mContactAdapter);
						}
					} else {
						if (mContactAdapter == null) {
							return;
						}
						mZalteriaListView.setAdapter(mContactAdapter);
						if (mDictionaryIndexList != null) {
							mDictionaryIndexList.setVisibility(View.GONE);
						}
					}
					// Kept so the cancel button can check the row count without a reload.
					mContactCursor = contactCursor;
				}
			} else {
				// Empty or null cursor: the index strip is hidden, and on the group screen the
				// header is too.
				if (mCurrentScreen == CONTACT_SCREEN.GROUP && contactScreenGrouplayout != null) {
					contactScreenGrouplayout.setVisibility(View.INVISIBLE);
				}
				if (mDictionaryIndexList != null) {
					mDictionaryIndexList.setVisibility(View.GONE);
				}

			}
			// On the group screen the add-contacts message is set and shown after every load,
			// whatever the row count.
			if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
				mViewStubText.setText(AppUtils.getAppString(R.string.CONTACTS_add_contacts_to_list));
				mViewStubText.setVisibility(View.VISIBLE);

			}
			// A search load shows the no-results text after every search load, whatever the row
			// count.
			if (loader.getId() == LOADER_ID_SEARCH_CONTACTS) {
				mViewStubText.setVisibility(View.VISIBLE);
				mViewStubText.setText(AppUtils.getAppString(R.string.CONTACTS_search_no_results));
			}
			// The contact adapter receives every new cursor, including the one the sectioned
			// adapter wraps.
			if (mContactAdapter != null) {
				mContactAdapter.swapCursor(contactCursor);
			}

		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor when the loader resets, so the adapter stops reading from it.
		mContactAdapter.swapCursor(null);
	}

	/**
	 * CursorLoader subclass whose loadInBackground queries the SDK instead of a content provider,
	 * picking the query by loader id. Each constructor takes only what its id needs. Search text
	 * is fixed when the loader is built, which is why each text change restarts the loader.
	 */
	private static class ContactCursorLoader extends CursorLoader {
		private int id;
		private CONTACT_SCREEN currentScreen;

		private long groupId;
		private String searchText;

		public ContactCursorLoader(int loaderId, long groupId, Context context) {
			super(context);
			id = loaderId;
			this.groupId = groupId;
		}

		public ContactCursorLoader(int loaderId, String text, Context context, CONTACT_SCREEN screen) {
			super(context);
			id = loaderId;
			searchText = text;
			currentScreen = screen;
		}

		public ContactCursorLoader(int loaderId, Context context) {
			super(context);
			id = loaderId;
		}

		@Override
		protected void onStartLoading() {
			super.onStartLoading();
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			// An unknown id yields a null cursor.
			switch (id) {
			case LOADER_ID_ALL_CONTACTS:
				cursor = ZalteriaSdk.getContactService().queryAllContacts();
				break;
			case LOADER_ID_FREE_CONTACTS:
				cursor = ZalteriaSdk.getContactService().queryKnownUserContacts();
				break;
			case LOADER_ID_INTERNATIONAL_CONTACTS:
				cursor = InnerApiProvider.getStorageApi().queryInternationalContacts();
				break;
			case LOADER_ID_GROUP_CONTACTS:
				cursor = InnerApiProvider.getStorageApi().queryGroupMembers(groupId);
				break;
			case LOADER_ID_SEARCH_CONTACTS:
				// Search depends on the screen: an international name query, a filter limited to
				// free users, or a plain name search for every other screen.
				if (currentScreen == CONTACT_SCREEN.INTERNATIONAL) {
					cursor = InnerApiProvider.getStorageApi().queryInternationalContactsByName(searchText);
				} else if (currentScreen == CONTACT_SCREEN.FREE) {
					cursor = ZalteriaSdk.getContactService().searchContactsByFilter(ContactService.ContactFilter.ZKUser, searchText);
				} else {
					cursor = ZalteriaSdk.getContactService().queryContactsByName(searchText);
				}
				break;
			default:
				break;
			}
			return cursor;
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ids not listed give a null loader.
		ContactCursorLoader cursorLoader = null;
		switch (id) {
		case LOADER_ID_ALL_CONTACTS:
			cursorLoader = new ContactCursorLoader(LOADER_ID_ALL_CONTACTS, mActivity);
			break;
		case LOADER_ID_FREE_CONTACTS:
			cursorLoader = new ContactCursorLoader(LOADER_ID_FREE_CONTACTS, mActivity);
			break;
		case LOADER_ID_INTERNATIONAL_CONTACTS:
			cursorLoader = new ContactCursorLoader(LOADER_ID_INTERNATIONAL_CONTACTS, mActivity);
			break;
		case LOADER_ID_GROUP_CONTACTS:
			cursorLoader = new ContactCursorLoader(LOADER_ID_GROUP_CONTACTS, groupId, mActivity);
			break;
		case LOADER_ID_SEARCH_CONTACTS:
			// The text is read at creation, so the loader searches for whatever the field holds at
			// restart time.
			String searchText = mSearchView.getText().toString();
			cursorLoader = new ContactCursorLoader(LOADER_ID_SEARCH_CONTACTS, searchText, mActivity, mCurrentScreen);
			break;
		}
		return cursorLoader;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables onCreateOptionsMenu, which inflates a menu only on the group screen.
		setHasOptionsMenu(true);
		// Main-looper handler used only to post the delayed hide of the letter grid.
		mHandler = new Handler(Looper.getMainLooper());

		// Added here and removed in onDestroy, so the listener lives for the fragment's whole
		// lifetime.
		ZalteriaSdk.getContactService().addContactsListener(onContactsChangedListener);

		// Shared with the group adapter in onViewCreated. Its image cache is attached through the
		// activity's fragment manager with a memory share of 0.6.
		mContactImgLoader = new ImageLoader(getActivity(), 75) {
		};

		final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), "voca");
		cacheParams.setMemCacheSizePercent(0.6f);
		mContactImgLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

		// Small screens mark the grid as already shown so showAlpha never opens it.
		boolean needAlpha = canShowAlphaView();
		if (!needAlpha) {
			mIsAlphaShown = true;
		}

	}

	private final ContactService.ContactsListener onContactsChangedListener = new ContactService.ContactsListener() {
		@Override
		public void onContactsChanged() {
			doWhenContactsChanged();
		}
	};

	private void doWhenContactsChanged() {
		// The SDK may report from any thread, so the work hops to the UI thread. It reloads at
		// once when resumed and otherwise leaves a flag for onResume. Requires the fragment to be
		// attached, since getActivity is used.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsViewPaused) {
					mHasContactsChangedEvent = true;
				} else {
					resetData();
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initData();
	}

	/**
	 * on user select receiver , use freecall or pstn call .
	 * 
	 * @param name
	 * @param number
	 * @param isFree
	 */
	private void makeCall(String name, String number, boolean isFree) {
		// Set before the call starts so onResume can refresh the credit afterwards.
		mIsFromCall = true;
		AppUtils.startCall(mActivity, number, name, isFree);
		AnalyticsTracker.logCallAttempt(isFree, "Contacts");
	}

	private void makeCallFromGroup(ChatEntry chatEntry, boolean isFree) {
		// Group calls first store the group id in MainActivity. The entry's description is passed
		// as the name and its title as the number.
		if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			if (mActivity instanceof MainActivity) {
				((MainActivity) mActivity).setContactGroupId(groupId);
			}
		}
		makeCall(chatEntry.getDescription(), chatEntry.getTitle(), isFree);
	}

	/**
	 * initLoader reuses an existing loader and its last result, whereas resetData uses
	 * restartLoader to force a fresh query. This runs from onActivityCreated.
	 */
	public void initData() {
		LoaderManager manager = getLoaderManager();
		int loaderId = 0;
		if (mCurrentScreen == CONTACT_SCREEN.ALL) {
			loaderId = LOADER_ID_ALL_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
			loaderId = LOADER_ID_FREE_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
			loaderId = LOADER_ID_INTERNATIONAL_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			loaderId = LOADER_ID_GROUP_CONTACTS;
		}
		if (loaderId != 0) {
			manager.initLoader(loaderId, null, this);
		}
	}

	private void resetData() {
		LoaderManager manager = getLoaderManager();
		int loaderId = 0;
		if (mCurrentScreen == CONTACT_SCREEN.ALL) {
			loaderId = LOADER_ID_ALL_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.FREE) {
			loaderId = LOADER_ID_FREE_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.INTERNATIONAL) {
			loaderId = LOADER_ID_INTERNATIONAL_CONTACTS;
		} else if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			loaderId = LOADER_ID_GROUP_CONTACTS;
		}

		if (loaderId != 0) {
			manager.restartLoader(loaderId, null, this);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 is the edit-group screen started from the options menu; an OK result
		// with data redraws the group adapter.
		if (resultCode == Activity.RESULT_OK && null != data) {
			switch (requestCode) {
			case 100:
				if (null != mContactsGroupListAdapter) {
					mContactsGroupListAdapter.notifyDataSetChanged();
				}

				break;
			}

		}

	}

	@Override
	public void sendMessage(ContactEntry contact) {
		if (contact != null) {
			List<Contact> zalteriaContacts = ZalteriaSdk.getContactService().getContactNumbers(contact);
			if (zalteriaContacts != null) {
				Contact zalteriaContact = null;
				for (Contact thisContact : zalteriaContacts) {
					if (thisContact.isVerified()) {
						zalteriaContact = thisContact;
						break;
					}
				}

				if (zalteriaContact != null) {
					AppUtils.openChat(mActivity, contact.getId(), contact.getLabel(), zalteriaContact.getNumber());
				}
			}
		}
	}

	@Override
	public void makeFreeCalls(ContactEntry contact) {
		if (contact != null) {
			List<Contact> zalteriaContacts = ZalteriaSdk.getContactService().getContactNumbers(contact);
			if (zalteriaContacts != null) {
				Contact zalteriaContact = null;
				for (Contact thisContact : zalteriaContacts) {
					if (thisContact.isVerified()) {
						zalteriaContact = thisContact;
						break;
					}
				}
				if (zalteriaContact != null) {
					makeCall(contact.getLabel(), zalteriaContact.getNumber(), false);
				}
			}
		}
	}

	@Override
	public void makeCall(ChatEntry chatEntry, boolean isFreeCall) {
		makeCallFromGroup(chatEntry, isFreeCall);
	}

	/**
	 * Registered on the application context in onAttach and unregistered in onDetach. It shares
	 * the deferral logic of the SDK listener.
	 */
	BroadcastReceiver mZalteriaNewContactReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			doWhenContactsChanged();
		}
	};

	/**
	 * Compared with the item's order, not its id.
	 */
	private static final int MENU_ADD_OR_EDIT_GROUP = 0;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			inflater.inflate(R.menu.menu_contact_detail, menu);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns false so the activity handles it. Any other item with order 0 opens the
		// edit-group screen, registers the "group" receiver and sets the reload flag, and every
		// non-home item returns true.
		boolean isNotHomeButton = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			isNotHomeButton = false;
			break;
		}
		if (isNotHomeButton) {
			switch (item.getOrder()) {
			case MENU_ADD_OR_EDIT_GROUP:
				Intent intent = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_HOME_EDIT_GROUP_ACTIVITY));
				intent.putExtras(HomeEditGroupFragment.getBundle(groupId));
				startActivityForResult(intent, 100);
				LocalBroadcastManager.getInstance(mActivity).registerReceiver(mMessageReceiver, new IntentFilter("group"));
				needToUpdateForGroup = true;
				break;
			}
		}
		return isNotHomeButton;
	}

	@Override
	public void setUserCredit(final float credit, final String currencySign) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (!(credit > 2) && !TextUtils.isEmpty(currencySign)) {
						long creditValue = (long) credit;
					}
				}
			});
		}

	}

	/**
	 * Casts to MainActivity, switches to the credits screen and refreshes the navigation list.
	 */
	private void startCreditFragment() {
		if (mActivity != null) {
			((MainActivity) mActivity).selectItem(DefaultScreenResolver.ID_CREDITS_FRAGMENT, AppUtils.getAppString(R.string.MENU_credits), false);
			((MainActivity) mActivity).updateNavigationList();
		}
	}

	/**
	 * Fills the banner texts, hides the credit view, pushes the index strip down 125 dp so it sits
	 * below the banner, and slides the banner in.
	 */
	private void startCreditLowAnimation(String creditBalanceStr, String creditLowStr) {
		ZalteriaTextView creditBalanceText = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.tvAvailableAmount);
		ZalteriaTextView lowCreditText = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.credit_message);

		creditBalanceText.setText(creditBalanceStr);
		lowCreditText.setText(creditLowStr);
		mCreditView.setVisibility(View.GONE);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDictionaryIndexList.getLayoutParams();
		lp.topMargin = (int) AppUtils.dpToPx(125);
		mDictionaryIndexList.setLayoutParams(lp);
		AppUtils.slideInFromTop(mCreditBannerView);
	}

	/**
	 * Variant that shows only the get-credit button in the banner and applies the same 125 dp
	 * shift to the index strip.
	 */
	private void startSASCreditLow() {
		mCreditView.setVisibility(View.VISIBLE);
		ZalteriaTextView creditBalanceText = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.tvAvailableAmount);
		ZalteriaTextView creditMessage = (ZalteriaTextView) mCreditBannerView.findViewById(R.id.credit_message);
		ZalteriaButton creditAddButton = (ZalteriaButton) mCreditBannerView.findViewById(R.id.btnAdd);
		ZalteriaButton getCreditText = (ZalteriaButton) mCreditBannerView.findViewById(R.id.first_time_button);

		creditBalanceText.setVisibility(View.GONE);
		creditMessage.setVisibility(View.GONE);
		creditAddButton.setVisibility(View.GONE);
		getCreditText.setVisibility(View.VISIBLE);
		getCreditText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startCreditFragment();
			}
		});
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mDictionaryIndexList.getLayoutParams();
		lp.topMargin = (int) AppUtils.dpToPx(125);
		mDictionaryIndexList.setLayoutParams(lp);
		AppUtils.slideInFromTop(mCreditBannerView);

	}

	@Override
	public void closeOpenedItem() {
		// Closes any row left swiped open.
		mZalteriaListView.closeOpenedItems();
	}

	@Override
	public boolean hasOpenedItem() {
		if (mZalteriaListView.isSwipeOpen())
			return true;
		else
			return false;
	}

	@Override
	public void onMove(int position) {
		mZalteriaListView.setSelection(position);
	}

	/**
	 * Kept as one instance so the same runnable is posted to mHandler each time.
	 */
	private final Runnable RUNNABLE_TO_HIDE_ALPHA = new Runnable() {

		@Override
		public void run() {
			hideAlphaView();

		}
	};

	/**
	 * Hides the letter grid. When the sectioned adapter is active, it brings back the index strip
	 * and clears the overlay.
	 */
	private void hideAlphaView() {
		mAlphaLayout.setVisibility(View.GONE);
		if (mNeedToShowDictionary) {
			mDictionaryIndexList.setVisibility(View.VISIBLE);
			mGrayedOutView.setVisibility(View.GONE);
		}
	}

	/**
	 * One-shot: only the first call opens the grid and schedules its hide after 1750 ms, and every
	 * later call hides it. The return value tells the caller whether the list is covered.
	 */
	private boolean showAlpha() {
		boolean isCcoveredByAlphaView = false;
		if (!mIsAlphaShown) {
			mIsAlphaShown = true;
			isCcoveredByAlphaView = true;
			mAlphaLayout.setVisibility(View.VISIBLE);
			mHandler.postDelayed(RUNNABLE_TO_HIDE_ALPHA, HIDE_APLHA_PROTECTION_TIME);
		} else {
			isCcoveredByAlphaView = false;
			mAlphaLayout.setVisibility(View.GONE);

		}
		return isCcoveredByAlphaView;
	}

	private boolean canShowAlphaView() {
		boolean needAlpha = false;
		// Masks out the size bits of screenLayout; only SMALL turns the grid off.
		switch (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			needAlpha = false;
			break;
		default:
			needAlpha = true;
			break;
		}
		return needAlpha;
	}

	@Override
	public void onClickAlpha(String letter) {
		// Jumps so the chosen section sits at the top, then hides the grid without waiting for the
		// timer.
		if (mParentAdapter != null) {
			int position = this.getSectionPosition(letter);
			mZalteriaListView.setSelectionFromTop(position, 0);
			hideAlphaView();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// From here on, contact events are deferred.
		mIsViewPaused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsViewPaused = false;
		boolean needToUpdate = false;

		mCreditView.setVisibility(View.GONE);
		// Only the first resume after a call refreshes credit, and never on the group screen. The
		// settings flag decides between AppUtils.refreshCreditBalance and setUserCredit with the
		// stored values.
		if (mIsFromCall && mCurrentScreen != CONTACT_SCREEN.GROUP) {
			mIsFromCall = false;
			if (AppSettings.getInstance().enabled) {
				AppUtils.refreshCreditBalance();

			} else {
				setUserCredit(AppSettings.getInstance().scale, AppSettings.getInstance().source);
			}
		}

		// Reloads the group if the edit-group flag is still set, meaning the broadcast has not
		// already reloaded it.
		if (mCurrentScreen == CONTACT_SCREEN.GROUP) {
			if (needToUpdateForGroup) {
				needToUpdateForGroup = false;
				needToUpdate = true;
			}
		}

		if (mHasContactsChangedEvent) {
			mHasContactsChangedEvent = false;
			needToUpdate = true;
		}

		// Both pending reasons lead to a single restart.
		if (needToUpdate) {
			resetData();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the listener added in onCreate.
		ZalteriaSdk.getContactService().removeContactsListener(onContactsChangedListener);
	}

	public void showInviteMoreDialog() {

		if (mActivity != null) {
			// Casts to MainActivity to show the share dialog with its fragment manager.
			FragmentManager fm = ((MainActivity) mActivity).getSupportFragmentManager();
			ShareContactDialogFragment dialog = new ShareContactDialogFragment();
			dialog.show(fm, ShareContactDialogFragment.class.getName());
		}

	}

	@Override
	public void openDeatilPage(ContactEntry contact) {
		// Hides the keyboard and stores the contact id in AppSettings rather than in the intent,
		// then starts the detail screen.
		if (mActivity instanceof MainActivity) {
			hideKeyBoard();
			AppSettings.getInstance().setContactId(contact.getId());
			Intent it = new Intent(mActivity, AppSettings.getInstance().createScreenResolver().getScreen(DefaultScreenResolver.ID_CONTACT_DETAIL_ACTIVITY));
			startActivity(it);
		}
	}

}
