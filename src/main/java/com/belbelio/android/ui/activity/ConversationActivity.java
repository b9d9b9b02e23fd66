/*
 * Hosts ConversationFragment built from the intent extras. Every activity result is sent to that
 * fragment without calling the superclass, so results are handled only there.
 */
package com.belbelio.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.ConversationFragment;

public class ConversationActivity extends BaseActivity {

	private ConversationFragment mConversationFragment;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mConversationFragment != null) {
			mConversationFragment.onActivityResult(requestCode, resultCode, data);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_fragment_container);


		if (savedInstanceState != null) {
			// On recreation the restored fragment is fetched again so onActivityResult still has a
			// target.
			mConversationFragment = (ConversationFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			return;
		}
        mConversationFragment = new ConversationFragment();

        mConversationFragment.setArguments(getIntent().getExtras());


		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mConversationFragment).commit();
	}
}
