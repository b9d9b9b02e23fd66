package com.callator.android.IM;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a member row of the user-info screen (message_userinfo_row).
 */
class ParticipantViewHolder {
    TextView nameView;
    TextView numberView;
    ImageView arrowView;
}
