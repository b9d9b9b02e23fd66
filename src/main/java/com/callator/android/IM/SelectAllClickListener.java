/*
 * Treats the select-all box as a switch over the chat screen's shared selectedMessages, then
 * refreshes the delete button and redraws the list.
 */
package com.callator.android.IM;

import android.view.View;
import android.widget.CheckBox;

/**
 * The chat screen's select-all box: checking it selects every message, unchecking clears the
 * selection.
 */
class SelectAllClickListener implements View.OnClickListener {

    private final MessageActivity activity;

    SelectAllClickListener(MessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        // Clearing first means a checked box never adds a message twice and an unchecked box
        // leaves nothing selected.
        activity.selectedMessages.clear();
        if (((CheckBox) view).isChecked()) {
            for (int i = 0; i < activity.messageAdapter.getCount(); i++) {
                activity.selectedMessages.add(activity.messageAdapter.getItem(i));
            }
        }
        activity.updateDeleteButton();
        activity.messageAdapter.notifyDataSetChanged();
    }
}
