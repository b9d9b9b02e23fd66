/*
 * Shows RatingDialogFragment as a dialog over an otherwise empty screen and closes the activity
 * when the fragment reports that the dialog is finished.
 */
package com.belbelio.android.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.callator.android.R;
import com.belbelio.android.ui.fragments.RatingDialogFragment;

public class RatingDialogActivity extends BaseFragmentActivity implements RatingDialogFragment.RatingFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.single_fragment_container);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The dialog is shown only on first creation. After recreation, the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            RatingDialogFragment fragment = new RatingDialogFragment();
            fragment.setArguments(getIntent().getExtras());
            fragment.show(fragmentManager, "rating_dialog");
        }
    }

    @Override
    public void onFinishDialog() {
        finish();
    }
}
