/*
 * Hosts NewContactFragment under a fixed tag and forwards runtime permission results to it,
 * because the activity receives those results.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.BaseFragment;
import com.belbelio.android.ui.fragments.NewContactFragment;

public class NewContactActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);
        // Only a fresh launch adds the fragment. After recreation, the restored fragment is found
        // again by the same tag.
        if (savedInstanceState == null) {
            final Fragment fragment = new NewContactFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "FRAGMENT_TAG").commit();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The lookup by tag also finds a restored fragment. Results are delivered only if that
        // fragment is a BaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("FRAGMENT_TAG");
        if (fragment != null && fragment instanceof BaseFragment) {
            ((BaseFragment)fragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
