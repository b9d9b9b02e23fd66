/*
 * Fans file-transfer lifecycle events (start, progress, failure and completion) out to registered
 * listeners through one shared instance. A read-write lock guards the listener list, and add and
 * remove take the write lock. Each notify method logs the event at debug level, takes a copy via
 * snapshot under the read lock, and then calls every listener with no lock held. Listeners can
 * therefore register or unregister from inside a callback without deadlock or a
 * ConcurrentModificationException.
 */
package com.zalteria.sdk.android.internal.chat;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;
import com.zalteria.sdk.android.internal.api.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileTransferDispatcher {
	
	private static volatile FileTransferDispatcher INSTANCE = null;
	
	private List<FileTransferListener> listeners;
	private ReentrantReadWriteLock lock;
	
	private FileTransferDispatcher() { 
		listeners = new ArrayList<FileTransferListener>();
		lock = new ReentrantReadWriteLock();
		
	}

	public static FileTransferDispatcher getInstance() { 
		if (INSTANCE == null) {
			synchronized (FileTransferDispatcher.class) {
				if (INSTANCE == null) {
					INSTANCE = new FileTransferDispatcher();
				}
			}
		}
		return INSTANCE;
	}
	
	/**
	 * Null listeners are ignored here, which is why the notify loops need no null check.
	 * Duplicates are kept and notified once per registration.
	 */
	public void addListener(FileTransferListener listener) {
		if (listener == null) return;
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
            listeners.add(listener);
        } finally {
            writeLock.unlock();
        }
	}
	
	/**
	 * Removes one matching entry by equals; a listener that is not registered leaves the list
	 * unchanged.
	 */
	public void removeListener(FileTransferListener l) {
		if (l == null) return;
		Lock writeLock = lock.writeLock();
		writeLock.lock();
		try {
            listeners.remove(l);
        } finally {
            writeLock.unlock();
        }
	}
	
	/**
	 * A listener added after the copy is taken misses the event being delivered, and one removed
	 * afterwards still receives it.
	 */
	private List<FileTransferListener> snapshot() {
		Lock readLock = lock.readLock();
		readLock.lock();
		try {
			return new ArrayList<FileTransferListener>(listeners);
		} finally {
			readLock.unlock();
		}
	}
	
	public void notifyStarted(FileTransfer t) {
		DebugLog.logDebug("MM", "onTransferStarted");
	    for (FileTransferListener l : snapshot()) {
            l.onFileTransferStarted(t);
        }
	}
	
	public void notifyProgress(FileTransfer t) {
		DebugLog.logDebug("MM", "onProgressChanged");
		 for (FileTransferListener l : snapshot()) {
	            l.onFileTransferProgress(t);
	        }
	}
	
	public void notifyFailed(FileTransfer t, FileTransferException exception) {
		DebugLog.logDebug("MM", "onTransferFailed");
		 for (FileTransferListener l : snapshot()) {
	            l.onFileTransferFail(t, exception);
	        }
	}
	
	public void notifyCompleted(FileTransfer t) {
		DebugLog.logDebug("MM", "onTransferCompleted");
		for (FileTransferListener l : snapshot()) {
            l.onFileTransferComplete(t);
        }
	}
	
}
