/*
 * An Application subclass that adds no behaviour of its own. It holds process-wide static Facebook
 * state, such as the client, access token, user id and a session cache, for other classes to
 * share.
 */
package com.callator.android.facebook;

import android.app.Application;
import java.net.HttpURLConnection;

import com.callator.android.facebook.api.FacebookClient;
import com.callator.android.facebook.api.FacebookListener;

import java.util.Hashtable;

public class Utility extends Application {
	public static FacebookClient facebookApi;
	public static String accessToken = null;
	public static String userId = null;
	public static HttpURLConnection httpClient = null;
	public static FacebookListener facebookSession;
	public static Hashtable sessionCache = new Hashtable();
	private static int defaultWidth = 720;
}
