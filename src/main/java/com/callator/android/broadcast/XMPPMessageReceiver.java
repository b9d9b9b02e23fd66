/*
 * Handles two broadcast actions. For com.android.xmpp.call, if the Message extra before its first
 * @ equals the stored account username ignoring case, contacts are synced and the next alarm is
 * scheduled. For com.callator.xmpp.chat, the message extra is encoded with MessageCodec and passed
 * to ChatManager.sendMessage with the sender, conversation id and uuid. The device then vibrates
 * and plays a sound according to the ringer mode. onReceive stores the context in a field that
 * both alert methods read, so it must be set before they run.
 */
package com.callator.android.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.callator.android.R;
import com.callator.android.IM.MessageCodec;
import com.callator.android.chat.ChatManager;
import com.callator.android.util.ContactSyncHelper;
import com.callator.android.util.AlarmScheduler;
import com.callator.android.util.Preferences;
import com.belbelio.android.util.Logger;

import java.io.IOException;

public class XMPPMessageReceiver extends BroadcastReceiver {

	private String TAG = XMPPMessageReceiver.class.getSimpleName();

	private Context context;

	/**
	 * Sound plays only in normal ringer mode, using the receivebell raw resource on the ring
	 * stream. The player releases itself once playback ends, and each catch releases it when setup
	 * or start throws.
	 */
	private void playAlertSound(int ringerMode){
		if (ringerMode == AudioManager.RINGER_MODE_NORMAL){
			MediaPlayer mp = new MediaPlayer();
			try {
				mp.setDataSource(context, Uri.parse("android.resource://"
						+ context.getPackageName() + "/" + R.raw.receivebell));
				mp.setAudioStreamType(AudioManager.STREAM_RING);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer player) {
						player.release();
					}
				});
				mp.prepare();
				mp.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mp.release();
			} catch (SecurityException e) {
				e.printStackTrace();
				mp.release();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				mp.release();
			} catch (IOException e) {
				e.printStackTrace();
				mp.release();
			}
		}
	}

	/**
	 * Vibrates in vibrate mode, or in normal mode only when the notification vibrate setting is
	 * on; silent mode skips vibration.
	 */
	private void vibrate(int ringerMode, AudioManager am){
		Logger.info(TAG, "Vibrate settings : "+am.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
		int vibrateSetting = am
				.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		if ((ringerMode == AudioManager.RINGER_MODE_NORMAL && vibrateSetting == AudioManager.VIBRATE_SETTING_ON)
				|| ringerMode == AudioManager.RINGER_MODE_VIBRATE) {

			Vibrator vibrator = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			// 0 start without a delay
			// 200 speed of vibration
			// 200 time before stopping
			// 200 speed
			// 200 time before stopping
			long[] pattern = { 0, 200, 200, 200, 200 };
			vibrator.vibrate(pattern, -1);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Logger.debug("XMPPClient", "call broadcast is received");

		if (null != intent) {
			Preferences preference = new Preferences(context);
			if (intent.getAction().equals("com.android.xmpp.call")) {
				String message = intent.getStringExtra("Message");
				// Only the part before the first @ is compared, so "alice@host/res" matches
				// username "Alice".
				String jid = message.split("@")[0];
				Logger.info("XMPPMessageReceiver", jid);
				if (jid.equalsIgnoreCase(preference.getAccount().getUsername())) {
					ContactSyncHelper helper = new ContactSyncHelper(context
							.getApplicationContext());
					helper.sync();
					Logger.info("timerutil", "onreceive of xmppreceiver");
					AlarmScheduler.scheduleNext(context.getApplicationContext());
				}
			} else if (intent.getAction().equals("com.callator.xmpp.chat")) {
				String msg = intent.getStringExtra("message");
				String sender = intent.getStringExtra("sender");
				String conversationObjectId = intent.getStringExtra("conversationObjectId");
				String uuid = intent.getStringExtra("uuid");

				Logger.info(TAG, sender);
				Logger.info(TAG, msg);
				Logger.info(TAG, conversationObjectId);

				MessageCodec codec = MessageCodec.getInstance();
				String encodedMsg = codec.encode(msg);

				ChatManager chatManager = ChatManager.getInstance();
				chatManager.sendMessage(sender, encodedMsg, conversationObjectId , uuid, null);
				
				// Vibration is triggered before the sound starts, and each method reads the ringer
				// mode again at its call.
				AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				vibrate(am.getRingerMode(), am);
				playAlertSound(am.getRingerMode());
			}
		}
	}

}
