/*
 * Shows the dialog offered after a failed migration. Try Again asks the migration manager to run
 * performMigration again and then dismisses the dialog. The cancel button only dismisses it. The
 * activity saved in onAttach supplies the rounded background for the retry button.
 */
package com.belbelio.android.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.callator.android.R;
import com.belbelio.android.util.AppUtils;
import com.belbelio.android.widget.animation.RoundButtonDrawables;
import com.zalteria.sdk.android.internal.innerapi.InnerApiProvider;

public class PligmMigrationFailedDialog extends BaseDialogFragment {

    private Button mTryAgain, mDontTryNow;
    private Activity mActivity;

    public PligmMigrationFailedDialog() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout's own root layout parameters are not applied.
        View migrationFailedDialogView = inflater.inflate(R.layout.migration_failed_dialog, null);
        mTryAgain = (Button) migrationFailedDialogView.findViewById(R.id.btnTryAgain);
        RoundButtonDrawables buttonDrawables = new RoundButtonDrawables(mActivity);
        // Only the retry button gets the rounded background; the cancel button keeps its layout
        // styling.
        AppUtils.setBackgroundCompat(mTryAgain, buttonDrawables.getButtonDrawable());
        mDontTryNow = (Button) migrationFailedDialogView.findViewById(R.id.btnCancel);
        mTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InnerApiProvider.getMigrationManager().performMigration();
                dismiss();
            }
        });
        mDontTryNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return migrationFailedDialogView;
    }


}
