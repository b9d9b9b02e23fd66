/*
 * Singleton relay between the SDK connector's IM connection events and the registered
 * EnablementListeners. The first register subscribes the hub to Connector, and the last unregister
 * unsubscribes it. Both steps run under the hub's lock, so the listener count and the subscription
 * change together. Each reported change is reposted to the main looper and sent to every listener
 * as onConnectionRestored or onConnectionLost.
 */
package com.callator.android.service;

import android.os.Handler;
import android.os.Looper;

import com.zalteria.sdk.android.ChatManager;
import com.zalteria.sdk.android.internal.main.Connector;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the chat screens whether the IM connection can be used. It listens to the SDK's IM
 * connection while at least one screen is registered, and calls the screens on the main thread.
 */
public class ServiceHub implements ChatManager.IMConnectionListener {
    private static ServiceHub instance;

    private final CopyOnWriteArrayList<EnablementListener> listeners = new CopyOnWriteArrayList<EnablementListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized ServiceHub getInstance() {
        if (instance == null) {
            instance = new ServiceHub();
        }
        return instance;
    }

    public static ServiceHub get() {
        return getInstance();
    }

    public boolean isOnline() {
        return Connector.getInstance().isIMConnected();
    }

    public boolean isEnabled() {
        return isOnline();
    }

    public synchronized void register(EnablementListener listener) {
        // addIfAbsent returns false for a duplicate. Registering the same screen twice therefore
        // neither subscribes again nor changes the count that gates the subscription.
        if (listeners.addIfAbsent(listener) && listeners.size() == 1) {
            Connector.getInstance().addIMConnectionListener(this);
        }
    }

    public void addListener(EnablementListener listener) {
        register(listener);
    }

    public void addEnablementListener(EnablementListener listener) {
        register(listener);
    }

    public synchronized void unregister(EnablementListener listener) {
        // remove returns false for a listener that was never registered, so such a call cannot
        // drop the subscription that other screens rely on.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            Connector.getInstance().removeIMConnectionListener(this);
        }
    }

    @Override
    public void onIMConnectionChanged(final boolean canUse) {
        // The list is read only when the runnable runs on the main thread. A screen unregistered
        // before then is no longer called.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EnablementListener listener : listeners) {
                    if (canUse) {
                        listener.onConnectionRestored();
                    } else {
                        listener.onConnectionLost();
                    }
                }
            }
        });
    }
}
