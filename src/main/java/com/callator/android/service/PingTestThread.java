/*
 * Starts a GooglePingThread and waits for it to set reachable, polling every 100 ms until the
 * timeout. It then sends the handler 1 if reachable and 0 otherwise.
 */
package com.callator.android.service;

import android.os.Handler;

class PingTestThread extends Thread {
	PingTestThread(DeviceStateReceiver receiver, Handler destination, int time) {
		this.receiver = receiver;
		handler = destination;
		timeout = time;
	}
    @Override
    public void run() {
        GooglePingThread google = new GooglePingThread(this);
        google.start();
        int spent = 0;
        try {
        	// spent grows only while unreachable; with a timeout of 10000, the loop ends after
        	// about 100 sleeps.
        	while(!reachable && spent < timeout) {
                sleep(100);
                if (!reachable) {
                    spent = spent + 100;
                }
        	}
        } catch (InterruptedException e) {
        } finally {
            if (!reachable) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(1);
            }
        }
    }
    private final Handler handler;
    private final int timeout;
    /**
     * volatile because GooglePingThread writes it from another thread while this loop reads it.
     */
    volatile boolean reachable = false;
    private final DeviceStateReceiver receiver;
}
