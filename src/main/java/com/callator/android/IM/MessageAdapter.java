/*
 * Keeps items, a copy of the conversation's messages that refresh fills and that add, remove and
 * clear change directly. Each change goes through changed, which redraws the list and tells the
 * listener. getView binds each row from items and reads the activity's selectMode,
 * selectedMessages and actionDialog. Check box and row clicks update selectedMessages through
 * toggle.
 */
package com.callator.android.IM;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callator.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages of the chat screen's conversation. A row shows the text, the time and, in a group,
 * the sender; own messages sit on the right. In select mode rows carry a check box; otherwise a
 * long press opens the screen's action dialog. The adapter also keeps the screen's draft in step
 * with the text field and puts a saved draft back into it.
 */
class MessageAdapter extends BaseAdapter {

    private final MessageActivity activity;
    private final Context context;
    private final int resource;
    private final EditText input;
    private final ConversationChangeListener listener;
    /**
     * The rows shown, in the conversation's order at the last refresh, plus anything add appended
     * since.
     */
    private final ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
    /**
     * Null until setConversation; getView and refresh handle null, while remove and clear need it
     * set.
     */
    private Conversation conversation;

    MessageAdapter(MessageActivity activity, Context context, int resource, EditText input,
            ConversationChangeListener listener) {
        this.activity = activity;
        this.context = context;
        this.resource = resource;
        this.input = input;
        this.listener = listener;
        // Every edit of the field, including the setText in setConversation, is copied into
        // activity.draftText.
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                MessageAdapter.this.activity.draftText = s.toString();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * Shows the conversation's messages; a draft saved for it goes back into the empty text field.
     */
    public void setConversation(Conversation conversation) {
        this.conversation = conversation;
        String draft = conversation.getDraft();
        // The saved draft is restored only into an empty field, so text already typed is kept.
        // Clearing the draft afterwards means it is restored once: switching to the same
        // conversation again finds no draft.
        if (!TextUtils.isEmpty(draft) && input.getText().length() == 0) {
            input.setText(draft);
            // Moves the cursor to the end of the restored text.
            input.setSelection(draft.length());
            conversation.setDraft(null);
        }
        refresh();
    }

    public void add(ChatMessage message) {
        items.add(message);
        changed();
    }

    /**
     * Deletes the messages from the conversation.
     */
    public void remove(List messages) {
        // The messages leave the conversation first and then items; removeAll drops every item
        // equal to one in the list.
        conversation.removeMessages(messages);
        items.removeAll(messages);
        changed();
    }

    /**
     * Deletes every message of the conversation.
     */
    public void clear() {
        conversation.clearMessages();
        items.clear();
        changed();
    }

    /**
     * Shows the conversation's messages again.
     */
    public void refresh() {
        items.clear();
        if (conversation != null) {
            // Copies while holding the conversation's lock, so code that also locks on the
            // conversation cannot change its messages halfway through the copy.
            synchronized (conversation) {
                items.addAll(conversation.getMessages());
            }
        }
        changed();
    }

    /**
     * Every change to items ends here: the list view redraws, then the listener passed to the
     * constructor is told.
     */
    private void changed() {
        notifyDataSetChanged();
        listener.onMessagesChanged();
    }

    public int getCount() {
        return items.size();
    }

    public ChatMessage getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        // Ids are positions, so a message's id shifts when one before it is removed.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so everything below must reset each view it touches.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(resource, parent, false);
        final ChatMessage message = items.get(position);
        boolean outgoing = message.isOutgoing();

        ((LinearLayout) row).setGravity(outgoing ? Gravity.RIGHT : Gravity.LEFT);
        View bubble = row.findViewById(R.id.message_bubble);
        bubble.setBackgroundColor(context.getResources().getColor(outgoing ? R.color.im_bubble_out : R.color.im_bubble_in));
        ((TextView) row.findViewById(R.id.message_text)).setText(message.getText());

        StringBuilder info = new StringBuilder();
        // The sender is named only for incoming messages in a group; a sender missing from the
        // participant map shows its raw sender id.
        if (!outgoing && conversation != null && conversation.isGroup()) {
            String name = Conversation.getParticipantMap(conversation).get(message.getSenderId());
            info.append(name != null ? name : message.getSenderId()).append("  ");
        }
        if (message.getDate() != null) {
            info.append(DateUtils.formatDateTime(context, message.getDate().getTime(),
                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH));
        }
        if (message.getStatus() == ChatMessage.STATUS_FAILED) {
            info.append("  ").append(context.getString(R.string.im_not_sent));
        }
        ((TextView) row.findViewById(R.id.message_info)).setText(info);

        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.message_checkbox);
        // Visibility and check state are set on every bind, because a recycled row still carries
        // the previous message's state.
        checkBox.setVisibility(activity.selectMode ? View.VISIBLE : View.GONE);
        checkBox.setChecked(activity.selectedMessages.contains(message));
        // The listeners are replaced on each bind so that a recycled row acts on the message it
        // now shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggle(message, checkBox.isChecked());
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Outside select mode a plain click does nothing.
                if (activity.selectMode) {
                    checkBox.setChecked(!checkBox.isChecked());
                    toggle(message, checkBox.isChecked());
                }
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unhandled, both in select mode and when
                // the screen has no action dialog.
                if (activity.selectMode || activity.actionDialog == null) {
                    return false;
                }
                activity.selectedMessage = message;
                activity.actionDialog.show();
                return true;
            }
        });
        return row;
    }

    /**
     * Adds a message to the selection at most once, removes it when unchecked, and then lets the
     * screen update its delete button.
     */
    private void toggle(ChatMessage message, boolean selected) {
        if (selected) {
            if (!activity.selectedMessages.contains(message)) {
                activity.selectedMessages.add(message);
            }
        } else {
            activity.selectedMessages.remove(message);
        }
        activity.updateDeleteButton();
    }
}
