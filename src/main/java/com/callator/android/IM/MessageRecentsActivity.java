/*
 * Shows the user's recent chat conversations, held in a shared ConversationStore, newest sort key
 * first, and lets the user open, start or delete them. onCreate wires up the views, the adapter,
 * the store listener, ChatManager listeners, an enablement listener and a broadcast receiver.
 * onResume adopts ChatManager's store when it has one and refreshes the adapter, and onPause hands
 * the store back. Change notices from the store, ChatManager and the broadcast all end in
 * reloadConversations, which re-sorts the list and pushes it to the adapter on the UI thread. An
 * edit mode collects checked conversation ids for batch deletion.
 */
package com.callator.android.IM;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.R;
import com.callator.android.chat.ChatManager;
import com.callator.android.chat.ConversationSync;
import com.callator.android.messaging.MessageEventListener;
import com.callator.android.service.EnablementListener;
import com.callator.android.service.ServiceHub;
import com.callator.android.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * One instance receives scroll, store, messaging and enablement callbacks through the four
 * listener interfaces it implements.
 */
public class MessageRecentsActivity extends Activity implements OnScrollListener, ConversationChangeListener,
		MessageEventListener, EnablementListener {

	/**
	 * sInstance is the most recently created instance. sPreviousInstance is
	 * the instance last registered as a listener with the ChatManager; it is
	 * unregistered when a new instance is created.
	 */
	private static MessageRecentsActivity sPreviousInstance;
	/**
	 * Assigned only in onCreate and returned by getInstance.
	 */
	private static MessageRecentsActivity sInstance;
	
	/**
	 * Log tag for every message this activity writes.
	 */
	final String tag = MessageRecentsActivity.class.getSimpleName();
	
	/**
	 * True during a touch scroll or fling and false once scrolling is idle. It is static, so every
	 * instance shares one value.
	 */
	static boolean isScrolling = false;
	
	/**
	 * Starts as ConversationStore.get() in onCreate. onResume can swap in ChatManager's store, and
	 * so can refreshRunnable when ChatManager has pending items.
	 */
	ConversationStore conversationStore;

	// header typeface
	private Typeface typeface;
	// header text at top of list
	private TextView headerText;

	// text shown when the list is empty
	private TextView emptyMessageText;

	// the message list
	private ListView listView;

	// compose button view
	private ImageButton composeButton;

	// options menu items
	private MenuItem firstMenuItem;

	/**
	 * Both menu items are taken by index in onCreateOptionsMenu and stay null until the menu
	 * exists, which is why setActionsEnabled checks them.
	 */
	private MenuItem secondMenuItem;

	// adapter for the list
	ConversationListAdapter adapter;

	// whether a load task has already been started
	boolean loadStarted = false;

	// a loader for contact photos
	ImageLoader photoLoader = null;

	// views shown while the list is empty or loading
	RelativeLayout emptyView;
	/**
	 * Hidden by refreshRunnable and onConversationsUpdated. While it is visible,
	 * onPrepareOptionsMenu keeps the delete group disabled.
	 */
	ProgressBar progressBar;

	/**
	 * True while the user is choosing conversations to delete. The back key, Cancel, Done and
	 * onResume all leave this mode.
	 */
	boolean editMode;

	/**
	 * Ids of the conversations checked in edit mode. The Done button is enabled only while the set
	 * is non-empty, and exitEditMode clears it.
	 */
	HashSet checkedIds;
	
	// bottom buttons for edit mode
	private Button doneButton;

	/**
	 * Checking or unchecking this box selects or clears every row.
	 */
	private CheckBox selectAllCheckBox;

	// contact loader
	ContactLoader contactLoader;

	// conversation tracker
	ConversationTracker conversationTracker;

	// chatLauncher
	ChatLauncher chatLauncher;

	// loader task runs in background
	ConversationLoadTask listLoadTask;

	// handler to load callback on UI thread
	private Handler handler = new Handler();

	/**
	 * Read from resources as the last step of onCreate.
	 */
	String groupConversationPrefix;

	/* returns the position of the conversation with the given id, or -1 */
	private int findPosition(String id) {
		// Linear scan over the store, so the cost grows with the number of conversations.
		for (int i = 0; i < conversationStore.size(); i++) {
			// The store returns a raw list, so each element is cast.
			Conversation conversation = (Conversation) conversationStore.getConversations().get(i);
			// Ids are compared with equals, so the stored conversation's id must not be null.
			if (conversation.getId().equals(id)) {
				return i;
			}
		}
		// openConversation passes this -1 to ChatLauncher when the id is not in the current store.
		return -1;
	}

	/**
	 * Load contact photos for the rows currently visible, for conversations
	 * with at most two participants.
	 * 
	 * @param listView
	 *            the list view associated with the adapter
	 */
	private void loadVisibleContactPhotos(AbsListView listView) {
		// Child i of the list is adapter position first+i. For example, with the first visible
		// position 10 and 5 children, positions 10 to 14 are checked.
		int startIdx = listView.getFirstVisiblePosition();
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			int position = startIdx + i;
			Conversation conversation = adapter.getConversation(position);
			if (conversation == null) {
				continue;
			}
			// Conversations with more than two participants get no contact photo.
			if (conversation.getParticipants().size() > 2) {
				continue;
			}
			// Only the first contact key is used for the photo.
			String contactKey = Conversation.getContactKeys(conversation)[0];
			View listItemView = listView.getChildAt(i);
			ImageView photoView = (ImageView) listItemView.findViewById(R.id.contact_photo_imageview);
			if (!TextUtils.isEmpty(contactKey)) {
				// The photo id is looked up by contact key. When there is no entry, the row's
				// image is left unchanged.
				Integer photoId = (Integer) conversation.getPhotoIds().get(contactKey);
				if (photoId != null)
					ImageLoader.get(this).display(photoId.intValue(), photoView);
			}
		}
	}

	/**
	 * Open the actual conversation.
	 * 
	 * @param conversation
	 *            Conversation model object.
	 * @param title
	 *            title of the conversation.
	 */
	private void openConversation(Conversation conversation, String title) {
		// The conversation's own name is preferred; the caller's title is used only when that name
		// is null.
		String t = conversation.getName();
		if (t == null) {
			t = title;
		}
		ChatLauncher cl = new ChatLauncher(this);
		// The position passed is the conversation's index in the store, or -1.
		cl.launch(conversation.getId(), t, findPosition(conversation.getId()));
	}

	/**
	 * Remove given list of conversations.
	 * 
	 * @param ids
	 *            the list of ids to be removed. If this is null, all
	 *            conversations.
	 */
	private void deleteConversations(HashSet ids) {

		// The ids are removed from the local store first, then recorded as pending deletes in
		// ChatManager, then a sync is started. reloadAll later clears the pending set.
		conversationStore.removeConversations(ids);
		ChatManager.get().setPendingDeletes(ids);
		ConversationSync.get().sync();
	}

	/**
	 * Start a new conversation with given participants.
	 * 
	 * @param contactName
	 *            - Name of the contact
	 * @param contactKey
	 *            - MSISDN of the contact
	 */
	private void startNewConversation(Activity activity, String contactName, String contactKey) {
		// A fresh ChatLauncher is made here rather than using the chatLauncher field.
		ChatLauncher cl = new ChatLauncher(this);
		cl.launchNew(contactKey, contactName, false, activity);
	}

	private void sortConversations(ArrayList conversations) {

		// A null list is left alone.
		if (conversations != null) {
			// Sorts in place, descending, because B's key is compared to A's. With keys 3 for A
			// and 7 for B, compare is positive, so B comes first.
			Collections.sort(conversations, new Comparator<Conversation>() {
				public int compareByTimeDesc(Conversation conversationA, Conversation conversationB) {
					return conversationB.getSortKey().compareTo(conversationA.getSortKey());
				}

				@Override
				public int compare(Conversation conversationA, Conversation conversationB) {
					return compareByTimeDesc(conversationA, conversationB);
				}
			});
		}

	}

	/**
	 * Update edit conversations buttons based on the edit mode.
	 * 
	 * @param editMode
	 */
	private void updateEditButtons(boolean editMode) {

		// The groups are looked up on every call, so this works only after initViews has set the
		// content view.
		ViewGroup messageButtonsGroup = (ViewGroup) findViewById(R.id.message_buttons);
		ViewGroup selectGroup = (ViewGroup) findViewById(R.id.select_conversations_helps);
		ViewGroup editGroup = (ViewGroup) findViewById(R.id.conversations_edit_buttons);
		TextView tipText = (TextView) findViewById(R.id.select_conv_tip);
		if (editMode) {
			// INVISIBLE keeps the normal buttons' space in the layout, while GONE below removes
			// the edit groups entirely.
			messageButtonsGroup.setVisibility(View.INVISIBLE);
			selectGroup.setVisibility(View.VISIBLE);
			editGroup.setVisibility(View.VISIBLE);
			// The tip shows the current adapter row count, and the select-all box starts unchecked
			// on each entry into edit mode.
			tipText.setText(getString(R.string.conv_select_all_conv, adapter.getCount()));
			selectAllCheckBox.setChecked(false);

		} else {
			messageButtonsGroup.setVisibility(View.VISIBLE);
			selectGroup.setVisibility(View.GONE);
			editGroup.setVisibility(View.GONE);
		}
		// Runs in both modes so the Done button matches the current contents of checkedIds.
		updateDoneButton();
	}

	/**
	 * Load the messages list asynchronously.
	 * 
	 * @param list
	 *            list of Conversation objects.
	 */
	private void loadConversationsAsync(final ArrayList list) {
		// The new Handler posts to the calling thread's looper, so the load task is built and
		// started later on that thread, replacing listLoadTask.
		new Handler().post(new Runnable() {
			public void run() {
				listLoadTask = new ConversationLoadTask(MessageRecentsActivity.this, list);
				listLoadTask.execute();
			}
		});
	}

	/**
	 * Select all entries and notify data has changed
	 * 
	 * @param selectAll
	 */
	private void selectAll(boolean selectAll) {

		// Adds the id of every adapter row. The set ignores ids that are already present.
		if (selectAll) {
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				checkedIds.add(adapter.getConversation(i).getId());
			}
		} else {
			checkedIds.clear();
		}
		// The adapter is notified so each row redraws its checkbox state.
		notifyAdapterChanged();
		updateDoneButton();
	}

	/**
	 * Enable/disable UI controls for menu actions.
	 * 
	 * @param enabled
	 */
	private void setActionsEnabled(boolean enabled) {
		// The compose button is toggled on every call; the menu items only once
		// onCreateOptionsMenu has captured them.
		composeButton.setEnabled(enabled);
		if (firstMenuItem != null)
			firstMenuItem.setEnabled(enabled);
		if (secondMenuItem != null)
			secondMenuItem.setEnabled(enabled);
	}

	/**
	 * Get the most recently created MessageRecentsActivity instance.
	 * 
	 * @return the current instance
	 */
	public static MessageRecentsActivity getInstance() {
		return sInstance;
	}

	/**
	 * initialize views.
	 */
	private void initViews() {
		// The typeface is loaded from assets and applied to the header and empty-list texts.
		typeface = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
		setContentView(R.layout.message_recents);

		headerText = (TextView) findViewById(R.id.message_header);
		headerText.setTypeface(typeface);

		emptyMessageText = (TextView) findViewById(R.id.empty_list_message);
		emptyMessageText.setTypeface(typeface);

		// The ListView shows this layout in place of rows while its adapter is empty.
		emptyView = (RelativeLayout) findViewById(android.R.id.empty);

		listView = (ListView) findViewById(R.id.listview_message_recents);
		listView.setEmptyView(emptyView);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);

		composeButton = (ImageButton) findViewById(R.id.compose);
		composeButton.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				// Composing requires a login; otherwise the login prompt is shown instead.
				if (!AccountInfo.isLoggedIn()) {
					AccountInfo.promptLogin(MessageRecentsActivity.this);
				} else {
					// The static flag is set before the contact picker starts, so it can read it.
					SelectContactActivity.startedFromMessages = true;
					Intent intent = new Intent(MessageRecentsActivity.this, SelectContactActivity.class);
					startActivity(intent);
				}
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// exitEditMode clears checkedIds; the adapter is then notified so the checkmarks
				// disappear.
				Log.d(tag, "Cancel was clicked. Clearing checked entries");
				exitEditMode();
				notifyAdapterChanged();
			}
		});

		doneButton = (Button) findViewById(R.id.donebutton);
		doneButton.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				Log.d(tag, "Done was clicked");
				// Deletion uses checkedIds before exitEditMode clears the set, and
				// reloadConversations then redraws the list without the removed rows.
				deleteConversations(checkedIds);
				exitEditMode();
				reloadConversations();
			}
		});

		selectAllCheckBox = (CheckBox) findViewById(R.id.select_conv_checkbox);
		selectAllCheckBox.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				selectAll(((CheckBox) view).isChecked());
			}
		});
	}

	/**
	 * Posted by onDataChanged. It hides the progress bar, adopts ChatManager's store when items
	 * are pending, then reloads the list.
	 */
	final Runnable refreshRunnable = new Runnable() {

		public void run() {
			progressBar.setVisibility(View.INVISIBLE);
			if (ChatManager.get().getPendingCount() > 0) {
				conversationStore = ChatManager.get().getConversationStore();
			}
			reloadConversations();
		}
	};

	/**
	 * The work is posted to the handler created with this activity, so callers on any thread get
	 * the update on that handler's thread. Nothing happens before onCreate creates the adapter.
	 */
	final void reloadConversations() {
		handler.post(new Runnable() {
			public void run() {
				if (adapter != null) {
					// The store's list is sorted in place and handed to the adapter directly.
					ArrayList list = conversationStore.getConversations();
					sortConversations(list);
					adapter.setConversations(list);
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	private void showDeleteWarning() {
		// The warning has only an OK button, and that button does nothing beyond closing the
		// dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_caption_important)
				.setMessage(R.string.conv_warn_delete_tip)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		alertDialog.show();
	}

	private boolean isInEditMode() {
		return editMode;
	}

	/**
	 * Clears the flag and the selection before updating the buttons, so the Done button ends up
	 * disabled.
	 */
	final void exitEditMode() {
		editMode = false;
		checkedIds.clear();
		updateEditButtons(false);
		// Redraws the rows so their edit-mode state changes.
		listView.invalidate();
	}

	private void enterEditMode() {
		editMode = true;
		updateEditButtons(true);
		listView.invalidate();
	}

	final void updateDoneButton() {
		// Done is usable only with at least one checked conversation.
		doneButton.setEnabled(!checkedIds.isEmpty());
	}

	private void showDeleteAllDialog() {
		// Yes deletes every conversation, because a null set means all, then reloads. No only
		// dismisses the dialog.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
		alertDialog.setTitle(R.string.conv_delete_all_conv);
		alertDialog.setMessage(getString(R.string.conv_warn_deleteall));
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						deleteConversations(null);
						reloadConversations();
					}
				});
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no_button),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.show();
	}

	final void notifyAdapterChanged() {
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Reacts to conversation-updated broadcasts that carry a non-empty conversationObjectId, and
	 * only once a store exists.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String objectId = intent.getStringExtra("conversationObjectId");
			if (!TextUtils.isEmpty(objectId) && conversationStore!= null) {
				// The reload runs on the UI thread, and reloadConversations posts its work again
				// through the handler.
				runOnUiThread(new Runnable() {
					public void run() {
								reloadConversations();
					}
				});
			}

		}
	};
	
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private void registerUpdateReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(ChatManager.ACTION_CONVERSATION_UPDATED);
		registerReceiver(updateReceiver, filter);
	}
	
	private void unregisterUpdateReceiver() {
		unregisterReceiver(updateReceiver);
	}
	
	/**
	 * Actions stay disabled from load start until onLoadFinished enables them.
	 */
	@Override
	public void onLoadStarted() {
		setActionsEnabled(false);
	}

	@Override
	public void onItemsChanged(int replaceStart, int replaceEnd) {
		// The changed range is ignored; the whole adapter is refreshed on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				notifyAdapterChanged();
			}
		});
	}

	/**
	 * Without a store the call only logs a warning and returns.
	 */
	public void startConversation(Activity activity,String name, String number) {
		if (conversationStore == null) {
			Log.w(tag, "startConversation : mConversationList is null.");
			return;
		}

		// Strips an international prefix: "004912345" and "+4912345" both become "4912345".
		if (number.startsWith("00")) {
			number = number.substring(2);
		} else if (number.startsWith("+")) {
			number = number.substring(1);
		}

		boolean matchingConversationFound = false;
		int count = conversationStore.size();
		Conversation matchingConversation = null;
		for (int i = 0; i < count; i++) {
			matchingConversation = (Conversation) conversationStore.getConversations().get(i);
			HashMap contacts = matchingConversation.getParticipants();
			// Only conversations with exactly two participants are matched. Each participant's
			// value is a map searched for the number as a key.
			if (contacts.size() == 2) {
				for (Map.Entry entry : (Set<Map.Entry>) contacts.entrySet()) {
					if (((HashMap) entry.getValue()).containsKey(number)) {
						matchingConversationFound = true;
						break;
					}
				}
				// Leaves the outer loop as soon as the inner loop finds a match.
				if (matchingConversationFound) {
					break;
				}
			}
		}

		// matchingConversation is used only when a match was found; otherwise a new conversation
		// is started with the stripped number.
		if (matchingConversationFound) {
			openConversation(matchingConversation, name);
		} else {
			startNewConversation(activity,name, number);
		}
	}

	/**
	 * While loadStarted is false, a new load task is created and run; otherwise the list is handed
	 * to the existing listLoadTask.
	 */
	public void loadConversationList(ArrayList list) {
		if (!loadStarted) {
			listLoadTask = new ConversationLoadTask(this, list);
			listLoadTask.execute();
		} else {
			listLoadTask.setConversations(list);
		}
	}

	/**
	 * With pending data, the progress bar is hidden and any pending chat is opened at position 0.
	 * The store is handed to ChatManager in either case.
	 */
	public void onConversationsUpdated(boolean pending) {
		if (pending) {
			progressBar.setVisibility(View.INVISIBLE);
			String pendingChatId = ChatManager.get().getPendingChatId();
			if (pendingChatId != null) {
				chatLauncher.launch(pendingChatId, null, 0);
			}

		}

		ChatManager.get().setConversationStore(conversationStore);
	}

	@Override
	public void onLoadFinished() {
		setActionsEnabled(true);
	}

	@Override
	public void onDataChanged() {
		// refreshRunnable runs on the handler's thread.
		handler.post(refreshRunnable);
	}

	/**
	 * Reload all conversations asynchronously.
	 */
	public void reloadAll() {
		// Pending deletes are cleared before the full refresh task runs.
		ChatManager.get().setPendingDeletes(null);
		ConversationRefreshTask refreshTask = new ConversationRefreshTask(this);
		refreshTask.execute();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The menu info gives the adapter position of the long-pressed row.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		// Deleting one conversation needs a login, like the menu delete actions.
		case R.id.menu_delete:
			if (!AccountInfo.isLoggedIn()) {
				AccountInfo.promptLogin(this);
				break;
			}
			Conversation conv = (Conversation) adapter.getItem(info.position);
			HashSet idList = new HashSet();
			idList.add(conv.getId());
			deleteConversations(idList);
			reloadConversations();
			break;
		case R.id.menu_open:
			// Open reuses the row's own click handling.
			info.targetView.performClick();
			break;
		default:
			// Unknown items are still reported as handled.
			return true;
		}

		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "oncreate");
		// sInstance is set before any setup, so getInstance returns this activity even while
		// onCreate is still running.
		sInstance = this;
		checkedIds = new HashSet();

		contactLoader = new ContactLoader(this);
		conversationTracker = new ConversationTracker(this);
		chatLauncher = new ChatLauncher(this);

		photoLoader = ImageLoader.get(this);

		initViews();
		listView.setOnScrollListener(this);

		// The store calls back through ConversationChangeListener methods such as onDataChanged
		// and onItemsChanged.
		conversationStore = ConversationStore.get();
		conversationStore.addListener(this);

		// The adapter gets this activity both as context and as a second argument.
		adapter = new ConversationListAdapter(this, this, R.layout.message_recentrow);
		listView.setAdapter(adapter);

		// special handling for the scenario that there's a new instance of this
		// activity
		// before the old one has finished being torn down
		if (sPreviousInstance != null) {
			ChatManager.get().removeListener(sPreviousInstance);
			ChatManager.get().removeEventListener(sPreviousInstance);
		}
		// This instance replaces any previous one as the ChatManager listener, so only one set of
		// callbacks stays registered from here.
		sPreviousInstance = this;
		ChatManager.get().addListener(sInstance);
		ChatManager.get().addEventListener(sInstance);
		
		// Enablement changes come back through EnablementListener.
		ServiceHub.get().addEnablementListener( this );
		
		registerUpdateReceiver();
		
		groupConversationPrefix = getResources().getString(R.string.im_group_conversation_prefix);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// The row's tag must be a ConversationViewHolder; its title becomes the menu header.
		ConversationViewHolder viewHolder = (ConversationViewHolder) info.targetView.getTag();
		menu.setHeaderTitle(viewHolder.titleView.getText());
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message_recents_contextual, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message_recents, menu);
		// The inflated menu must have at least two items, since both are fetched by index.
		firstMenuItem = menu.getItem(0);
		secondMenuItem = menu.getItem(1);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the store and removes the receiver and every listener added in onCreate.
		conversationStore.release();
		unregisterUpdateReceiver();
		ChatManager.get().removeListener(this);
		ChatManager.get().removeEventListener(this);
		ServiceHub.get().unregister(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed;
		// In edit mode, Back only leaves edit mode and does not close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isInEditMode()) {
			exitEditMode();
			consumed = true;
		} else {
			consumed = super.onKeyDown(keyCode, event);
		}
		return consumed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.menu_delete:
			if (!AccountInfo.isLoggedIn()) {
				AccountInfo.promptLogin(this);
				break;
			}
			consumed = true;
			// The warning dialog is shown and edit mode starts right away, without waiting for the
			// OK button.
			showDeleteWarning();
			enterEditMode();
			break;

		case R.id.menu_delete_all:
			if (!AccountInfo.isLoggedIn()) {
				AccountInfo.promptLogin(this);
				break;
			}
			consumed = true;
			showDeleteAllDialog();
			exitEditMode();
			break;
		}
		// Falls back to the superclass when no case handled the item, including when a login
		// prompt was shown.
		return consumed ? consumed : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The store is handed to ChatManager so onResume can pick it up again.
		ChatManager.get().setConversationStore(conversationStore);
		// Context menus are registered only while the activity is in the foreground, matching
		// registerForContextMenu in onResume.
		unregisterForContextMenu(listView);
	}

	/**
	 * on prepare options menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false in edit mode keeps the options menu from showing.
		if (!isInEditMode()) {
			// The list counts as empty when there is no adapter or it has no rows.
			boolean empty = (adapter != null && !adapter.isEmpty()) ? false : true;
			// Delete actions need a non-empty list, no load in progress, and an enabled service.
			if (!empty && progressBar.getVisibility() != View.VISIBLE) {
				menu.setGroupEnabled(R.id.delete_group, ServiceHub.get().isEnabled());
			} else {
				menu.setGroupEnabled(R.id.delete_group, false);
			}
			return super.onPrepareOptionsMenu(menu);
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.d(tag, "on resume");
		
		// Edit mode never survives a resume, so checked ids are dropped.
		if( editMode )
			exitEditMode();
		
		setActionsEnabled(ServiceHub.get().isEnabled());

		// The sync runs on its own thread so onResume does not wait for it.
		new Thread(new Runnable() {
			
			public void run() {
				ConversationSync.get().sync();
				
			}
		}).start();
		// When ChatManager holds a store, it replaces the local one and the adapter shows its
		// sorted list.
		if (ChatManager.get().getConversationStore() != null) {
			conversationStore = ChatManager.get().getConversationStore();
			ArrayList list = conversationStore.getConversationList();
			sortConversations(list);
			adapter.setConversations(list);
			adapter.notifyDataSetChanged();
		}
		
		registerForContextMenu(listView);

		// Records an analytics event each time the messages tab is resumed.
		FlurryAgent.logEvent("TAB_MESSAGES_TAP");
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Contact photos are loaded only when scrolling stops, for the rows then on screen.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			isScrolling = false;
			loadVisibleContactPhotos(view);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			isScrolling = true;
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			isScrolling = true;
			break;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens here and closes in onStop.
		FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession( this );
	}	
}
