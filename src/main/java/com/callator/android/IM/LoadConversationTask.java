package com.callator.android.IM;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.callator.android.chat.ChatManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opens the chat screen on the conversation with the given recipients (number -> name): a stored
 * one with exactly these members, else a new one named after the screen's group name. The
 * conversation is set before execute returns; names and the SDK chat are settled in the
 * background.
 */
class LoadConversationTask extends AsyncTask<Intent, Void, Conversation> {

    private final MessageActivity activity;
    private final Hashtable contacts;
    private Conversation conversation;

    LoadConversationTask(MessageActivity activity, Hashtable contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    protected void onPreExecute() {
        ConversationStore store = ChatManager.getInstance().getStore();
        conversation = store.findWith(new ArrayList<String>(contacts.keySet()));
        if (conversation == null) {
            LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
            for (Object entry : contacts.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                members.put((String) e.getKey(), (String) e.getValue());
            }
            conversation = Conversation.create(members, activity.groupName);
        }
        activity.conversationId = conversation.getId();
        ChatManager.getInstance().setCurrentConversation(conversation.getId());
        activity.messageAdapter.setConversation(conversation);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Conversation doInBackground(Intent... intents) {
        conversation.reloadParticipants(activity, true);
        ChatStarter.start(activity, conversation.getId(), Conversation.getParticipantNumbers(conversation));
        return conversation;
    }

    @Override
    protected void onPostExecute(Conversation result) {
        activity.progressBar.setVisibility(View.GONE);
        activity.updateTitle();
        activity.scrollToBottom();
    }
}
