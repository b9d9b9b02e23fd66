package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ConversationInfoFragment;

/**
 * Hosts ConversationInfoFragment, which reads the chat id from the intent extras
 * (ConversationInfoFragment.getBundle) and sets LEAVE_CHAT_RESULT_CODE on this activity itself.
 */
public class ConversationInfoActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);

		// A recreated activity gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			ConversationInfoFragment fragment = new ConversationInfoFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The fragment shows the home-up arrow but does not handle it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
