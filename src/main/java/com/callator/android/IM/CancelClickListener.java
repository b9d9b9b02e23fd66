package com.callator.android.IM;

import android.view.View;

/**
 * The chat screen's cancel button in select mode: leaves select mode, keeping every message.
 */
class CancelClickListener implements View.OnClickListener {

    private final MessageActivity activity;

    CancelClickListener(MessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.exitSelectMode();
        activity.messageAdapter.notifyDataSetChanged();
    }
}
