package com.callator.android;

import android.view.View;

/**
 * The recent calls tab's cancel button in edit mode: leaves edit mode without deleting.
 */
class CancelClickListener implements View.OnClickListener {

    private final RecentActivity activity;

    CancelClickListener(RecentActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.exitEditMode();
        activity.performSync();
    }
}
