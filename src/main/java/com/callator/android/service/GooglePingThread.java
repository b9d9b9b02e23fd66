package com.callator.android.service;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class GooglePingThread extends Thread {
	GooglePingThread(PingTestThread pingTest) {
		ref = pingTest;
	}
    @Override
    public void run() {
        // Any completed response counts as reachable, whatever its status code. An exception
        // leaves reachable false.
        HttpGet request = new HttpGet("http://m.google.com");
        try {
            DefaultHttpClient client = new DefaultHttpClient();
            client.execute(request);
            ref.reachable = true;
        } catch (Exception e) {
            //do nothing
        }
    }
    private final PingTestThread ref;
}
