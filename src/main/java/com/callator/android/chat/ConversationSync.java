package com.callator.android.chat;

import com.belbelio.android.util.Logger;
import com.callator.android.IM.AccountInfo;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pulls the SDK's chats and messages into the old IM store (ConversationStore.syncWithChats) on a
 * sync thread of its own, then tells ChatManager's listeners what changed.
 */
public class ConversationSync {

    private static final String TAG = ConversationSync.class.getSimpleName();

    private static ConversationSync instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final AtomicBoolean queued = new AtomicBoolean();

    public static synchronized ConversationSync getInstance() {
        if (instance == null) {
            instance = new ConversationSync();
        }
        return instance;
    }

    public static ConversationSync get() {
        return getInstance();
    }

    /**
     * Queues a sync and returns at once. Calls made while one is still waiting share it.
     */
    public void sync() {
        if (queued.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
                public void run() {
                    queued.set(false);
                    syncNow();
                }
            });
        }
    }

    /**
     * Syncs on the calling thread; nothing happens while no user is logged in. Returns the ids of
     * the conversations that changed.
     */
    public synchronized Set<String> syncNow() {
        Set<String> changed = Collections.emptySet();
        if (!AccountInfo.isLoggedIn()) {
            return changed;
        }
        ChatManager manager = ChatManager.getInstance();
        manager.notifyLoadStarted();
        try {
            changed = manager.getStore().syncWithChats(manager.getPendingDeletes());
        } catch (RuntimeException e) {
            Logger.warn(TAG, "Sync with the chat service failed", e);
        } finally {
            manager.notifyLoadFinished();
        }
        for (String conversationId : changed) {
            manager.notifyChanged(conversationId);
        }
        return changed;
    }
}
