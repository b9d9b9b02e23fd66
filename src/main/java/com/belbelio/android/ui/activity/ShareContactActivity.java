package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ShareContactFragment;

/**
 * Hosts ShareContactFragment with the extras of ShareContactFragment.getBundle: the contact list
 * of one screen (all contacts from CreateMsgView), sent as a vCard to the chat on tap.
 */
public class ShareContactActivity extends BaseActivity {

	/**
	 * The title key written by ShareContactFragment.getBundle.
	 */
	private static final String INTENT_TITLE = "title";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			setCustomTitle(extras.getString(INTENT_TITLE));
		}

		if (savedInstanceState == null) {
			ShareContactFragment fragment = new ShareContactFragment();
			fragment.setArguments(extras);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
