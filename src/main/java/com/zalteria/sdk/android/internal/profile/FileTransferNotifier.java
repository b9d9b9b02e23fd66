/*
 * Keeps one process-wide list of file transfer listeners and sends started, progress, complete and
 * fail events to them in the order they were added, on the caller's thread. Registration takes the
 * write lock. Each notify method copies the list under the read lock and then calls the listeners
 * with no lock held. cancelAll walks a separate list of conversation listeners instead and calls
 * onConversationChanged on each one.
 */
package com.zalteria.sdk.android.internal.profile;

import com.zalteria.sdk.android.ConversationHolder;
import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileTransferNotifier {
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	/**
	 * volatile makes the double-checked locking in getInstance hand a fully built object to
	 * threads that skip the synchronized block.
	 */
	private static volatile FileTransferNotifier instance = null;
	private List<FileTransferListener> listeners = new ArrayList<FileTransferListener>();
	private List<ConversationHolder.ConversationListener> tasks = new ArrayList<ConversationHolder.ConversationListener>();

	private FileTransferNotifier() {
		
	}
	
	public static FileTransferNotifier getInstance() {
		if (instance == null) {
			synchronized (FileTransferNotifier.class) {
				if (instance == null) {
					instance = new FileTransferNotifier();
				}
			}
		}
		
		return instance;
	}
	
	public void addListener(FileTransferListener listener) {
		// A null listener is silently dropped. Adding the same listener twice keeps both entries,
		// so it is then notified twice per event.
		if (listener != null) {
			Lock writeLock = lock.writeLock();
			writeLock.lock();
			try {
				listeners.add(listener);
			} finally {
				writeLock.unlock();
			}
		}
	}
	
	/**
	 * Returns a copy so that listeners run after the read lock is released. A listener that called
	 * addListener while this thread still held the read lock would block, because
	 * ReentrantReadWriteLock cannot upgrade a read lock to a write lock.
	 */
	private List<FileTransferListener> snapshotListeners() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return new ArrayList<FileTransferListener>(listeners);
		} finally {
			readLock.unlock();
		}
	}
	
	public void notifyProgress(FileTransfer transfer) {
		Iterator <FileTransferListener> iterator = snapshotListeners().iterator();
		while (iterator.hasNext()) {
			FileTransferListener listener = iterator.next();
			listener.onFileTransferProgress(transfer);
		}
	}
	
	public void notifyFail(FileTransfer transfer, FileTransferException exception) {
		Iterator <FileTransferListener> iterator = snapshotListeners().iterator();
		while (iterator.hasNext()) {
			FileTransferListener listener = iterator.next();
			listener.onFileTransferFail(transfer, exception);
		}
	}
	
	public void cancelAll() {
		Iterator <ConversationHolder.ConversationListener> iterator = tasks.iterator();
		while (iterator.hasNext()) {
			ConversationHolder.ConversationListener task = iterator.next();
			task.onConversationChanged();
		}
	}
	
	public void notifyComplete(FileTransfer transfer) {
		Iterator <FileTransferListener> iterator = snapshotListeners().iterator();
		while (iterator.hasNext()) {
			FileTransferListener listener = iterator.next();
			listener.onFileTransferComplete(transfer);
		}
	}	
	
	public void notifyStarted(FileTransfer transfer) {
		Iterator <FileTransferListener> iterator = snapshotListeners().iterator();
		while (iterator.hasNext()) {
			FileTransferListener listener = iterator.next();
			listener.onFileTransferStarted(transfer);
		}
	}
}
