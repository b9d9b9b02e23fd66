/*
 * Tracks a set of member id strings for each chat id behind one shared instance. A read-write lock
 * guards the map, so reads can overlap while writes are exclusive. Readers get a copy of the set,
 * so changing what getMembers returns does not alter the stored membership.
 */
package com.zalteria.sdk.android.internal.chat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/* Member ids stored per chat id. */
public class ChatMemberRegistry {
	private static volatile ChatMemberRegistry INSTANCE = null;
	
	private HashMap<Long, HashSet<String>> memberIds;
	private ReentrantReadWriteLock lock;

	private ChatMemberRegistry() {
		memberIds = new HashMap<Long, HashSet<String>>();
		lock = new ReentrantReadWriteLock();
	}

	public static ChatMemberRegistry getInstance() {
		if (INSTANCE == null) {
			synchronized (ChatMemberRegistry.class) {
				if (INSTANCE == null) {
					INSTANCE = new ChatMemberRegistry();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Null for an unknown chat; otherwise a copy of the stored set.
	 */
	public HashSet<String> getMembers(long chatId) {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			if (!memberIds.containsKey(chatId)) {
				return null;
			}
			HashSet<String> members = memberIds.get(chatId);
			return members == null ? null : new HashSet<String>(members);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Creates the set on the first add for a chat; adding an existing member changes nothing
	 * because a set holds no duplicates.
	 */
	public void addMember(long chatId, String member) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			HashSet<String> list;
			if (memberIds.containsKey(chatId)) {
				list = memberIds.get(chatId);
			} else {
				list = new HashSet<String>();
			}
			if (list == null)
				list = new HashSet<String>();

			list.add(member);
			memberIds.put(chatId, list);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Does nothing for an unknown chat. Removing the last member leaves an empty set, so
	 * getMembers then returns an empty set rather than null.
	 */
	public void removeMember(long chatId, String member) {
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
			if (memberIds.containsKey(chatId)) {
				HashSet<String> members = memberIds.get(chatId);
				members.remove(member);
				memberIds.put(chatId, members);
			}
		} finally {
			writeLock.unlock();
		}
	}

}
