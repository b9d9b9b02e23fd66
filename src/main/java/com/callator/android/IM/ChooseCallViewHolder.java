package com.callator.android.IM;

import android.view.View;
import android.widget.TextView;

import com.callator.android.R;

/**
 * The views of a call chooser row (message_choose_call_row); text holds the number to call.
 */
class ChooseCallViewHolder {
    final TextView name;
    final TextView text;
    final TextView type;

    ChooseCallViewHolder(View row) {
        name = (TextView) row.findViewById(R.id.choose_call_name);
        text = (TextView) row.findViewById(R.id.choose_call_number);
        type = (TextView) row.findViewById(R.id.choose_call_type);
    }
}
