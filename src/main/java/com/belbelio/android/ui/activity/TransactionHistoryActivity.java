package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.TransactionFragment;

/**
 * Hosts TransactionFragment, the list of the account's top-up transactions; the fragment sets
 * the title and closes this screen from the action bar's up arrow.
 */
public class TransactionHistoryActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        if (savedInstanceState != null) {
            return;
        }
        final Fragment fragment = new TransactionFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
    }
}
