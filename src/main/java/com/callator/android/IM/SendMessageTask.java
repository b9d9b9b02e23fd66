/*
 * Sends a message the user wrote, off the UI thread. doInBackground sets the message's text, adds
 * it to its conversation, sends it, and records sent or failed on it. onPostExecute then refreshes
 * the list and notifies ChatManager about the conversation.
 */
package com.callator.android.IM;

import android.os.AsyncTask;
import android.widget.Toast;

import com.callator.android.R;
import com.callator.android.chat.ChatManager;

/**
 * Stores a message the user wrote and sends it through the conversation's SDK chat; the message
 * is marked sent or failed.
 */
class SendMessageTask extends AsyncTask<ChatMessage, Void, Boolean> {

    private final MessageActivity activity;
    private final String body;
    /**
     * Set in doInBackground so that onPostExecute can pass its id to ChatManager.
     */
    private Conversation conversation;

    SendMessageTask(MessageActivity activity, String body) {
        this.activity = activity;
        this.body = body;
    }

    @Override
    protected Boolean doInBackground(ChatMessage... messages) {
        ChatMessage message = messages[0];
        message.setText(body);
        conversation = message.getConversation();
        activity.sendToRecipients(activity, conversation);
        // The message joins the conversation before the send, so it is there even when sending
        // fails; only its status changes afterwards.
        conversation.addMessage(message, 0);
        boolean sent = ChatStarter.send(conversation, message);
        message.setStatus(sent ? ChatMessage.STATUS_SENT : ChatMessage.STATUS_FAILED);
        conversation.updateMessage(message);
        return sent;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        if (!sent) {
            Toast.makeText(activity, R.string.im_send_failed, Toast.LENGTH_SHORT).show();
        }
        activity.messageAdapter.notifyDataSetChanged();
        ChatManager.getInstance().notifyChanged(conversation.getId());
    }
}
