package com.belbelio.android.ui.activity;

import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.SelectCurrencyFragment;

/**
 * Hosts SelectCurrencyFragment. The fragment answers the caller itself: a tapped row sets result
 * code SelectCurrencyFragment.INTENT_CURRENCY_SELECT with the code in extra "currecny" and
 * finishes this activity.
 */
public class CurrencySelectionActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		if (savedInstanceState != null) return;
		SelectCurrencyFragment fragment = new SelectCurrencyFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}
}
