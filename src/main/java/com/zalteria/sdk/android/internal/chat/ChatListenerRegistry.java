/*
 * Routes chat events to listeners registered per chat id, and keeps a separate list of listeners
 * for the chat list as a whole. One read-write lock guards both collections. Registration and
 * removal take the write lock, while each notify method takes the read lock only long enough to
 * copy the relevant list, then calls the listeners outside it. The copy lets a listener add or
 * remove listeners during a callback without a ConcurrentModificationException and without
 * blocking other threads. Callbacks run on the calling thread, in registration order.
 */
package com.zalteria.sdk.android.internal.chat;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ChatManager.ChatListener;
import com.zalteria.sdk.android.ChatManager.ChatsListListener;
import com.zalteria.sdk.android.Participant;
import com.zalteria.sdk.android.ZKMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ChatListenerRegistry {
	/**
	 * Volatile so that the double-checked locking in getInstance cannot publish a partly
	 * constructed registry to another thread.
	 */
	private static volatile ChatListenerRegistry instance = null;
	
	// Listeners
	private Map<Long, List<ChatListener>> chatListeners;
	private List<ChatsListListener> chatsListListeners;
	private ReentrantReadWriteLock lock;
	
	private ChatListenerRegistry() {
		// Listeners
		chatListeners = new HashMap<Long, List<ChatListener>>();
		chatsListListeners = new ArrayList<ChatManager.ChatsListListener>();
		lock = new ReentrantReadWriteLock();
	}
	
	public static ChatListenerRegistry getInstance() {
		if (instance == null) {
			synchronized (ChatListenerRegistry.class) {
				if (instance == null) {
					instance = new ChatListenerRegistry();
				} 
			}
		}
		return instance;
	}
	
	/**
	 * Drops every listener for the chat at once; later notifications for that id find no list and
	 * do nothing.
	 */
	public void removeChatListeners(long chatId) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			chatListeners.remove(chatId);
		} finally {
			writeLock.unlock();
		}
	}
	
	/**
	 * Returns null when the chat has no entry, otherwise a copy made under the read lock, so
	 * callers iterate it without holding any lock.
	 */
	private List<ChatListener> listenersOf(long chatId) {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			List<ChatListener> registered = chatListeners.get(chatId);
			return registered == null ? null : new ArrayList<ChatListener>(registered);
		} finally {
			readLock.unlock();
		}
	}
	
	/**
	 * Each listener receives onChatDataChanged before onMessageDeleted, and null entries in the
	 * list are skipped.
	 */
	public void notifyMessageDeleted(final long messageId, long chatId) {
		List<ChatListener> listeners = listenersOf(chatId);
		
		if (listeners != null) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatDataChanged();
					chatlistener.onMessageDeleted(messageId);
				}
			}
		}		
	}
	
	/**
	 * Only onComposingStateChanged fires here; unlike content changes, it is not preceded by
	 * onChatDataChanged.
	 */
	public void notifyComposingState(final String from, final boolean  composingState, final long chatId) {
		
		List<ChatListener> listeners = listenersOf(chatId);
		
		if (listeners != null) { 
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onComposingStateChanged(from, composingState);
				}
			}
		}
		
	}
	
	/**
	 * Creates the list on the first registration for a chat. The same listener added twice is
	 * stored twice and is notified twice. A null listener is stored but is skipped at notify time.
	 */
	public void addChatListener(long conversationId, ChatListener listener) {
		List<ChatListener> listeners;
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try{
			listeners = chatListeners.get(conversationId);
			if (listeners == null) {
				listeners = new ArrayList<ChatManager.ChatListener>();
			}
			listeners.add(listener);
			
			chatListeners.put(conversationId, listeners);
		} finally {
			writeLock.unlock();
		}
	}
	
	public void addChatsListListener(ChatsListListener listener) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			chatsListListeners.add(listener);
		} finally {
			writeLock.unlock();
		}
	}
	
	public void notifyParticipantAdded(final long chatId, final Participant participant) {
		List<ChatListener> listeners = listenersOf(chatId);
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onNewParticipantAdded(participant);
				}
			}
		}
	}
	
	public void notifyChatNameChanged(final long  chatId, final String chatName) {
		List<ChatListener> listeners = listenersOf(chatId);
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatDataChanged();
					chatlistener.onChatNameUpdated(chatId ,chatName);
				}
			}
		}
	}
	
	public void notifyAvatarUpdated(final long chatId) {
		List<ChatListener> listeners = listenersOf(chatId);
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatAvatarUpdated();
				}
			}
		}
	}
	
	/**
	 * The chat id is read from the message itself, so message must not be null.
	 */
	public void notifyMessageDataChanged(final ZKMessage message) {
		List<ChatListener> listeners = listenersOf(message.getChatId());
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatDataChanged();
					chatlistener.onMessageDataChanged(message);
				}
			}
		}
	}
	
	public void notifyDescriptionChanged(final long chatId, final String desc) {
		List<ChatListener> listeners = listenersOf(chatId);
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatDescriptionChanged(desc);
				}
			}
		}
	}
	
	/**
	 * isChatActive is passed to every listener unchanged, after onChatDataChanged.
	 */
	public void notifyNewMessage(ZKMessage message, boolean isChatActive){
		List<ChatListener> listeners = listenersOf(message.getChatId());
		if (listeners != null ) {
			for (ChatManager.ChatListener chatlistener : listeners) {
				if (chatlistener != null) {
					chatlistener.onChatDataChanged();
					chatlistener.onNewMessageAdded(message, isChatActive);
				}
			}
		}
	}
	
	public void notifyChatsListChanged() {
		List<ChatsListListener> listeners;
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			listeners = new ArrayList<ChatsListListener>(chatsListListeners);
		} finally {
			readLock.unlock();
		}
		for (ChatManager.ChatsListListener listener : listeners) {
			listener.onChatsListChanged();
		}
	}
	
	/**
	 * Removes one occurrence matched by equals, so a listener added twice needs two removals.
	 */
	public void removeChatsListListener(ChatsListListener listener) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			chatsListListeners.remove(listener);
		} finally {
			writeLock.unlock();
		}
	}
	
	
}
