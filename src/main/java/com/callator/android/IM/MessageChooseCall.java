package com.callator.android.IM;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.callator.android.R;
import com.callator.android.contacts.ComposeIntentFactory;
import com.callator.android.contacts.ContactLookup;
import com.callator.android.util.CallIntentFactory;

import java.util.ArrayList;
import java.util.List;

public class MessageChooseCall extends ListActivity {

	private static final String TAG = MessageChooseCall.class.getSimpleName();

	private Typeface typeface;

	private ChooseCallAdapter adapter;
	private List contacts = new ArrayList();
	Context context = this;

	/**
	 * Entry point for starting an activity for the MessageChooseCall class.
	 * @param context
	 * @param names List of names.
	 * @param numbers List of numbers.
	 * @return newly configured Intent object.
	 */
	static public Intent createIntent(Context context, ArrayList names, ArrayList numbers) {
		Intent intent = new Intent(context, MessageChooseCall.class);
		intent.putExtra("names", names);
		intent.putExtra("numbers", numbers);
		return intent;
	}

	/**
	 * Apply the correct header title and style.
	 */
	private void setupHeader() {

		// set proper font.
		this.typeface = Typeface.createFromAsset(getAssets(), "rabiohead.ttf");

		// set header title.
		TextView header = (TextView) findViewById(R.id.plingm_header);
		header.setTypeface(this.typeface);
		header.setText(R.string.start_a_call);
	}

	/**
	 * Read the <code>names</code> and <code>numbers</code> lists of Strings from
	 * the intent and use them to populate the list view.
	 */
	private void populateList() {

		// get intent.
		Intent intent = getIntent();
		if( null == intent ) {
			Log.d(TAG, "No intent object.");
			return;
		}

		// get names and numbers.
		ArrayList<String> names = intent.getStringArrayListExtra("names");
		if( ( null == names ) || ( 0 == names.size() ) ) {
			Log.d(TAG, "No names provided.");
			return;
		}
		ArrayList<String> numbers = intent.getStringArrayListExtra("numbers");
		if( ( null == numbers ) || ( 0 == numbers.size() ) ) {
			Log.d(TAG, "No numbers provided.");
			return;
		}

		// smallest size we can handle.
		int size;
		if( names.size() < numbers.size() ) {
			size = names.size();
		} else {
			size = numbers.size();
		}

		// get contact lookup service.
		ContactLookup lookup = ComposeIntentFactory.getInstance(this).getContactLookup();

		this.contacts = new ArrayList(size);
		for(int i = 0; i < size; ++i) {

			// look for a contact name.
			String contactName = lookup.findNameByNumber(numbers.get(i));

			// if we found none, use what is available.
			if( TextUtils.isEmpty(contactName) ) {
				contactName = names.get(i);
			}

			// add a row for this number.
			this.contacts.add(new CallChoice(this, contactName, numbers.get(i)));
		}

		// create adapter.
		this.adapter = new ChooseCallAdapter(this, this, R.layout.message_choose_call_row, this.contacts);

		// apply adapter.
		setListAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_choose_call);

		setupHeader();

		populateList();
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ChooseCallViewHolder row = (ChooseCallViewHolder)v.getTag();
			Intent callIntent = CallIntentFactory.createCallIntent(context, row.text.getText().toString(), 0L,false,false);
			startActivity(callIntent);
		}
	};
}
