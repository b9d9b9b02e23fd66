/*
 * Tracks device connectivity through one process-wide instance. Once started, it listens for
 * system connectivity broadcasts and reduces each one to the type of the active connected network,
 * with -1 meaning none. Callbacks fire only when that type differs from the last one recorded:
 * first to each registered listener in insertion order, then to NetworkEventDispatcher. start
 * records the current type as the baseline before registering, and stop unregisters the receiver
 * and drops every listener.
 */
package com.zalteria.sdk.android.internal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalteria.sdk.android.internal.api.NetworkEventDispatcher;

import java.util.Vector;

public class NetworkMonitor {

    private static final String TAG = "[SDK] -" + NetworkMonitor.class.getSimpleName();

    public interface NetworkListener {

        void onDisconnected();

        void onConnected(NetworkInfo networkInfo);
    }

    private static NetworkMonitor instance = null;
    private Vector<NetworkListener> listeners;
    /**
     * Type of the last announced state, -1 when no network was connected. onConnectivityChanged
     * compares each broadcast against it to suppress repeats.
     */
    private int lastNetworkType;
    private boolean registered;
    private Context context;

    private NetworkMonitor(Context context) {

        listeners = new Vector<>();
        lastNetworkType = -1;
        this.context = context;
    }

    /**
     * Lazily creates the shared instance around the application context, so the caller's own
     * context (for example a Service) is not kept. Later calls return the same instance and ignore
     * the context they pass.
     */
    public static NetworkMonitor getInstance(Context context) {

        if (null == instance) {

            instance = new NetworkMonitor(context.getApplicationContext());
        }

        return instance;
    }

    private void onConnectivityChanged(Context context, Intent intent) {

        NetworkInfo networkInfo = getActiveNetworkInfo();
        int networkType = -1;
        // A network that exists but is not connected counts as disconnected. Example: last type
        // was Wi-Fi and a broadcast reports mobile connected; the types differ, so onConnected
        // fires with the mobile info, and a second broadcast for the same mobile network is
        // ignored.
        if (networkInfo != null && networkInfo.isConnected()) {

            networkType = networkInfo.getType();
        }

        if (networkType != lastNetworkType) {

            lastNetworkType = networkType;
            if (networkType != -1) {

                notifyConnected(networkInfo);
            }
            else {

                notifyDisconnected();
            }
        }
    }


    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged(context, intent);
        }
    };


    private void notifyConnected(NetworkInfo networkInfo) {

        for (NetworkListener listener : listeners) {

            listener.onConnected(networkInfo);
        }
        // Local listeners run before the dispatcher, so they see each change first.
        NetworkEventDispatcher.getInstance().notifyNetworkChanged(networkInfo);
    }

    private void notifyDisconnected() {

        for (NetworkListener listener : listeners) {

            listener.onDisconnected();
        }
        NetworkEventDispatcher.getInstance().notifyDisconnected();
    }


    private NetworkInfo getActiveNetworkInfo() {

        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May return null when no network is active; both callers treat null as disconnected.
        return cm.getActiveNetworkInfo();
    }

    private int getActiveNetworkType() {

        int type = -1;
        NetworkInfo info = getActiveNetworkInfo();
        if (null != info && info.isConnected()) {

            type = info.getType();
        }
        return type;
    }


    public synchronized void start() {

        // The registered flag keeps a repeated start from registering the same receiver twice.
        if (!registered) {
            if (null != context) {

                if (null != connectivityReceiver) {
                    // The baseline is seeded before registering, so a broadcast that only reports
                    // the state already in place produces no callback.
                    lastNetworkType = getActiveNetworkType();

                    IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    context.registerReceiver(connectivityReceiver, filter);
                    registered = true;
                }
            }
        }
    }

    public void addListener(NetworkListener listener) {
        // Null and duplicate listeners are ignored. stop removes them all.
        if (null != listener && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void stop() {

        if (null != context) {
            if (null != connectivityReceiver) {
                context.unregisterReceiver(connectivityReceiver);
            }
        }
        // Cleared so that a later start registers the receiver again. The listeners go too: they
        // belong to the stopped service, and a new one adds its own.
        registered = false;
        listeners.clear();
    }
}
