/*
 * Keeps connection-state listeners as weak references, so registering does not keep a listener
 * alive, and broadcasts the connected flag to those still reachable. All access to the list
 * synchronizes on the list itself. notifyConnectionChangedInBackground runs the same broadcast on
 * a new thread, so the caller does not wait for the callbacks.
 */
package com.zalteria.sdk.android.internal.chat;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.ChatManager.IMConnectionListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ConnectionListenerRegistry {
	private static ConnectionListenerRegistry instance = null;	
	
	// Connectivity listener list with weak references
	private ArrayList<WeakReference<ChatManager.IMConnectionListener>> connectionListeners;
	
	private ConnectionListenerRegistry() {
		connectionListeners = new ArrayList<WeakReference<ChatManager.IMConnectionListener>>();
	}
	
	public static synchronized ConnectionListenerRegistry getInstance() {
		if (instance == null) {
			instance = new ConnectionListenerRegistry();
		}
		return instance;
	}
	
	public void addConnectionListener(IMConnectionListener listener) {
		synchronized (connectionListeners) {
			connectionListeners.add(new WeakReference<IMConnectionListener>(listener));
			
		}
	}

	/**
	 * Iterates a copy of the list and skips references whose listener has been collected;
	 * listeners are called while the list lock is still held.
	 */
	public void notifyConnectionChanged(boolean connected) {
		synchronized (connectionListeners) {
			
			if (connectionListeners.size()!=0) {
				
				Iterator<WeakReference<ChatManager.IMConnectionListener>> itr = new ArrayList<WeakReference<ChatManager.IMConnectionListener>>(connectionListeners).iterator();
	    		while (itr.hasNext()) {
	    			ChatManager.IMConnectionListener l = itr.next().get();
	    			if (l != null) {
	    				l.onIMConnectionChanged(connected);
			    	} 
	    		}
	    	}
		}
	}
	
	public void notifyConnectionChangedInBackground(final boolean connected) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				notifyConnectionChanged(connected);
			}
			
		}).start();
		
	}

	/**
	 * Compares by identity, not equals, and also removes any cleared references it passes, so this
	 * is how dead entries leave the list.
	 */
	public void removeConnectionListener(IMConnectionListener listener) {
		synchronized (connectionListeners) {
			Iterator<WeakReference<IMConnectionListener>> itr = connectionListeners.iterator();
			while (itr.hasNext()) {
	    		IMConnectionListener stored = itr.next().get();
	    		if (stored == listener || stored == null) {
	    			itr.remove();
	    		}
			}
			
		}
	}
}
