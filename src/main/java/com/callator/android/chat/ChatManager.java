package com.callator.android.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belbelio.android.util.Logger;
import com.callator.android.IM.ChatMessage;
import com.callator.android.IM.Conversation;
import com.callator.android.IM.ConversationChangeListener;
import com.callator.android.IM.ConversationStore;
import com.callator.android.IM.MessageActivity;
import com.callator.android.messaging.MessageEventListener;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The old IM's session: the conversation store, the conversation open on screen, conversations
 * waiting to be deleted or opened, and the listeners told about changes (on the main thread). It
 * listens to the SDK's chat list and has ConversationSync pull changes into the store.
 */
public class ChatManager implements com.zalteria.sdk.android.ChatManager.ChatsListListener {

    private static final String TAG = ChatManager.class.getSimpleName();

    /** Broadcast after a conversation changed, with the extra "conversationObjectId". */
    public static final String ACTION_CONVERSATION_UPDATED = "com.callator.im.conv.updated";

    private static ChatManager instance;

    private ConversationStore store;
    private volatile String currentConversation;
    private volatile Set pendingDeletes;
    private volatile String pendingChatId;
    private boolean attached;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ConversationChangeListener> listeners = new CopyOnWriteArrayList<ConversationChangeListener>();
    private final List<MessageEventListener> eventListeners = new CopyOnWriteArrayList<MessageEventListener>();

    public static synchronized ChatManager getInstance() {
        if (instance == null) {
            instance = new ChatManager();
        }
        instance.attach();
        return instance;
    }

    public static ChatManager get() {
        return getInstance();
    }

    /**
     * Starts listening to the SDK's chat list; tried again on each getInstance until it works.
     */
    private void attach() {
        if (attached) {
            return;
        }
        try {
            ZalteriaSdk.getChatManager().addChatsListListener(this);
            attached = true;
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Chat service not available", e);
        }
    }

    @Override
    public void onChatsListChanged() {
        ConversationSync.getInstance().sync();
    }

    /**
     * The store in use, the signed-in user's store until another one is set.
     */
    public synchronized ConversationStore getStore() {
        if (store == null) {
            store = ConversationStore.get();
        }
        return store;
    }

    public ConversationStore getConversationStore() {
        return getStore();
    }

    public synchronized void setConversationStore(ConversationStore conversationStore) {
        store = conversationStore;
    }

    /**
     * Clears the conversation's unread count, here and in its SDK chat.
     */
    public void markConversationRead(String conversationId) {
        Conversation conversation = getStore().getConversation(conversationId);
        if (conversation == null) {
            return;
        }
        conversation.markRead();
        long chatId = conversation.getChatId();
        if (chatId >= 0) {
            try {
                // the SDK's "chat opened": makes it the active chat and clears its badge
                ZalteriaSdk.getChatManager().setActiveChat(chatId);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Could not clear the badge of chat " + chatId, e);
            }
        }
        notifyChanged(conversationId);
    }

    /**
     * The id of the conversation open on screen, null when none is.
     */
    public void setCurrentConversation(String conversationId) {
        currentConversation = conversationId;
    }

    public String getCurrentConversation() {
        return currentConversation;
    }

    /**
     * Stores a received message in its conversation, which is made (with the sender as member)
     * when the id is new. A null date means now.
     */
    public void storeMessage(String senderId, String text, String conversationId, String uuid, Date date) {
        Conversation conversation = Conversation.getById(conversationId);
        if (conversation == null) {
            HashMap<String, String> others = new HashMap<String, String>();
            others.put(senderId, "");
            conversation = conversationId == null ? Conversation.create(others, null)
                    : Conversation.create(conversationId, others, null);
        }
        ChatMessage message = new ChatMessage();
        message.setText(text);
        message.setSenderId(senderId);
        message.setUuid(uuid);
        message.setStatus(ChatMessage.STATUS_NEW);
        message.setDate(date == null ? new Date() : date);
        conversation.addMessage(message, 1);
        notifyChanged(conversation.getId());
    }

    /**
     * Hands a received message on: to the chat screen when its conversation is open there (action
     * "incomign"), else to the store.
     */
    public void sendMessage(String senderId, String text, String conversationId, String uuid, Date date) {
        Context context = ZalteriaSdk.getContext();
        if (conversationId != null && conversationId.equals(currentConversation)) {
            Intent intent = new Intent(context, MessageActivity.class);
            intent.setAction("incomign");
            intent.putExtra("message", text);
            intent.putExtra("sender", senderId);
            intent.putExtra("uuid", uuid);
            intent.putExtra("conversationObjectId", conversationId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } else {
            storeMessage(senderId, text, conversationId, uuid, date);
        }
    }

    /**
     * Closes chat for the given conversations. For null (logout) the SDK chat list is no longer
     * followed and the session's store, open conversation and pending work are dropped.
     */
    public void disconnect(HashSet conversationIds) {
        if (conversationIds == null) {
            try {
                ZalteriaSdk.getChatManager().removeChatsListListener(this);
            } catch (RuntimeException e) {
                Logger.warn(TAG, "Chat service not available", e);
            }
            synchronized (ChatManager.class) {
                attached = false;
            }
            synchronized (this) {
                store = null;
            }
            currentConversation = null;
            pendingDeletes = null;
            pendingChatId = null;
        } else if (conversationIds.contains(currentConversation)) {
            currentConversation = null;
        }
    }

    /**
     * Conversations whose deletion is under way; a sync does not bring them back. null clears
     * them.
     */
    public void setPendingDeletes(HashSet conversationIds) {
        pendingDeletes = conversationIds == null ? null : Collections.unmodifiableSet(new HashSet(conversationIds));
    }

    Set getPendingDeletes() {
        return pendingDeletes;
    }

    /**
     * Pending deletes plus a conversation waiting to be opened.
     */
    public int getPendingCount() {
        Set deletes = pendingDeletes;
        return (deletes == null ? 0 : deletes.size()) + (pendingChatId == null ? 0 : 1);
    }

    /**
     * The conversation to open once the list has loaded, or null.
     */
    public String getPendingChatId() {
        return pendingChatId;
    }

    public void setPendingChatId(String conversationId) {
        pendingChatId = conversationId;
    }

    public void addListener(ConversationChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConversationChangeListener listener) {
        listeners.remove(listener);
    }

    public void addEventListener(MessageEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void removeEventListener(MessageEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Tells the listeners that data changed and broadcasts ACTION_CONVERSATION_UPDATED for the
     * conversation.
     */
    public void notifyChanged(String conversationId) {
        mainHandler.post(new Runnable() {
            public void run() {
                for (ConversationChangeListener listener : listeners) {
                    listener.onDataChanged();
                }
            }
        });
        Context context = ZalteriaSdk.getContext();
        if (context != null) {
            Intent intent = new Intent(ACTION_CONVERSATION_UPDATED);
            intent.setPackage(context.getPackageName());
            intent.putExtra("conversationObjectId", conversationId);
            context.sendBroadcast(intent);
        }
    }

    void notifyLoadStarted() {
        mainHandler.post(new Runnable() {
            public void run() {
                for (MessageEventListener listener : eventListeners) {
                    listener.onLoadStarted();
                }
            }
        });
    }

    void notifyLoadFinished() {
        mainHandler.post(new Runnable() {
            public void run() {
                for (MessageEventListener listener : eventListeners) {
                    listener.onLoadFinished();
                }
            }
        });
    }
}
