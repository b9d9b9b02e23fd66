/*
 * Hosts HomeEditGroupFragment in a single container and passes it the launch extras.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.HomeEditGroupFragment;

public class HomeEditGroupActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		// On recreation the fragment manager restores the existing fragment, so it is added only
		// on first creation.
		if (savedInstanceState != null) return;
		HomeEditGroupFragment frag = new HomeEditGroupFragment();
		FragmentManager fm = getSupportFragmentManager();
		frag.setArguments(getIntent().getExtras());
		fm.beginTransaction().add(R.id.fragment_container, frag).commit();
	}
}
