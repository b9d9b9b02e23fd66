package com.belbelio.android.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.callator.android.R;

/**
 * Plays the short chat sounds: one when a message has been sent, one for a new message in the
 * open conversation. Both are loaded once by init, on the notification stream, so the device's
 * notification volume (and silent mode) applies. init must run first, or getInstance throws.
 */
public class RingtonePlayer {
    private static RingtonePlayer instance;

    private final SoundPool soundPool;
    private final int sendSoundId;
    private final int incomingSoundId;

    private RingtonePlayer(Context context) {
        soundPool = new SoundPool(2, AudioManager.STREAM_NOTIFICATION, 0);
        sendSoundId = soundPool.load(context, R.raw.message_sent, 1);
        incomingSoundId = soundPool.load(context, R.raw.ring_messages, 1);
    }

    /**
     * Later calls are ignored and keep the first instance.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new RingtonePlayer(context.getApplicationContext());
        }
    }

    public static RingtonePlayer getInstance() {
        if (instance == null) {
            throw new RuntimeException("Must run init(Context context) before an instance can be obtained");
        }
        return instance;
    }

    public void playSendSound() {
        play(sendSoundId);
    }

    public void playIncomingSound() {
        play(incomingSoundId);
    }

    /**
     * A sound that has not finished loading is skipped by SoundPool itself.
     */
    private void play(int soundId) {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
    }
}
