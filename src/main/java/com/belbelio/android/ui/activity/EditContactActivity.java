/*
 * Hosts EditContactFragment in a single container, passing it the launch extras as arguments, and
 * forwards runtime-permission results to that fragment.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.EditContactFragment;

/**
 * The Class EditContactActivity hosts the fragment for editing a contact
 * and forwards permission results to it.
 */
public class EditContactActivity extends BaseActivity {	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		// The fragment is added only on first creation; after recreation the fragment manager
		// restores it, and adding again would create a duplicate.
		if (savedInstanceState == null) {
			EditContactFragment fragment = new EditContactFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "FRAGMENT_TAG").commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The FRAGMENT_TAG tag must match the one used when adding; results reach the fragment
		// only if it extends BaseFragment.
		Fragment frag = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
		if (frag != null) {
			if (frag instanceof BaseFragment) {
				((BaseFragment) frag).onRequestPermissionsResult(requestCode, permissions , grantResults);
			}
		}
	}
}
