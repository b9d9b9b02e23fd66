/*
 * AsyncTask runs the three steps in order: onPreExecute on the UI thread picks or builds the
 * target conversation and points the chat screen at it; doInBackground reloads the target's
 * participants and passes its numbers to ChatStarter.notifyParticipants; and onPostExecute
 * refreshes the screen and calls ChatManager.notifyChanged. The target field carries the
 * conversation between the steps. Only onPreExecute sets it, so the later steps depend on it
 * having run first.
 */
package com.callator.android.IM;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import com.callator.android.chat.ChatManager;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds the chosen recipients (number -> name) to the open conversation. A group takes them as new
 * members; a two-party conversation is replaced by a new group of its partner and the recipients.
 * The SDK chat is told in the background.
 */
class LoadParticipantsTask extends AsyncTask<Intent, Void, Conversation> {

    private final MessageActivity activity;
    private final Hashtable contacts;
    /**
     * Set only in onPreExecute and then read by the background step.
     */
    private Conversation target;

    LoadParticipantsTask(MessageActivity activity, Hashtable contacts) {
        this.activity = activity;
        this.contacts = contacts;
    }

    @Override
    protected void onPreExecute() {
        Conversation current = activity.messageAdapter.getConversation();
        // A null current conversation and a non-group one both take the else branch, so only an
        // existing group is edited in place.
        if (current != null && current.isGroup()) {
            target = current;
            for (Object entry : contacts.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                target.addParticipant((String) e.getKey(), (String) e.getValue());
            }
            if (!TextUtils.isEmpty(activity.groupName)) {
                target.setName(activity.groupName);
            }
            target.save();
        } else {
            LinkedHashMap<String, String> members = new LinkedHashMap<String, String>();
            // The partner's members go in first and the recipients after them; a recipient already
            // present keeps its position in the LinkedHashMap but takes the name from contacts.
            if (current != null) {
                members.putAll(Conversation.getParticipantMap(current));
            }
            for (Object entry : contacts.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                members.put((String) e.getKey(), (String) e.getValue());
            }
            // current is not modified here; from now on the screen and the background step use
            // target.
            target = Conversation.create(members, activity.groupName);
        }
        // Switching conversationId and the current conversation here, on the UI thread, happens
        // before doInBackground starts.
        activity.conversationId = target.getId();
        ChatManager.getInstance().setCurrentConversation(target.getId());
        activity.messageAdapter.setConversation(target);
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Conversation doInBackground(Intent... intents) {
        target.reloadParticipants(activity, true);
        ChatStarter.notifyParticipants(activity, target.getId(), Conversation.getParticipantNumbers(target));
        return target;
    }

    @Override
    protected void onPostExecute(Conversation result) {
        activity.progressBar.setVisibility(View.GONE);
        activity.updateTitle();
        activity.scrollToBottom();
        // result is the same target that doInBackground returned.
        ChatManager.getInstance().notifyChanged(result.getId());
    }
}
