package com.callator.android;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Base of the call screens: the volume keys set the call volume.
 */
public abstract class AbstractCallingActivity extends Activity {
    protected AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }
}
