package com.callator.android.IM;

import android.view.View;

import java.util.ArrayList;

/**
 * The chat screen's done button in select mode: deletes the selected messages and leaves select
 * mode.
 */
class DoneClickListener implements View.OnClickListener {

    private final MessageActivity activity;

    DoneClickListener(MessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        activity.messageAdapter.remove(new ArrayList(activity.selectedMessages));
        activity.exitSelectMode();
    }
}
