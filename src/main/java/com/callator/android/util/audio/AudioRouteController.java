package com.callator.android.util.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

/**
 * The local key tones of the dial pads and, for a call screen, the audio route of the call
 * (0 earpiece, 1 speaker).
 */
public class AudioRouteController {
    private static final int[] TONES = { ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_1,
            ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3, ToneGenerator.TONE_DTMF_4,
            ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6, ToneGenerator.TONE_DTMF_7,
            ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9, ToneGenerator.TONE_DTMF_S,
            ToneGenerator.TONE_DTMF_P };

    private final Context context;
    private final AudioManager audioManager;
    private final boolean callScreen;
    private ToneGenerator toneGenerator;
    private int route = 0;

    /**
     * callScreen: the controller also sets the route of the call while its screen is in front.
     */
    public AudioRouteController(Context context, boolean callScreen) {
        this.context = context;
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.callScreen = callScreen;
    }

    /**
     * Plays key 0..9, 10 (*) or 11 (#) for 150 ms, when the system's dial pad tones are on.
     */
    public void playTone(int key) {
        boolean tonesOn = Settings.System.getInt(context.getContentResolver(),
                Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;
        if (toneGenerator != null && tonesOn && key >= 0 && key < TONES.length) {
            toneGenerator.startTone(TONES[key], 150);
        }
    }

    public synchronized void start() {
        if (toneGenerator == null) {
            try {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
            } catch (RuntimeException e) {
                // no tone generator on this device: keys stay silent
                toneGenerator = null;
            }
        }
    }

    public synchronized void stop() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void pause() {
        stop();
    }

    public void resume() {
        start();
        if (callScreen) {
            audioManager.setSpeakerphoneOn(route == 1);
        }
    }

    public void setRoute(int route) {
        this.route = route;
        audioManager.setSpeakerphoneOn(route == 1);
    }
}
