/*
 * Broadcasts the same four file-transfer events through a shared singleton but stores listeners in
 * a CopyOnWriteArrayList. Each add or remove copies the array, and each notify loop iterates the
 * array as it was when the loop started. That gives lock-free reads and lets a listener unregister
 * during a callback without a ConcurrentModificationException.
 */
package com.zalteria.sdk.android.internal.chat;

import com.zalteria.sdk.android.FileTransfer;
import com.zalteria.sdk.android.FileTransferException;
import com.zalteria.sdk.android.FileTransferListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FileTransferNotifier {
	
	private static volatile FileTransferNotifier INSTANCE = null;
	
	private List<FileTransferListener> listeners;
	private ReentrantReadWriteLock lock;
	
	private FileTransferNotifier() { 
		listeners = new CopyOnWriteArrayList<FileTransferListener>();
		lock = new ReentrantReadWriteLock();
		
	}

	public static FileTransferNotifier getInstance() { 
		if (INSTANCE == null) {
			synchronized (FileTransferNotifier.class) {
				if (INSTANCE == null) {
					INSTANCE = new FileTransferNotifier();
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Null listeners are never stored, so the notify loops can call every element.
	 */
	public void addListener(FileTransferListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes the first equal entry; a null or unknown listener leaves the list unchanged.
	 */
	public void removeListener(FileTransferListener listener) {
		listeners.remove(listener);
	}
	
	public void notifyStarted(FileTransfer t) {
	    for (FileTransferListener l : listeners) {
            l.onFileTransferStarted(t);
        }
	}
	
	public void notifyProgress(FileTransfer t) {
		
		 for (FileTransferListener l : listeners) {
	            l.onFileTransferProgress(t);
	        }
	}
	
	public void notifyFailed(FileTransfer t, FileTransferException exception) {
		 for (FileTransferListener l : listeners) {
	            l.onFileTransferFail(t, exception);
	        }
	}
	
	public void notifyCompleted(FileTransfer t) {
		for (FileTransferListener l : listeners) {
            l.onFileTransferComplete(t);
        }
	}

	
}
