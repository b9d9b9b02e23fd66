package com.callator.android.IM;

import android.content.Context;
import android.text.TextUtils;

import com.belbelio.android.util.Logger;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;
import java.util.Map;

/**
 * Bridges old IM conversations to the SDK's chats (ZalteriaSdk.getChatManager()): makes the chat
 * of a conversation, sends through it, tells its members about changes and removes it.
 */
public final class ChatStarter {

    private static final String TAG = ChatStarter.class.getSimpleName();

    private ChatStarter() {
    }

    /**
     * Makes sure the conversation has an SDK chat with these recipients (numbers without "+").
     */
    public static void start(Context context, String conversationId, String[] recipients) {
        Conversation conversation = Conversation.getById(conversationId);
        if (conversation != null && recipients != null && recipients.length > 0) {
            ensureChat(conversation, recipients);
        }
    }

    /**
     * Hands the conversation's current members and name to its SDK chat: a group gets the member
     * list, a name is sent into the chat as a text message.
     */
    public static void notifyParticipants(Context context, String conversationId, String[] participants) {
        Conversation conversation = Conversation.getById(conversationId);
        if (conversation == null) {
            return;
        }
        try {
            long chatId = ensureChat(conversation, participants);
            ZKConversation chat = chatId < 0 ? null : ZalteriaSdk.getChatManager().getChat(chatId);
            if (chat == null) {
                return;
            }
            if (conversation.isGroup()) {
                chat.addParticipants(toSdkParticipants(conversation, participants));
            }
            if (!TextUtils.isEmpty(conversation.getName())) {
                chat.sendText(conversation.getName());
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "Could not update the chat of " + conversationId, e);
        }
    }

    /**
     * The SDK chat id of the conversation, made on first use; -1 when the SDK refused.
     */
    static long ensureChat(Conversation conversation, String[] recipients) {
        long chatId = conversation.getChatId();
        if (chatId < 0 && recipients != null && recipients.length > 0) {
            try {
                chatId = ZalteriaSdk.getChatManager().createChat(toSdkParticipants(conversation, recipients));
            } catch (RuntimeException e) {
                Logger.error(TAG, "Could not create a chat", e);
                chatId = -1;
            }
            if (chatId >= 0) {
                conversation.setChatId(chatId);
            }
        }
        return chatId;
    }

    private static ArrayList<com.zalteria.sdk.android.Participant> toSdkParticipants(Conversation conversation,
            String[] numbers) {
        Map<String, String> names = Conversation.getParticipantMap(conversation);
        ArrayList<com.zalteria.sdk.android.Participant> list = new ArrayList<com.zalteria.sdk.android.Participant>();
        for (String number : numbers) {
            com.zalteria.sdk.android.Participant participant = new com.zalteria.sdk.android.Participant();
            participant.setName(number.startsWith("+") ? number : "+" + number);
            participant.setNickname(names.get(number));
            list.add(participant);
        }
        return list;
    }

    /**
     * Sends the message text through the conversation's SDK chat; false when there is no chat or
     * the SDK refused.
     */
    static boolean send(Conversation conversation, ChatMessage message) {
        long chatId = ensureChat(conversation, Conversation.getParticipantNumbers(conversation));
        if (chatId < 0) {
            return false;
        }
        try {
            ZKConversation chat = ZalteriaSdk.getChatManager().getChat(chatId);
            if (chat == null) {
                return false;
            }
            ZKMessage.ZKMessageBuilder builder = new ZKMessage.ZKMessageBuilder();
            builder.setBody(message.getText());
            chat.sendMessage(builder);
            return true;
        } catch (FileTransferException e) {
            Logger.error(TAG, "Message not sent", e);
        } catch (RuntimeException e) {
            Logger.error(TAG, "Message not sent", e);
        }
        return false;
    }

    /**
     * Removes the conversation's SDK chat (a group is left first).
     */
    static void remove(Conversation conversation) {
        long chatId = conversation.getChatId();
        if (chatId < 0) {
            return;
        }
        try {
            ZKConversation chat = ZalteriaSdk.getChatManager().getChat(chatId);
            if (chat != null) {
                chat.delete();
            }
        } catch (RuntimeException e) {
            Logger.error(TAG, "Could not remove chat " + chatId, e);
        }
    }
}
