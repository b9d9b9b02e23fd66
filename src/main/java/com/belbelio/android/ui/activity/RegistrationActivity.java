package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.RegistrationFragment;

/**
 * Hosts RegistrationFragment. The fragment starts the verification screen from this activity, so
 * its RESULT_OK arrives here: the main screen opens and registration is closed. Results of the
 * fragment's own requests (the country picker) reach it through super; other results of the
 * verification request are passed on to it.
 */
public class RegistrationActivity extends BaseActivity {

	private RegistrationFragment mRegistrationFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		if (savedInstanceState == null) {
			mRegistrationFragment = new RegistrationFragment();
			mRegistrationFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mRegistrationFragment).commit();
		} else {
			mRegistrationFragment = (RegistrationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RegistrationFragment.REQUEST_CODE_FOR_VERIFICATION_SCREEN) {
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			} else {
				mRegistrationFragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
