/*
 * Handles broadcasts with the action "com.callator.instantmessage" by parsing the JSON in the
 * "com.parse.Data" extra and passing its message fields to ChatManager. After storing, it starts a
 * login if the current session is not authenticated. JSON errors are logged and end the handling
 * before the login check.
 */
package com.callator.android.IM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callator.android.chat.ChatManager;
import com.callator.android.util.LoginTask;
import com.belbelio.android.util.Logger;
import com.callator.android.util.Preferences;
import com.callator.android.util.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives instant message pushes, extracts the message body and the data
 * belonging to that message, and stores it in the ChatManager.
 */
public class InstantMessageCustomReceiver extends BroadcastReceiver {

	private static final String TAG = InstantMessageCustomReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("com.callator.instantmessage")){
			JSONObject jsonObject;
			try {
				String channel = intent.getExtras().getString("com.parse.Channel");
				jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
				Logger.log(TAG, "received action "+action + " on channel "+channel+ " with extras:");
				// getString throws JSONException when a key is absent, so a missing field skips
				// both storing and the login check.
				String msg = jsonObject.getString("message");
				String from = jsonObject.getString("sender");
				String conId = jsonObject.getString("conversationId");
				String senderId = jsonObject.getString("senderId");
				String uuid = jsonObject.getString("uuid");
				// Storing comes before the session check, so the message is kept even if the later
				// login throws.
				ChatManager.getInstance().storeMessage(senderId, msg, conId, uuid, null);

				// This inner catch logs login errors without reaching the outer JSONException
				// handler.
				try{
					SessionManager sessionMgr = SessionManager.getInstance(context);
					if(!sessionMgr.getSession().isAuthenticated()){
						LoginTask task = new LoginTask();
						task.login(new Preferences(context), context.getApplicationContext());
					}	
				}catch (Exception e) {
					Logger.log(TAG, "Login failed: " + e.getMessage());
				}

			} catch (JSONException e) {
				Logger.log(TAG, "JSONException: " + e.getMessage());
			}
		}
	}
}
