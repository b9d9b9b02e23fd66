package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ZalteriaGalleryFragment;

/**
 * Hosts ZalteriaGalleryFragment (extras from ZalteriaGalleryFragment.getBundle). The fragment sets
 * RESULT_OK with the picked items under ZalteriaGalleryFragment.SELECTED_IMAGE_BUNDLE_ID; leaving
 * any other way returns RESULT_CANCELED.
 */
public class ZalteriaGalleryActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState == null) {
			ZalteriaGalleryFragment fragment = new ZalteriaGalleryFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
