/*
 * Shows ContactDetailFragment under the layout's toolbar with Up navigation and an empty title.
 * When the add-to-list dialog reports a change, it asks the fragment to refresh its group name.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.AddToListDialogFragment;
import com.belbelio.android.ui.fragments.ContactDetailFragment;

public class ContactDetailActivity extends BaseActivity implements AddToListDialogFragment.OnListUpdateListener {

	private Toolbar toolBar;
	private ContactDetailFragment contactDetailFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppThemeOverlay, true);
		setContentView(R.layout.activity_contact_detail);

		toolBar = (Toolbar) findViewById(R.id.toolbar);
		if (toolBar != null) {
			setSupportActionBar(toolBar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("");
		}

		if (savedInstanceState != null) {
			// After recreation the fragment manager has already restored the fragment, so the
			// reference is looked up by container id instead of a new one being created.
			contactDetailFragment = (ContactDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		} else {
			contactDetailFragment = new ContactDetailFragment();
			contactDetailFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, contactDetailFragment).commit();
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setCustomTitle("");
	}

	@Override
	public void onListUpdated() {
		// The field can be null if no fragment is found in the container after recreation.
		if (contactDetailFragment != null) {
			contactDetailFragment.setGroupName();
		}
	}
}
