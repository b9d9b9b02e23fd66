/*
 * Creates, opens and extends chat conversations through the SDK's chat manager. createConversation
 * returns an id, and openConversation turns that id into an activity launch. For a one-to-one
 * chat, addParticipants combines the two and builds a new conversation with the old partner plus
 * the new people. Group chats gain the new members in place. Both paths need an IM connection and
 * report failure with a message dialog.
 */
package com.belbelio.android.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.callator.android.R;
import com.belbelio.android.ui.activity.ConversationActivity;
import com.belbelio.android.ui.fragments.ConversationFragment;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZalteriaSdk;
import com.zalteria.sdk.android.Participant;

import java.util.ArrayList;

public class ConversationUtils {

    /**
     * Returns the new conversation id, or -1 on failure. No participants or no IM connection shows
     * a dialog here. A result flagged by showChatErrorIfAny also yields -1.
     */
    public static long createConversation(final ArrayList<Participant> participants, Activity activity) {

        // -1 stays the result when either check fails.
        long conversationId = -1;

        boolean isIMConnected = ZalteriaSdk.getChatManager().isIMConnected();

        if (participants.size() > 0 && isIMConnected) {

            conversationId = ZalteriaSdk.getChatManager().createChat(participants);

            if (AppUtils.showChatErrorIfAny(conversationId, activity)) {
                conversationId = -1;
            }

        } else {

            AppUtils.showMessageDialog(activity, R.string.ALERT_couldnt_create_conversation, DialogHelper.AlertFlags.DEFAULT);
        }

        return conversationId;
    }

    public static void openConversation(Activity activity, long conversationId) {

        Intent conversationIntent = new Intent(activity, ConversationActivity.class);
        // ConversationActivity gets the conversation id only through the bundle built by
        // ConversationFragment.getBundle.
        conversationIntent.putExtras(ConversationFragment.getBundle(conversationId));
        activity.startActivity(conversationIntent);
    }

    public static void addParticipants(ArrayList<Participant> participants, ZKConversation conversation, final Activity activity) {

        boolean isIMConnected = ZalteriaSdk.getChatManager().isIMConnected();

        if (isIMConnected) {

            if (!conversation.isGroup()) {

                // This adds the current partner to the caller's own list, so the list that was
                // passed in is changed.
                participants.add(conversation.getParticipants().get(0));
                long conversationId = createConversation(participants, activity);

                // createConversation has already shown a dialog on failure. Returning here also
                // skips finishing the activity.
                if (conversationId < 0) {
                    return;
                }

                openConversation(activity, conversationId);

            } else {

                conversation.addParticipants(participants);
            }

            // Finish the activity after a short delay.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // This runs 1000 ms later on the thread that created the Handler. That thread
                    // needs a Looper, which is normally the UI thread.
                    activity.finish();
                }
            }, 1000);

        } else {
            AppUtils.showMessageDialog(activity, R.string.ALERT_couldnt_add_participants, DialogHelper.AlertFlags.DEFAULT);
        }
    }
}
