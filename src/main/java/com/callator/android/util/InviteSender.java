package com.callator.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.callator.android.R;
import com.zalteria.sdk.android.internal.main.AccountManager2;

import java.util.Collections;

/**
 * Invites a contact to the app by SMS: the messaging app opens with the invitation, and the
 * number is reported to the server as invited.
 */
public class InviteSender {
    private final Context context;
    private final Activity activity;
    private final Runnable onInvited;

    /**
     * onInvited, when not null, runs once the messaging app was opened.
     */
    public InviteSender(Context context, Activity activity, Runnable onInvited) {
        this.context = context;
        this.activity = activity;
        this.onInvited = onInvited;
    }

    public void sendInvite(String number) {
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        sms.putExtra("sms_body", context.getString(R.string.invite_message, context.getString(R.string.app_name)));
        activity.startActivity(sms);
        AccountManager2.getInstance().inviteNumbers(Collections.singletonList(number));
        if (onInvited != null) {
            onInvited.run();
        }
    }
}
