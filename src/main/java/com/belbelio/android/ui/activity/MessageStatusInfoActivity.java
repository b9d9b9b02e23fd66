package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.MessageStatusInfoFragment;

/**
 * Hosts MessageStatusInfoFragment. The extras come from MessageStatusInfoFragment.getBundle, which
 * also hands the message over.
 */
public class MessageStatusInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			MessageStatusInfoFragment fragment = new MessageStatusInfoFragment();
			fragment.setArguments(getIntent().getExtras());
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
