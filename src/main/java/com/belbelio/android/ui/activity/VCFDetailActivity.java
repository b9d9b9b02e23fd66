package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.VCFDetailFragment;

/**
 * Hosts VCFDetailFragment (extras from VCFDetailFragment.getBundle). The fragment draws its own
 * close and save buttons, so the action bar is hidden; it closes the screen through forceFinish.
 */
public class VCFDetailActivity extends BaseActivity implements VCFDetailFragment.ActionListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		if (savedInstanceState == null) {
			VCFDetailFragment fragment = new VCFDetailFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}

	/**
	 * Closes with the slide-out animation that matches the bottom_in the screen was opened with.
	 */
	@Override
	public void forceFinish() {
		finish();
		overridePendingTransition(R.anim.stay_in, R.anim.bottom_out);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			forceFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
