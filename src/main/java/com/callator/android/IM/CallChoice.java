package com.callator.android.IM;

import android.content.Context;

import com.callator.android.util.CallIntentFactory;

/**
 * A number the call chooser offers: the name, the number and whether it belongs to an app user
 * (a free call).
 */
class CallChoice {
    final String name;
    final String number;
    final boolean free;

    CallChoice(Context context, String name, String number) {
        this.name = name;
        this.number = number;
        this.free = CallIntentFactory.isCallatorNumber(context, number);
    }
}
