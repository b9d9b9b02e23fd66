/*
 * Hosts ConfirmVerificationFragment. getIntent builds the launch intent with "username" and
 * "isoCode" extras, which onCreate hands to the fragment as its arguments.
 */
package com.belbelio.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ConfirmVerificationFragment;

public class ConfirmVerificationActivity extends BaseActivity {

	public static Intent getIntent(Context context, String userName, String isoCode) {
		Intent i = new Intent(context, ConfirmVerificationActivity.class);
		i.putExtra("username", userName);
		i.putExtra("isoCode", isoCode);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.style.AppThemeOverlay, true);
		setContentView(R.layout.single_fragment_container);

		// After recreation the restored fragment is kept; adding another would duplicate it.
		if (savedInstanceState != null) return;
		ConfirmVerificationFragment confirmVerificationFragment = new ConfirmVerificationFragment();
		confirmVerificationFragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, confirmVerificationFragment).commit();
	}
}
