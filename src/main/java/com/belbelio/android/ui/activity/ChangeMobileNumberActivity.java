package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ChangeMobileNumberFragment;

/**
 * Hosts ChangeMobileNumberFragment, opened from the profile screen. The fragment finishes this
 * activity once the PIN code screen returns RESULT_OK.
 */
public class ChangeMobileNumberActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		setCustomTitle(getString(R.string.PROFILE_CHANGEPHONE_title));

		if (savedInstanceState != null) return;
		ChangeMobileNumberFragment fragment = new ChangeMobileNumberFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
