package com.callator.android.IM;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Prepares a conversation list for the list screen off the UI thread: members are looked up in the
 * address book and the list is sorted newest first. A list handed over while the task runs
 * replaces the one being prepared.
 */
class ConversationLoadTask extends AsyncTask<Void, Void, ArrayList> {

    private final MessageRecentsActivity activity;
    private volatile ArrayList conversations;

    ConversationLoadTask(MessageRecentsActivity activity, ArrayList conversations) {
        this.activity = activity;
        this.conversations = conversations;
    }

    void setConversations(ArrayList conversations) {
        this.conversations = conversations;
    }

    @Override
    protected void onPreExecute() {
        activity.loadStarted = true;
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.onLoadStarted();
    }

    @Override
    protected ArrayList doInBackground(Void... params) {
        while (true) {
            ArrayList list = conversations;
            ArrayList sorted = list == null ? new ArrayList() : new ArrayList(list);
            activity.contactLoader.load(sorted);
            Collections.sort(sorted, new Comparator<Conversation>() {
                public int compare(Conversation a, Conversation b) {
                    return b.getSortKey().compareTo(a.getSortKey());
                }
            });
            if (list == conversations) {
                return sorted;
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList list) {
        activity.adapter.setConversations(list);
        activity.notifyAdapterChanged();
        int[] changed = activity.conversationTracker.update(list);
        if (changed != null) {
            activity.onItemsChanged(changed[0], changed[1]);
        }
        activity.loadStarted = false;
        activity.onLoadFinished();
        activity.onConversationsUpdated(true);
    }
}
