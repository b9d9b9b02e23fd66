package com.callator.android.IM;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.callator.android.chat.ChatManager;

import java.util.ArrayList;

/**
 * Opens the chat screen (MessageActivity) on a stored conversation or on a new one with given
 * recipients.
 */
public class ChatLauncher {

    private final Context context;

    public ChatLauncher(Context context) {
        this.context = context;
    }

    /**
     * Opens a stored conversation; position is its row in the conversation list.
     */
    public void launch(String conversationId, String title, int position) {
        if (conversationId != null && conversationId.equals(ChatManager.getInstance().getPendingChatId())) {
            ChatManager.getInstance().setPendingChatId(null);
        }
        Intent intent = new Intent(context, MessageActivity.class);
        intent.setAction("OPEN_CONVERSATION");
        intent.putExtra("conversationObjectId", conversationId);
        intent.putExtra("title", title);
        intent.putExtra("position", position);
        start(intent, null);
    }

    /**
     * Opens a chat with one number; with findExisting a stored two-party conversation with it is
     * reused.
     */
    public void launchNew(String number, String name, boolean findExisting, Activity activity) {
        startChat(new MessageItem[] { new MessageItem(this, name, number) }, null, findExisting, activity, null);
    }

    /**
     * Opens a chat with the recipients: with findExisting a stored conversation with exactly these
     * members is reused, else the chat screen makes one (named groupName when given). A forward
     * message is sent as soon as the chat is open.
     */
    public void startChat(MessageItem[] items, String groupName, boolean findExisting, Activity activity,
            String forwardMessage) {
        ArrayList<String> numbers = new ArrayList<String>();
        for (MessageItem item : items) {
            numbers.add(item.number);
        }
        Conversation existing = findExisting ? ConversationStore.get().findWith(numbers) : null;
        Intent intent = new Intent(context, MessageActivity.class);
        if (existing != null) {
            intent.setAction("OPEN_CONVERSATION");
            intent.putExtra("conversationObjectId", existing.getId());
        } else {
            intent.setAction("ADD_CONVERSATION");
            intent.putExtra("ParticipantsCount", items.length);
            for (int i = 0; i < items.length; i++) {
                intent.putExtra("Participant" + i, items[i].number);
                intent.putExtra("ParticipantName" + i, TextUtils.isEmpty(items[i].name) ? items[i].number : items[i].name);
            }
            if (!TextUtils.isEmpty(groupName)) {
                intent.putExtra("groupName", groupName);
            }
        }
        if (!TextUtils.isEmpty(forwardMessage)) {
            intent.putExtra("forward_message", forwardMessage);
        }
        start(intent, activity);
    }

    private void start(Intent intent, Activity activity) {
        if (activity != null) {
            activity.startActivity(intent);
        } else {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
