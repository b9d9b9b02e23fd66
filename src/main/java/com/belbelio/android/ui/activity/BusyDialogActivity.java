/*
 * Hosts a BusyDialogFragment built from the intent extras, and finishes the activity when the
 * dialog reports through onFinishDialog that it has closed.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.BusyDialogFragment;

public class BusyDialogActivity extends BaseFragmentActivity implements BusyDialogFragment.ZalteriaBusyDialogCancelListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		// On recreation the fragment manager restores the dialog itself, so showing a new one here
		// would stack a second copy.
		if (savedInstanceState != null) return;
		FragmentManager fm = getSupportFragmentManager();
		BusyDialogFragment editNameDialog = new BusyDialogFragment();
		editNameDialog.setArguments(getIntent().getExtras());
		editNameDialog.show(fm, "busy_dialog");

	}

	@Override
	public void onFinishDialog() {
		finish();
	}

}
