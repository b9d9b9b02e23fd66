package com.belbelio.android.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ColourThemeFragment;

/**
 * Hosts ColourThemeFragment, which applies the tapped theme and reports its base colour here; the
 * action bar is repainted in that colour at once.
 */
public class ColourThemeActivity extends BaseActivity implements ColourThemeFragment.OnThemeUpdateListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		setCustomTitle(getString(R.string.reg_appearance_colour_theme));

		if (savedInstanceState != null) return;
		ColourThemeFragment fragment = new ColourThemeFragment();
		fragment.setArguments(getIntent().getExtras());

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
	}

	@Override
	public void onUpdated(int value) {
		if (getSupportActionBar() != null) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(value));
		}
	}
}
