/*
 * Fills the conversation list from a list of Conversation objects that the activity sets. Each
 * bind resets the recycled row, writes the texts and date, and shows a photo only for two-party
 * rows with a photo id already found. It reads the activity's editMode, checkedIds and scrolling
 * flag, and writes checkedIds back when rows are checked.
 */
package com.callator.android.IM;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.callator.android.R;
import com.callator.android.util.ImageLoader;

import java.util.ArrayList;

/**
 * The rows of the conversation list: title, last message, time, unread count and, for two-party
 * conversations, the partner's photo (loaded while the list is not scrolling). A click opens the
 * conversation, or in edit mode checks the row.
 */
class ConversationListAdapter extends BaseAdapter {

    private final MessageRecentsActivity activity;
    private final Context context;
    private final int resource;
    private ArrayList conversations = new ArrayList();

    ConversationListAdapter(MessageRecentsActivity activity, Context context, int resource) {
        this.activity = activity;
        this.context = context;
        this.resource = resource;
    }

    public void setConversations(ArrayList conversations) {
        // A null list becomes an empty one, so getCount and getConversation never see null.
        this.conversations = conversations == null ? new ArrayList() : conversations;
    }

    /**
     * null for a position outside the list.
     */
    public Conversation getConversation(int position) {
        return position >= 0 && position < conversations.size() ? (Conversation) conversations.get(position) : null;
    }

    public int getCount() {
        return conversations.size();
    }

    public Object getItem(int position) {
        return getConversation(position);
    }

    public long getItemId(int position) {
        // The id is the position, so it changes whenever the list is reordered or replaced.
        return position;
    }

    /**
     * A stored name wins. Otherwise the other members' names are joined, with the group prefix
     * added for groups; for example, members shown as A and B in a group give prefix + "A, B".
     */
    String titleOf(Conversation conversation) {
        String title = conversation.getName();
        if (TextUtils.isEmpty(title)) {
            title = conversation.getDefaultTitle();
            if (conversation.isGroup()) {
                title = activity.groupConversationPrefix + title;
            }
        }
        return title;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(resource, parent, false);
            row.setTag(new ConversationViewHolder(row));
        }
        final ConversationViewHolder holder = (ConversationViewHolder) row.getTag();
        final Conversation conversation = getConversation(position);
        // Computed once here and captured by the click listener, so the opened chat gets the same
        // title the row shows.
        final String title = titleOf(conversation);

        holder.titleView.setText(title);
        holder.snippetView.setText(conversation.getLastMessage());
        // A timestamp of 0 shows an empty date instead of a time span counted from the epoch.
        holder.dateView.setText(conversation.getTimestamp() == 0 ? ""
                : DateUtils.getRelativeTimeSpanString(context, conversation.getTimestamp()));
        // With a badge of 0 the count is hidden, though its text is still set.
        holder.badgeView.setVisibility(conversation.getBadge() > 0 ? View.VISIBLE : View.GONE);
        holder.badgeView.setText(String.valueOf(conversation.getBadge()));

        // A recycled row may still hold another conversation's photo, so the placeholder is set
        // before any lookup.
        holder.photoView.setImageResource(R.drawable.unknown);
        if (!conversation.isGroup() && !MessageRecentsActivity.isScrolling) {
            // The photo belongs to the first non-user member. It appears only if
            // reloadParticipants has already filled photoIds; otherwise the placeholder stays.
            String[] keys = Conversation.getContactKeys(conversation);
            Integer photoId = keys.length > 0 ? (Integer) conversation.getPhotoIds().get(keys[0]) : null;
            if (photoId != null) {
                ImageLoader.get(context).display(photoId.intValue(), holder.photoView);
            }
        }

        holder.checkBox.setVisibility(activity.editMode ? View.VISIBLE : View.GONE);
        // The checked state comes from checkedIds by conversation id rather than from the row, so
        // checks survive row recycling and scrolling.
        holder.checkBox.setChecked(activity.checkedIds.contains(conversation.getId()));
        // The listeners are set again on every bind so they capture this position's conversation,
        // not the one the row showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                check(conversation, holder.checkBox.isChecked());
            }
        });

        row.setLongClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (activity.editMode) {
                    // In edit mode a row click flips the box itself, then records the new state
                    // the same way a direct box click does.
                    holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    check(conversation, holder.checkBox.isChecked());
                } else {
                    new ChatLauncher(activity).launch(conversation.getId(), title, position);
                }
            }
        });
        return row;
    }

    private void check(Conversation conversation, boolean checked) {
        if (checked) {
            activity.checkedIds.add(conversation.getId());
        } else {
            activity.checkedIds.remove(conversation.getId());
        }
        // Called after every change to checkedIds so the activity can update its done button for
        // the new selection.
        activity.updateDoneButton();
    }
}
