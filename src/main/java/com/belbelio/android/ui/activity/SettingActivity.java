package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.SettingFragment;

/**
 * Hosts SettingFragment, the home screen settings (screen 17). The launching intent's extras
 * become the fragment's arguments.
 */
public class SettingActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (savedInstanceState == null) {
			SettingFragment fragment = new SettingFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}
}
