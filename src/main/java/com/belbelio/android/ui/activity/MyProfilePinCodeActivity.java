/*
 * Hosts MyProfilePinCodeFragment in a single container and passes it the launch intent's extras as
 * its arguments.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.MyProfilePinCodeFragment;

public class MyProfilePinCodeActivity extends BaseActivity {

    /**
     * Public extras key exposed for callers and the fragment.
     */
    public static final String MOBILE_NUMBER = "MOBILE_NUMBER";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        MyProfilePinCodeFragment fragment = new MyProfilePinCodeFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();

        fragment.setArguments(getIntent().getExtras());

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) fragmentManager.beginTransaction().add(R.id.fragment_container, fragment).commit();
    }
}
