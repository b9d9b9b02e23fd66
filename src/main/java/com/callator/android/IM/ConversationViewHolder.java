/*
 * Looks up the six child views of a conversation list row once, in the constructor, so that code
 * binding the row can use these fields instead of searching the row again.
 */
package com.callator.android.IM;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.callator.android.R;

/**
 * The views of a conversation list row (message_recentrow), kept as the row's tag.
 */
class ConversationViewHolder {
    final TextView titleView;
    final TextView snippetView;
    final TextView dateView;
    final TextView badgeView;
    final ImageView photoView;
    final CheckBox checkBox;

    /**
     * A field is null when the row has no view with that id, because findViewById returns null
     * then; a view of another type makes its cast throw ClassCastException.
     */
    ConversationViewHolder(View row) {
        titleView = (TextView) row.findViewById(R.id.conversation_title);
        snippetView = (TextView) row.findViewById(R.id.conversation_snippet);
        dateView = (TextView) row.findViewById(R.id.conversation_date);
        badgeView = (TextView) row.findViewById(R.id.conversation_badge);
        photoView = (ImageView) row.findViewById(R.id.contact_photo_imageview);
        checkBox = (CheckBox) row.findViewById(R.id.conversation_checkbox);
    }
}
