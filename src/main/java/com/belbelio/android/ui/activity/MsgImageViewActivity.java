package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.MsgImageViewFragment;

/**
 * Hosts MsgImageViewFragment, which shows one image or video message (extras from
 * MsgImageViewFragment.getBundle) and handles the home and save menu items itself.
 */
public class MsgImageViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle("");
		}

		if (savedInstanceState == null) {
			MsgImageViewFragment fragment = new MsgImageViewFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}
}
