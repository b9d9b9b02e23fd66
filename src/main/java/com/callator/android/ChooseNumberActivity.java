/*
 * Shows the phone numbers of one contact, whose id and name arrive as Intent extras, and hands the
 * chosen number back to the caller. onCreate reads the extras, looks up the contact's company in
 * the contacts provider, loads a font from assets and builds the header and list in initViews.
 * There a ContactListAdapter receives the cursor for that contact. returnChosenNumber packs the
 * id, name and number into a RESULT_OK result and finishes.
 */
package com.callator.android;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.invite.InviteTask;
import com.callator.android.util.CallIntentFactory;
import com.callator.android.util.ContactFormatter;
import com.callator.android.util.Preferences;

import java.net.SocketTimeoutException;

import org.pjsip.android.UAStateReceiver;

public class ChooseNumberActivity extends ListActivity {

	static final String TAG = ChooseNumberActivity.class
		.getSimpleName();

	// Contact provider.
	private ContactLookup contactDataSource;
	private Preferences sessionStore;
	private InviteTask inviteTask;
	private Typeface typeface;
	private long contactId;
	boolean selectionMade = false;
	String contactName;
	private String organization;

	public ChooseNumberActivity() {
		// Built at construction, before onCreate, and used for the contact cursor in initViews.
		contactDataSource = ComposeIntentFactory.create(this).build();
	}

	/**
	 * Formats the number and then asks CallIntentFactory whether it can be called; a
	 * SocketTimeoutException yields false rather than an error.
	 */
	final boolean isValidNumber(String number) {
		boolean result = false;
		try {
			String formattedNumber = ContactFormatter.formatNumber(this,
				number, false);
			if (CallIntentFactory.isCallable(this, formattedNumber)) {
				result = true;
			}
		} catch (SocketTimeoutException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private void initViews() {
		setContentView(R.layout.choose_number);
		TextView nameView = (TextView) findViewById(R.id.name);
		TextView organizationView = (TextView) findViewById(R.id.organization);
		if (contactName != null) {
			nameView.setText(contactName);
			nameView.setTypeface(typeface);
		} else {
			// INVISIBLE keeps the name's space in the layout, while a missing organization below
			// uses GONE and takes no space.
			nameView.setVisibility(TextView.INVISIBLE);
		}
		if (organization != null) {
			organizationView.setText(organization);
		} else {
			organizationView.setVisibility(TextView.GONE);
		}
		Cursor cursor = contactDataSource.getContactCursor(contactId);
		setListAdapter(new ContactListAdapter(this, this, cursor));
	}

	final void returnChosenNumber(String chosenNumber) {
		Intent data = new Intent();
		data.putExtra("contactId", contactId);
		data.putExtra("contactName", contactName);
		data.putExtra("chosenNumber", chosenNumber);
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	private String loadOrganization() {
		String orgName = null;
		Cursor orgCursor = null;
		ContentResolver resolver = getContentResolver();
		// Selects this contact's Data rows that have the organization MIME type; the id is bound
		// as a string parameter.
		String where = ContactsContract.CommonDataKinds.Organization.CONTACT_ID
			+ " = ? AND "
			+ ContactsContract.CommonDataKinds.Organization.MIMETYPE
			+ " = ?";
		String[] params = new String[]{
			contactId + "",
			ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

		orgCursor = resolver.query(
			ContactsContract.Data.CONTENT_URI,
			null,
			where,
			params,
			null);

		if (orgCursor != null) {
			// Only the first matching row is used, so a contact with several organizations yields
			// one company name, and no rows leaves null.
			if (orgCursor.moveToFirst()) {
				orgName = orgCursor.getString(orgCursor
					.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
			}
			// Closed whether or not a row was found.
			orgCursor.close();
		}
		return orgName;
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		sessionStore = new Preferences(this);
		// Requires the launch Intent to have extras; getLong gives 0 if the contactId key is
		// absent.
		contactId = getIntent().getExtras().getLong("contactId");
		contactName = getIntent().getExtras().getString("contactName");
		// Must be loaded before initViews, which hides the organization line when this is null.
		organization = loadOrganization();
		typeface = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the invite task only if one was started.
		if (inviteTask != null) {
			inviteTask.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (UAStateReceiver.isFromBackground) {
			UAStateReceiver.isFromBackground = false;
			moveTaskToBack(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
}
