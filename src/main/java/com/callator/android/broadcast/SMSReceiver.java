/*
 * Handles incoming SMS broadcasts by rebuilding messages from the pdus extra and taking the first
 * one from the fixed sender. A number pulled from that body is published in the static parsedCode
 * field, and a listener set through setListener is then told via onCodeReceived. The listener gets
 * no value, so it must read parsedCode itself. A Timer is scheduled after every broadcast that
 * carries extras.
 */
package com.callator.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import com.belbelio.android.util.Logger;

import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Broadcast receiver to listen incoming sms messages.
 * 
 */
public class SMSReceiver extends BroadcastReceiver {

	private static final String TAG = SMSReceiver.class.getSimpleName();

	public static String parsedCode = null;

	private final String sender = "plingm";

	private SmsCallback listener;

	private Context context;

	/**
	 * Splits on any character other than letters, digits, commas, dots and hyphens, then walks
	 * every token. Later ints overwrite earlier ones, so "Code 4821 ref 77" yields 77, and a body
	 * with no int yields -1.
	 */
	private int parseCode(String message) {

		Scanner s = new Scanner(message);

		s.useDelimiter("[^\\p{Alnum},\\.-]");

		int code = -1;

		while (true) {

			if (s.hasNextInt()) {

				code = s.nextInt();

			} else if (s.hasNextDouble()) {

				s.nextDouble();

			} else if (s.hasNext()) {

				s.next();

			} else {
				break;
			}

		}

		return code;

	}

	/* 
	 * start a timer with an empty task after 3 seconds
	 */
	private void scheduleReset() {
		new Timer().schedule(new TimerTask() {

			@Override
			public void run() {
			}
		}, 3000);
	}

	/**
	 * Callback to listen code receive event.
	 * 
	 * @param listener
	 */
	public void setListener(SmsCallback listener) {
		this.listener = listener;
	}

	/**
	 * Listens to broadcasted SMS messages, and parses for the code.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "Got message");
		SmsMessage[] msgs = null;
		String str = "";
		this.context = context;
		Bundle bundle = intent.getExtras();
		String message = null;

		if (bundle != null) {
			// ---retrieve the SMS message received---
			Object[] pdus = (Object[]) bundle.get("pdus");
			msgs = new SmsMessage[pdus.length];

			for (int i = 0; i < msgs.length; i++) {

				msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
				str += " " + msgs[i].getOriginatingAddress();
				str += " :";
				str += msgs[i].getMessageBody().toString();
				str += "\n";
				System.out.println("Message # " + i + ". ");
				// The address is lowercased before comparing, so any case of the sender name
				// matches; the loop stops at the first match and ignores later messages in the
				// broadcast.
				if (sender.equals(msgs[i].getOriginatingAddress()
						.toLowerCase())) {
					message = msgs[i].getMessageBody().toString();
					System.out.println("Message from Examplecorp : " + message);
					break;
				}
			}

			if (!TextUtils.isEmpty(message)) {
				int code = parseCode(message);

				// -1 becomes an empty string, so parsedCode stays null only until the first
				// message from the sender arrives.
				parsedCode = code == -1 ? "" : ("" + code);

				if (listener != null) {
					// if registered - notify it
					listener.onCodeReceived();
				}
			}

			scheduleReset();
		}

	}

}
