/*
 * Shows FreeCallFailDialogFragment with the launch extras and closes the activity when the dialog
 * reports that it has finished.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.FreeCallFailDialogFragment;

/**
 * The Class FreeCallFailDialogActivity shows the dialog telling the user
 * that a free call has failed.
 */
public class FreeCallFailDialogActivity extends BaseFragmentActivity 
	implements FreeCallFailDialogFragment.ZalteriaDialogCancelListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		FragmentManager fm = getSupportFragmentManager();
		FreeCallFailDialogFragment failDialog = new FreeCallFailDialogFragment();
		failDialog.setArguments(getIntent().getExtras());
		// The fragment is built on every creation but shown only the first time; after recreation
		// the restored dialog is used instead.
		if (savedInstanceState == null) {
			failDialog.show(fm, "free_call_failed_dialog");
		}
	}

	@Override
	public void onFinishDialog() {
		finish();		
	}
}
