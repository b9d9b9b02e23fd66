package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.SelectCountryFragment;

/**
 * Hosts SelectCountryFragment. The fragment answers the caller itself: a tapped row sets result
 * code SelectCountryFragment.INTENT_COUNTRY_SELECT with the Country in extra "country" and
 * finishes this activity.
 */
public class CountrySelectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		if (savedInstanceState != null) return;
		SelectCountryFragment fragment = new SelectCountryFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
