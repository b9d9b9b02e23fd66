/*
 * Passes network state changes to the listeners in its list, held through weak references. A
 * listener that is otherwise unreferenced can therefore be collected without being removed here. A
 * single shared instance is created on the first getInstance call.
 */
package com.zalteria.sdk.android.internal.api;

import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.service.NetworkMonitor.NetworkListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NetworkEventDispatcher {
    private static NetworkEventDispatcher INSTANCE;
    private List<WeakReference<NetworkListener>> listeners = new ArrayList<WeakReference<NetworkListener>>();

    private NetworkEventDispatcher() {
    }

    public static NetworkEventDispatcher getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new NetworkEventDispatcher();
        }

        return INSTANCE;
    }

    public void notifyNetworkChanged(NetworkInfo info) {
        NetworkListener networkListener;
        // Listeners are called in list order while this list's lock is held. Cleared references
        // are skipped but stay in the list.
        synchronized (listeners) {
            if (listeners.size() != 0) {
                for (WeakReference<NetworkListener> listenerWeakReference : listeners) {
                    networkListener = listenerWeakReference.get();
                    if (networkListener != null) {
                        networkListener.onConnected(info);
                    }
                }
            }
        }
    }

    /**
     * Follows the same walk as notifyNetworkChanged, calling onDisconnected with no network info.
     */
    public void notifyDisconnected() {
        NetworkListener networkListener;
        synchronized (listeners) {
            if (listeners.size() != 0) {
                for (WeakReference<NetworkListener> listenerWeakReference : listeners) {
                    networkListener = listenerWeakReference.get();
                    if (networkListener != null) {
                        networkListener.onDisconnected();
                    }
                }
            }
        }
    }
}
