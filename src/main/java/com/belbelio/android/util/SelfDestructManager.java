/*
 * Deletes messages that carry a time-to-live once it runs out after reading has begun. One lazily
 * created shared instance keeps the ids already scheduled and a listener list. scheduleDestruct
 * filters out messages it must not touch, starts a Timer for the remaining seconds, marks the
 * message as being read and asks listeners to refresh. When the timer fires, DestructTask deletes
 * the message through its conversation, tells listeners the id, and frees the id so it can be
 * scheduled again.
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.ZKConversation;
import com.zalteria.sdk.android.ZKMessage;
import com.zalteria.sdk.android.ZalteriaSdk;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SelfDestructManager {
    /**
     * Guarded by synchronizing on the set itself, not by lock; an id stays here from scheduling
     * until its task has run.
     */
    private HashSet<Long> scheduledIds = new HashSet<>();
    /**
     * Guards only listeners: add and remove take the write lock, and notifications copy the list
     * under the read lock.
     */
    private ReentrantReadWriteLock lock =
            new ReentrantReadWriteLock();

    private List<SelfDestructListener> listeners = new ArrayList<>();

    /**
     * volatile so the double-checked getInstance never hands out a partly built object to another
     * thread.
     */
    private static volatile SelfDestructManager instance;

    public interface SelfDestructListener {
        void updateView();
        void onDeletedOneMsg(long msgId);
    }

    private SelfDestructManager() {}

    public static SelfDestructManager getInstance() {
        if (instance == null) {
            synchronized(SelfDestructManager.class) {
                if (instance == null) {
                    instance = new SelfDestructManager();
                }
            }
        }
        return instance;
    }

    /**
     * Listeners are called on the copy, outside the lock, so a listener may add or remove
     * listeners while being notified.
     */
    private List<SelfDestructListener> snapshotListeners() {
        Lock rLock = lock.readLock();
        rLock.lock();
        try {
            return new ArrayList<>(listeners);
        } finally {
            rLock.unlock();
        }
    }

    private void notifyViewUpdate() {
        for (SelfDestructListener listener : snapshotListeners()) {
            listener.updateView();
        }
    }
    private void notifyDeleted(long msgId) {
        for (SelfDestructListener listener : snapshotListeners()) {
            listener.onDeletedOneMsg(msgId);
        }
    }

    public void addListener(SelfDestructListener listener) {
        Lock wLock = lock.writeLock();
        wLock.lock();
        try {
            listeners.add(listener);
        } finally {
            wLock.unlock();
        }
    }

    /**
     * Looks the conversation up by chatId through the chat manager and deletes at once, without
     * any scheduling.
     */
    public void destructMessageById(ZKMessage msg, long chatId) {
        destructMessage(msg, ZalteriaSdk.getChatManager().getChat(chatId));
    }

    public void scheduleDestruct(ZKMessage msg, ZKConversation deletor) {
        if (msg == null || deletor == null) {
            return;
        }
        // should not destruct message that has not valid id
        if (msg.getId() == -1L) {
            return;
        }
        // should not destruct message that has not been delivered
        if (msg.getSenderType() == ZKMessage.ZKMessageSenderType.Self &&
                msg.getState() != ZKMessage.ZKMessageState.Delivered) {
            return;
        }
        synchronized (scheduledIds) {
            if (scheduledIds.contains(msg.getId())) {
                return;
            }
        }
        // message dose not have valid ttl
        // should not destruct it
        if (msg.getValidFor() <= 0) {
            return;
        }

        // A positive read-begin timestamp means reading started earlier, so only the remaining
        // part of the time-to-live is waited.
        boolean beginToRead = msg.getReadBeginTimestamp() > 0;
        // Each scheduled message gets its own Timer, so DestructTask and the listener calls it
        // makes run on that timer's thread, not the UI thread.
        Timer timer = new Timer();
        synchronized (scheduledIds) {
            scheduledIds.add(msg.getId());
        }
        DestructTask task = new DestructTask(msg, deletor);
        if (beginToRead) {
            // readWhen is whole seconds since reading began. Example: validFor 30 with reading
            // begun 12 s ago gives readWhen 12 and a delay of (30-12)*1000 = 18000 ms; readWhen 0
            // (under a second) or above 30 takes the 10 ms branch.
            long readWhen = (System.currentTimeMillis() - msg.getReadBeginTimestamp()) / 1000;
            if (readWhen > 0 && readWhen <= msg.getValidFor()) {
                // the msg has read last time, so we schedult last time's
                // ttl - last time read timestamp
                timer.schedule(task, ((int) (msg.getValidFor() - readWhen)) * 1000);
            } else {
                // the msg has read, but it is stay in cache too long,
                // we just delet it very soon
                timer.schedule(task, 10);
            }
        } else {
            // the msg first time to read, so we schedult ttl
            timer.schedule(task, msg.getValidFor() * 1000);
        }
        // Called on every message that gets scheduled, whether or not reading had begun before.
        msg.beginToRead();
        // notify the view, the msg has been read, update it
        notifyViewUpdate();
    }

    public boolean isScheduled(long id) {
        synchronized (scheduledIds) {
            return scheduledIds.contains(id);
        }
    }

    public void removeListener(SelfDestructListener listener) {
        Lock wLock = lock.writeLock();
        wLock.lock();
        try {
            listeners.remove(listener);
        } finally {
            wLock.unlock();
        }
    }

    /**
     * Runs on the caller's thread, calling deleteMessages with a one-item list and then notifying
     * listeners with the id; deletor must not be null.
     */
    public void destructMessage(ZKMessage msg, ZKConversation deletor) {
        ArrayList<ZKMessage> msgs = new ArrayList<>();
        msgs.add(msg);
        deletor.deleteMessages(msgs);
        notifyDeleted(msg.getId());
    }

    private class DestructTask extends TimerTask {
        private ZKMessage message;
        private ZKConversation deleter;

        public DestructTask(ZKMessage message, ZKConversation deleter) {
            this.message = message;
            this.deleter = deleter;
        }

        /**
         * Deletion comes first, so isScheduled stays true until destructMessage has returned.
         */
        @Override
        public void run() {
            destructMessage(message, deleter);
            synchronized (scheduledIds) {
                scheduledIds.remove(message.getId());
            }
        }
    }
}
