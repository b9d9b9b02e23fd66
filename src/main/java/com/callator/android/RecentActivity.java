/*
 * Recent-calls tab. On each resume it reloads the account's recents on a background thread, then
 * installs a fresh adapter on the UI thread and starts an UpdateDataTask unless the static
 * isUpdating flag is set. The options menu either deletes every recent and reloads, or enters an
 * edit mode that shows the edit buttons until done, cancel or back. Results from sub-activities
 * either update the clicked recent's contact name and may start a ClearRecentsTask, or place a
 * call to a number chosen there.
 */
package com.callator.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.data.AppInitializer;
import com.callator.android.service.NotificationHelper;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactSyncHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.pjsip.android.UAStateReceiver;

/**
 * This activity contains recent list tab functionality
 *
 * <pre>
 * - Delete - You can delete recent calls as you like
 * - Options menu - has delete option which shows the edit buttons
 * - Options menu - has delete all option which deletes all recents
 * </pre>
 *
 */
public class RecentActivity extends AbstractListTabActivity {
	final static String TAG = RecentActivity.class.getSimpleName();

	/** The recent store */
	AppInitializer recentStore;

	ContactLookup contactLookup;
	/**
	 * Read only when handling result code 1, and reset to null after every result.
	 */
	ClickedItem clickedItem;
	/**
	 * The done button is enabled only while this list is non-empty, and leaving edit mode clears
	 * it.
	 */
	List items;
	Button doneButton;
	boolean inEditMode;
	Drawable incomingIcon, outgoingIcon, missedIcon;
	/**
	 * Static, so it is shared by every instance, and startForceSync only starts a new
	 * UpdateDataTask while it is false.
	 */
	static boolean isUpdating;
	int refreshCount;
	UpdateDataTask updateTask;
	private ViewGroup editButtons;

	private Typeface typeface;
	
	/**
	 * Holds the name, number, record id and call type of one recent entry. Only callType is read
	 * here, and it is passed on when the contact name is updated.
	 */
	static final class ClickedItem {
		public ClickedItem(String name, String number, long recordId, int callType) {
			this.recordId = recordId;
			this.number = number;
			this.callType = callType;
			this.name = name;
			
		}
		String number;
		String name;
		long recordId;
		int callType;
	}

	final void startCallIntent(final String number, final long contactId, final boolean waitForSip) {
		startActivity(CallIntentFactory.createCallIntent(this, number, contactId, waitForSip, false));
	}

	final void updateEditButtons() {
		if (inEditMode) {
			editButtons.setVisibility(View.VISIBLE);
		} else {
			editButtons.setVisibility(View.GONE);
		}
		// Done depends only on whether items is empty, whether or not edit mode is on.
		doneButton.setEnabled(items.isEmpty() == false);
	}

	final void exitEditMode() {
		inEditMode = false;
		// Items are cleared before updateEditButtons runs, so the done button ends up disabled.
		items.clear();
		updateEditButtons();
	}

	boolean tabSelected = false;
	
