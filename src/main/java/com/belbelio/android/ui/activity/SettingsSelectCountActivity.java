package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.SettingsSelectCountFragment;

/**
 * Hosts SettingsSelectCountFragment, the home screen count picker (screen 18); the fragment sets
 * the result and finishes it. The launching intent's extras become the fragment's arguments.
 */
public class SettingsSelectCountActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (savedInstanceState == null) {
			SettingsSelectCountFragment fragment = new SettingsSelectCountFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}
}
