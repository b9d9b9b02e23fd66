/*
 * Shows the favorite contacts as a list tab. startForceSync reads favorites from AppInitializer
 * into a ContactAdapter and starts LoadContactsTask, and a tap dials the entry with waitForSip set
 * when the dial pad reports no registration. An edit mode entered from the menu shows a button bar
 * and collects checked rows; Done clears their favorite flag, saves them and reloads the list.
 * Activity results return through the parent tab activity: code 2 brings a picked contact, 3 the
 * edited entry that AddContactTask stores, and 1 a number to call.
 */
package com.callator.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;

import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.data.AppInitializer;
import com.callator.android.model.ContactEntry;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ConnectivityHelper;
import com.callator.android.util.ContactSyncHelper;
import com.belbelio.android.util.Logger;
import com.callator.android.util.StatusException;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends AbstractListTabActivity implements
		AdapterView.OnItemClickListener, ActivityResultListener {

	static final String LOG_TAG = FavoritesActivity.class
			.getSimpleName();

	/**
	 * Set in onCreate so other classes can reach the screen through getInstance.
	 */
	private static FavoritesActivity instance;

	/**
	 * This represents the current state of the activity. When the delete button
	 * is pressed, it's switched to true
	 */
	boolean editMode;

	/**
	 * Items checked while in edit mode
	 */
	List selectedItems;

	/** Container of the edit-mode buttons */
	private ViewGroup editButtons;

	ContactLookup contactPicker;

	AppInitializer dataStore;

	Context context;

	private boolean connected = false;

	private Button doneButton;
	private Typeface font;

	/**
	 * Called with the row's CheckBox after its state changed. A checked box adds the adapter item
	 * at index and an unchecked one removes it; Done stays enabled only while something is
	 * selected.
	 */
	void toggleSelection(View rowView, int index) {

		if (rowView != null) {
			ContactEntry item = (ContactEntry) getListAdapter().getItem(index);
			if (item != null) {
				CheckBox cbox = (CheckBox) rowView;
				if (cbox.isChecked()) {
					selectedItems.add(item);
				} else {
					selectedItems.remove(item);
				}
				doneButton.setEnabled(!selectedItems.isEmpty());
			}
		}
	}

	private void dialEntry(ContactEntry contactEntry, boolean waitForSip) {
		if (contactEntry != null && contactEntry.number != null) {
			Intent intent = CallIntentFactory.createCallIntent(this,
					contactEntry.number, contactEntry.contactId, waitForSip,
					false);
			startActivity(intent);
		}
	}

	/**
	 * Formats the number, then asks CallIntentFactory whether it can be called. A socket timeout
	 * or StatusException is printed and yields false.
	 */
	final boolean tryDial(String number) {
		boolean success=false;
		try {
			String formatted = com.callator.android.util.ContactFormatter.format(this,
					number, false);

			success= com.callator.android.util.CallIntentFactory.isCallable(this,
					formatted);

		} catch (SocketTimeoutException e) {
			e.printStackTrace();

		} catch (StatusException e) {
			e.printStackTrace();
		}
		return success;
		
	}

	public static FavoritesActivity getInstance() {
		return instance;
	}

	/**
	 * Shows the edit bar only in edit mode. Done is re-evaluated because selectedItems may have
	 * just been cleared.
	 */
	final void updateEditButtons() {
		if (editMode) {
			editButtons.setVisibility(View.VISIBLE);
		} else {
			editButtons.setVisibility(View.GONE);
		}

		doneButton.setEnabled(!selectedItems.isEmpty());
	}

	final void exitEditMode() {
		editMode = false;
		selectedItems.clear();
		updateEditButtons();
	}

	@Override
	protected void performSync() {
		// Only redraws the current adapter; a full reload goes through startForceSync.
		ContactAdapter adapter = (ContactAdapter) getListAdapter();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Entry point for results delivered to the parent activity, since pickContact starts
	 * activities through getParent.
	 */
	public void forwardActivityResult(int requestCode, int resultCode,
			Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	public void startForceSync() {

		List<ContactEntry> contactEntries = dataStore.getFavorites();
		// A new adapter is built on each call, so onResume and the Done button show the stored
		// favorites before LoadContactsTask runs.
		ContactAdapter adapter = new ContactAdapter(this, this, contactEntries);
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		(new LoadContactsTask(this)).execute(new Void[0]);
	}

	public void pickContact() {
		editMode = false;
		Intent intent = contactPicker.createPickIntent();
		// Started from the parent tab activity with request code 2; the result arrives here
		// through forwardActivityResult.
		getParent().startActivityForResult(intent, 2);
		updateEditButtons();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// reset the menu tracker here
		MainTabActivity.sMenuStarted = false;
		// Results other than RESULT_OK, such as a cancelled picker, are ignored.
		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case 1:
				if (resultCode == FavoritesActivity.RESULT_OK) {
					String number = (String) intent
							.getSerializableExtra("chosenNumber");
					long contactId = (Long) intent
							.getSerializableExtra("contactId");

					Intent smartIntent = null;
					// Same rule as the dial pad: without registration a contact sync runs first,
					// and the call intent waits for SIP.
					if (DialpadActivity.registered) {
						smartIntent = CallIntentFactory.createCallIntent(this,
								number, contactId, false, false);
					} else {
						new ContactSyncHelper(getApplicationContext())
								.runSync();
						smartIntent = CallIntentFactory.createCallIntent(this,
								number, contactId, true, false);

					}

					startActivity(smartIntent);
				}
				break;
			case 2:
				Logger.log(LOG_TAG, "Contact picked");
				Uri uri = intent.getData();
				// Reads the display name from the first row of the picked contact and takes its id
				// from the URI's last path segment; a URI ending in /42 gives id 42. The edit
				// screen then returns with code 3.
				Cursor cursor = managedQuery(uri, null, null, null, null);
				cursor.moveToFirst();

				String name = cursor.getString(cursor
						.getColumnIndexOrThrow("display_name"));
				long id = Long.valueOf(uri.getLastPathSegment());
				Intent newIntent = contactPicker.createEditIntent(this, id,
						name);
				getParent().startActivityForResult(newIntent, 3);
				break;
			case 3:
				String chosenNumber = (String) intent.getSerializableExtra("chosenNumber");
				String chosenName = (String) intent.getSerializableExtra("contactName");
				long chosenContactId = (Long) intent.getSerializableExtra("contactId");
				// The edited entry is stored in the background by AddContactTask.
				new AddContactTask(this, chosenContactId, chosenName, chosenNumber).execute(new Void[0]);
				break;
			}
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favorites);

		this.context = this;
		instance = this;
		// dataStore is fetched only when null; onDestroy nulls it, so a new creation fetches it
		// again.
		if (dataStore == null) {
			dataStore = AppInitializer.getInstance();
		}
		font = Typeface.createFromAsset(this.getAssets(), "rabiohead.ttf");
		contactPicker = ComposeIntentFactory.getInstance(this).getLookup();
		selectedItems = new ArrayList();

		editButtons = (ViewGroup) findViewById(R.id.favorites_edit_buttons);
		doneButton = (Button) findViewById(R.id.donebutton);

		doneButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Each selected entry loses its favorite flag and is saved; the list is then
				// rebuilt from the store.
				for (Object object : selectedItems) {
					ContactEntry entry = (ContactEntry) object;
					entry.setFavorite(false);
					dataStore.saveOrUpdateContact(entry);
				}
				exitEditMode();
				startForceSync();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.cancelbutton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				exitEditMode();
			}
		});
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.favorites, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	protected void onDestroy() {
		super.onDestroy();
		dataStore = null;
	}

	/**
	 * Dials the clicked favorite unless the list is in edit mode
	 */
	public void onItemClick(AdapterView parent, View rowView, int index, long id) {
		if (!editMode) {
			connected = ConnectivityHelper.isConnected(this);
			if(!connected) {
				ConnectivityHelper.showNoConnection(this);
			} else {
				ContactEntry item = (ContactEntry) getListAdapter().getItem(
						index);
				if (DialpadActivity.registered) {
					dialEntry(item, false);
				} else {
					new ContactSyncHelper(getApplicationContext()).runSync();
					dialEntry(item, true);
				}
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back leaves edit mode instead of leaving the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && editMode) {
			exitEditMode();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_add:
			pickContact();
			break;
		case R.id.menu_delete:
			editMode = true;
			updateEditButtons();
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	protected void onResume() {
		super.onResume();
		// The list is reloaded each time the tab is shown.
		startForceSync();
	}

	protected void onStart() {
		super.onStart();
	}
}