	/**
	 * @param calendar - Calendar
	 * @return Formatted Date.
	 */
	public String formatDate(final Calendar calendar) {
		Formatter formatter = new Formatter();
		// "%tF" gives the ISO date form year-month-day, with a four-digit year and two-digit month
		// and day.
		return formatter.format("%tF", calendar).toString();
	}
	@Override
	protected void performSync() {
		((RecentsAdapter) getListAdapter()).notifyDataSetChanged();
	}
	/**
	 * @param calendar - Calendar
	 * @return Formatted Time.
	 */
	public String formatTime(final Calendar calendar) {
		Formatter formatter = new Formatter();
		// "%tR" gives the 24-hour time as hours:minutes, for example 14:05.
		return formatter.format("%tR", calendar).toString();
	}
	/**
	 * Creates a thread and refreshes the data set.
	 */
	public void startForceSync() {
		// The store is copied into a local variable, so the thread keeps working even if onDestroy
		// nulls recentStore meanwhile.
		final AppInitializer store = recentStore;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Preferences preferences = new Preferences(getApplicationContext());
				List recents = store.getRecents(preferences.getAccount().getNumber());
				// The query and the adapter are both made off the UI thread, and only
				// setListAdapter runs back on it.
				final RecentsAdapter recentsAdapter = new RecentsAdapter(RecentActivity.this, RecentActivity.this, recents);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setListAdapter(recentsAdapter);
						if (!isUpdating) {
							updateTask = new UpdateDataTask(RecentActivity.this);
							updateTask.execute();
						} else {
							Logger.debug(TAG, "UpdateDataTask is still running, not re-executing");
						}
					}
				});
			}
		}).start();
	}
	@Override
	public ListView getListView() {
		// The list view is looked up by the platform id android.R.id.list on every call instead of
		// being cached.
		return (ListView) this.findViewById(android.R.id.list);
	}
	/**
	 * Handles the results of the activities started from the recent list.
	 *
	 * @param requestCode - RequestCode
	 * @param resultCode - ResultCode
	 * @param data - Intent
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reset for every result, including a cancelled one.
		MainTabActivity.isSubActivityOpen = false;
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

				case 1:

					if (clickedItem == null) {
						Logger.warn(TAG, "No clickedItem was found when handling result");
						return;
					}

					if (data != null) {
						if (data.getExtras() != null) {

							Bundle dataBundle = data.getExtras();
							final String preferredName = dataBundle.getString(Intent.EXTRA_SHORTCUT_NAME);
							// If the "_id" extra is absent, Bundle.getLong returns 0.
							final long id = dataBundle.getLong("_id");
							recentStore.updateRecentContact(id, preferredName, clickedItem.callType);
						}
					}

					Preferences preferences = new Preferences(this);
					long lastSyncTime = preferences.getSyncInfo().getLastSyncTime();
					long current = System.currentTimeMillis();
					long diff = current - lastSyncTime;
					long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
					// The ClearRecentsTask runs when the last sync is more than an hour old, or
					// when no sync has ever happened (time 0). For example, a sync 90 minutes ago
					// gives 5,400,000 ms, which is 5400 s, so the task runs.
					if (seconds > 3600 || lastSyncTime == 0) {
						new ClearRecentsTask(this).execute();
					}
					break;
				case 2:

					String chosenNumber = (String) data.getSerializableExtra("chosenNumber");
					long contactId = (Long) data.getSerializableExtra("contactId");
					// A call is placed only when a number came back.
					if (chosenNumber != null) {
						boolean waitForSip;
						// The waitForSip flag is the inverse of DialpadActivity.registered, and
						// when not registered the contacts are synced before calling.
						if (DialpadActivity.registered) {
							waitForSip = false;
							startCallIntent(chosenNumber , contactId, waitForSip);
						} else {
							// syncContacts runs on the UI thread before the call intent starts.
							ContactSyncHelper syncHelper = new ContactSyncHelper(getApplicationContext());
							syncHelper.syncContacts();
							waitForSip = true;
							startCallIntent(chosenNumber , contactId, waitForSip);
						}
					}
					break;

			}
		}

		// Cleared whatever the request or result code, so a later result can never act on an old
		// entry.
		clickedItem = null;

	}


	/**
	 * onCreate is called when the activity is first created.
	 * @param savedInstanceState - Bundle.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.recent);

		// The font is loaded once, then applied to the empty-list message and the header.
		typeface = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
		incomingIcon = getResources().getDrawable(R.drawable.sym_call_incoming);
		outgoingIcon = getResources().getDrawable(R.drawable.sym_call_outgoing);
		missedIcon = getResources().getDrawable(R.drawable.sym_call_missed);

		if (recentStore == null) {
			recentStore = AppInitializer.getInstance();
		}

		contactLookup = ComposeIntentFactory.getInstance(this).getContactLookup();
		items = new ArrayList();
		editButtons = (ViewGroup) findViewById(R.id.recent_edit_buttons);
		doneButton = (Button) findViewById(R.id.donebutton);
		doneButton.setOnClickListener(new DoneClickListener(this));
		Button cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		TextView tv = (TextView) findViewById(R.id.empty_list_message);
		tv.setTypeface(typeface);
		tv = (TextView) findViewById(R.id.plingm_header);
		tv.setTypeface(typeface);
		tv.setText(R.string.tab_recent);

	}
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recent, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		Logger.debug(TAG, "onDestroy was Called");
		super.onDestroy();
		// Nulling the field after super.onDestroy does not affect a sync thread already running,
		// since that thread holds its own reference.
		recentStore = null;
	}
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// While edit mode is on, back only leaves edit mode and is consumed. It does not close the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && inEditMode) {
			exitEditMode();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_delete_all:
				// Deletes all recents from the database.
				recentStore.deleteAllRecents();
				// After deletion the list is reloaded, so the empty state shows right away.
				startForceSync();
				break;

			case R.id.menu_delete:
				inEditMode = true;
				updateEditButtons();
				// Entering edit mode returns the result of super instead of true, unlike delete
				// all.
				return super.onOptionsItemSelected(item);

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The delete group is enabled only when there are recents.
		boolean isEmpty = getListAdapter().isEmpty();
		menu.setGroupEnabled(R.id.delete_group, !isEmpty);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recents are reloaded on every resume, not only on the first one.
		startForceSync();
		refreshCount = 0;
		// Notifications are cleared only when UAStateReceiver.isFromBackground is false.
		if (UAStateReceiver.isFromBackground == false) {
				NotificationHelper notificationHelper = new NotificationHelper(this);
				notificationHelper.clearNotifications();
		}
		FlurryAgent.logEvent("TAB_RECENTS_TAP");
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The session started here is ended in onStop.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
