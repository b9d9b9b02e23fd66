/*
 * Makes one HTTP request to a fixed Google address and sets the owning PingTestThread's reachable
 * flag once a response code arrives. Any exception leaves the flag false.
 */
package com.callator.android.service;

import java.net.HttpURLConnection;
import java.net.URL;

class GooglePingThread extends Thread {
	GooglePingThread(PingTestThread pingTest) {
		ref = pingTest;
	}
    @Override
    public void run() {
        try {
            HttpURLConnection client = (HttpURLConnection) new URL("http://m.google.com").openConnection();
            client.getResponseCode();
            client.disconnect();
            ref.reachable = true;
        } catch (Exception e) {
            //do nothing
        }
    }
    private final PingTestThread ref;
}
