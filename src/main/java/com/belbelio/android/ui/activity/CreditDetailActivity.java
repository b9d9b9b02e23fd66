package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.CreditDetailFragment;

/**
 * Hosts CreditDetailFragment (minutes per country), passing the launching intent's extras
 * (INTENT_DATA_AVAILABLE_AMOUNT, INTENT_DATA_CURRENCY_CODE) as its arguments. The fragment turns
 * on the action bar's up arrow, which closes this screen.
 */
public class CreditDetailActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        if (savedInstanceState != null) return;
        final Fragment fragment = new CreditDetailFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, fragment, FRAGMENT_TAG).commit();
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
