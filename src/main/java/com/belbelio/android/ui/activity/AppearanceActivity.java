package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.AppearanceFragment;

/**
 * Hosts AppearanceFragment, opened from the profile screen.
 */
public class AppearanceActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		setCustomTitle(getString(R.string.PROFILE_appearance));

		if (savedInstanceState != null) return;
		AppearanceFragment fragment = new AppearanceFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
