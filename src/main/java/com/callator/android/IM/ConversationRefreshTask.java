package com.callator.android.IM;

import android.os.AsyncTask;

import com.callator.android.chat.ChatManager;
import com.callator.android.chat.ConversationSync;

import java.util.ArrayList;

/**
 * Syncs the store with the SDK's chats in the background, then hands the store's conversations to
 * the list screen.
 */
class ConversationRefreshTask extends AsyncTask<Void, Void, ArrayList> {

    private final MessageRecentsActivity activity;

    ConversationRefreshTask(MessageRecentsActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        ConversationSync.getInstance().syncNow();
        return ChatManager.getInstance().getConversationStore().getConversationList();
    }

    @Override
    protected void onPostExecute(ArrayList conversations) {
        activity.loadConversationList(conversations);
    }
}
