package com.callator.android.IM;

import android.content.Intent;
import android.os.AsyncTask;

import com.callator.android.chat.ChatManager;

/**
 * Puts a message received for the open conversation into it (off the UI thread), then plays the
 * message sound. When the screen holds no conversation the message goes to the store.
 */
class ReceiveMessageTask extends AsyncTask<Intent, Void, Boolean> {

    private final MessageActivity activity;
    private final String body;
    private final String sender;
    private final String uuid;

    ReceiveMessageTask(MessageActivity activity, String body, String sender, String uuid) {
        this.activity = activity;
        this.body = body;
        this.sender = sender;
        this.uuid = uuid;
    }

    @Override
    protected Boolean doInBackground(Intent... intents) {
        if (activity.messageAdapter.getConversation() == null) {
            String conversationId = intents.length > 0 ? intents[0].getStringExtra("conversationObjectId") : null;
            ChatManager.getInstance().storeMessage(sender, body, conversationId, uuid, null);
            return Boolean.FALSE;
        }
        activity.receiveMessage(body, sender, uuid);
        return Boolean.TRUE;
    }

    @Override
    protected void onPostExecute(Boolean shown) {
        if (shown) {
            activity.playNotificationSound();
            activity.scrollToBottom();
        }
    }
}
