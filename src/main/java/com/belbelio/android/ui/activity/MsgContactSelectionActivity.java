package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.MsgContactSelectionFragment;

/**
 * Hosts MsgContactSelectionFragment: the new-message screen, or the add-participants screen when
 * the extras come from MsgContactSelectionFragment.getBundle(chatId).
 */
public class MsgContactSelectionActivity extends BaseActivity {

	/**
	 * Request codes of the attachment screens that CreateMsgView and MediaSelectionDialogFragment
	 * start from this activity in the new-message flow: 201 gallery, 202 camera, 203 location and
	 * contact.
	 */
	private static final int REQUEST_GALLERY = 201;
	private static final int REQUEST_CAMERA = 202;
	private static final int REQUEST_LOCATION_OR_CONTACT = 203;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		if (savedInstanceState == null) {
			MsgContactSelectionFragment fragment = new MsgContactSelectionFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On success an attachment screen has already created the conversation and opened it, so
		// the selection screen behind it is closed.
		if (resultCode == RESULT_OK && (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA
				|| requestCode == REQUEST_LOCATION_OR_CONTACT)) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
