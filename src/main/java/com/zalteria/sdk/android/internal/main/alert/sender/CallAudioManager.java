/*
 * Plays an incoming-call ringtone and vibration, takes and gives back audio focus for the ring and
 * voice-call streams, and turns Bluetooth SCO on or off for calls. Two receivers switch routing
 * while a ringtone is set up: one follows SCO state broadcasts and one follows wired-headset plug
 * broadcasts. playRingtone always calls stopPlayback first, then requests ring focus and registers
 * the receivers; stopPlayback unregisters them. startCall and stopCall pair SCO with focus on the
 * voice-call stream. The vibrator, ringtone, AudioManager and MediaPlayer are static, so every
 * instance shares them, and each construction replaces the vibrator and AudioManager.
 */
package com.zalteria.sdk.android.internal.main.alert.sender;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.view.KeyEvent;

import com.zalteria.sdk.android.internal.a.sip.SipConfig;
import com.zalteria.sdk.android.internal.api.SdkSettings;

public class CallAudioManager implements AudioManager.OnAudioFocusChangeListener {
    private static final String TAG = CallAudioManager.class.getSimpleName();

    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Static, so shared by all instances. The constructor reassigns it, and release sets it to
     * null; nothing else sets it again.
     */
    private static Vibrator vibrator;
    private static Ringtone ringtone;
    private static AudioManager audioManager;
    private static MediaPlayer mediaPlayer;
    private ComponentName mediaButtonComponent;

    /**
     * Last SCO state reported by scoReceiver. setBluetoothSco compares the requested state with
     * this value, not with AudioManager, to decide whether to start or stop SCO.
     */
    private boolean scoOn = false;
    /**
     * Set after registration and cleared after a successful unregister, so unregisterReceivers
     * only touches receivers that are registered.
     */
    private boolean scoReceiverRegistered;
    private boolean headsetReceiverRegistered;

    private final BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The same model check as startBluetoothSco, so the excluded model never changes
            // routing from SCO broadcasts.
            if (!isScoSupported()) return;

            String action = intent.getAction();
            if (AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED.equals(action)) {
                // A missing extra reads as SCO_AUDIO_STATE_ERROR. It matches neither branch, so
                // scoOn keeps its value, but the routing below is still applied again.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoOn = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoOn = false;
                }
                audioManager.setBluetoothScoOn(scoOn);

                // Connected SCO means in-call mode with the speaker off. Any other state means
                // normal mode with the speaker on.
                if (scoOn) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(false);
                } else {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                }
            }
        }
    };

    private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // Belongs to this receiver instance and starts unplugged, so until the first plug
        // broadcast arrives, routing assumes no headset.
        private boolean plugged = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("state")) {
                // Only a real transition changes the flag: state 0 while plugged, or 1 while
                // unplugged. For example, a repeated state 1 leaves plugged true, and an intent
                // with no state extra keeps the old value. In every case the speaker setting is
                // applied again below.
                if (plugged && intent.getIntExtra("state", 0) == 0) {
                    plugged = false;
                } else if (!plugged && intent.getIntExtra("state", 0) == 1) {
                    plugged = true;
                }
            }
            if (plugged) {
                audioManager.setSpeakerphoneOn(false);
            } else {
                audioManager.setSpeakerphoneOn(true);
            }
        }
    };

    public CallAudioManager(Context context) {
        this.context = context;
        // If the lookup throws, the static vibrator keeps whatever value it already had, which can
        // be null. The vibrate call in playRingtone is wrapped in its own try.
        try {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception ignored) {
        }
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The component that requestAudioFocus registers for media-button events and
        // abandonAudioFocus unregisters.
        mediaButtonComponent = new ComponentName(this.context.getApplicationContext(), MediaButtonReceiver.class.getName());

        try {
            // Stays null when the device has no Bluetooth or the lookup throws. A null adapter
            // makes startBluetoothSco and stopBluetoothSco do nothing.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception ignored) {
        }
    }


    /**
     * Aborting the ordered broadcast on a headset-hook key-down keeps other receivers from seeing
     * it. Key-up events and other keys pass through. Public and static, so that Android can create
     * it from the manifest.
     */
    public static class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(!Intent.ACTION_MEDIA_BUTTON.equals( intentAction )) {
                return;
            }

            // A media-button intent with no key event is ignored.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event != null) {
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                int keyCode = event.getKeyCode();

                if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
                    abortBroadcast();
                }
            }
        }
    }

    /**
     * When the request differs from scoOn, SCO is started or shut down. scoOn itself only changes
     * later, when scoReceiver sees CONNECTED or DISCONNECTED. For example, with scoOn false, a
     * request for true calls startBluetoothSco, and a second request before the broadcast arrives
     * calls it again. When the request already equals scoOn, only AudioManager's SCO flag is
     * brought in line. Exceptions are swallowed.
     */
    private void setBluetoothSco(boolean on) {
        try {
            if (on != scoOn) {
                if (on) {
                    audioManager.startBluetoothSco();
                } else {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
            } else if (on != audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(on);
            }
        } catch (Exception ignored) {
        }
    }

    private void requestAudioFocus(int stream) {
        // The voice-call stream asks for lasting focus (AUDIOFOCUS_GAIN). Any other stream, such
        // as ring, asks for transient focus.
        int durationHint = (stream == AudioManager.STREAM_VOICE_CALL) ? AudioManager.AUDIOFOCUS_GAIN : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
        audioManager.requestAudioFocus(this, stream, durationHint);
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);
        // Solo mutes the other streams. abandonAudioFocus must be called with the same stream to
        // lift it.
        audioManager.setStreamSolo(stream, true);
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
            int volume = audioManager.getStreamVolume(stream);
            audioManager.setStreamVolume(stream, volume, 0);
        }

        // Ringing always uses normal mode. A voice call uses the SIP config's audio mode only when
        // that config has an auth password, and otherwise also falls back to normal.
        int audioMode = AudioManager.MODE_NORMAL;
        if (stream == AudioManager.STREAM_VOICE_CALL) {
            SipConfig sip = SdkSettings.getInstance().loadSipMap();
            if (sip.hasAuthPassword()) {
                audioMode = sip.getAudioMode();
            }
        }
        audioManager.setMode(audioMode);
    }


    /**
     * Undoes requestAudioFocus for the given stream: it drops focus and the media-button receiver,
     * lifts solo, and resets the mode to normal.
     */
    private void abandonAudioFocus(int stream) {
        audioManager.abandonAudioFocus(this);
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        audioManager.setStreamSolo(stream, false);
        audioManager.setMode(AudioManager.MODE_NORMAL);
    }

    /**
     * False only when the trimmed Build.MODEL contains one specific model string. This gates SCO
     * start and stop, as well as the SCO receiver.
     */
    private boolean isScoSupported() {
        if (Build.MODEL.trim().contains("GT-S5360")) {
            return false;
        }
        return true;
    }

    /**
     * Stops everything playRingtone started: ring focus, ringtone, vibration and receivers. The
     * MediaPlayer is released and set to null; the ringtone is only stopped and stays set. Player
     * and ringtone exceptions are swallowed. It ends in normal mode with the speaker off.
     */
    public void stopPlayback() {
        abandonAudioFocus(AudioManager.STREAM_RING);
        if (ringtone != null) {
            try {
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
            } catch (Exception ignored) {
            }
        }

        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
            mediaPlayer = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
        }

        unregisterReceivers();

        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }

    public void playRingtone(int resId) {
        // A ringtone that is still playing is left alone, so repeated calls do not restart it.
        if (ringtone != null && ringtone.isPlaying()) return;

        // The ringer mode is read before stopPlayback, because stopPlayback also resets the audio
        // mode.
        int mode = audioManager.getRingerMode();
        stopPlayback();

        int volume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

        requestAudioFocus(AudioManager.STREAM_RING);

        // Play the Ringtone
        if (mode == AudioManager.RINGER_MODE_NORMAL && resId != -1) {
            try {
                registerReceivers();
                ringtone = RingtoneManager
                        .getRingtone(
                                context,
                                Uri.parse("android.resource://" + context.getPackageName() + "/" + resId));
                if (ringtone != null) {
                    ringtone.setStreamType(AudioManager.STREAM_RING);
                    ringtone.play();
                }

            } catch (Exception ignored) {
            }
        }

        // Vibrate
        int vibrateSetting = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        // Silent mode never vibrates. Vibrate mode always does, and normal mode does only when the
        // ringer vibrate setting is on. Pattern {0,1000,1000} with repeat index 1 starts at once
        // and then repeats from index 1: 1 s on, 1 s off, until cancel.
        if (mode != AudioManager.RINGER_MODE_SILENT
                && ((mode == AudioManager.RINGER_MODE_NORMAL && vibrateSetting == AudioManager.VIBRATE_SETTING_ON) || (mode == AudioManager.RINGER_MODE_VIBRATE))) {
            try {
                long[] pattern = {0, 1000, 1000};
                vibrator.vibrate(pattern, 1);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Drops focus and stops the player, ringtone and vibrator, and sets all three to null. Unlike
     * stopPlayback, it keeps the receivers, stream solo and audio mode as they are.
     */
    public void release() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }

        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * Focus changes reported after requestAudioFocus get no handling.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Returns the static AudioManager that every instance shares.
     */
    public AudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * SCO is started before focus is requested, and focus uses the voice-call stream so the
     * SIP-configured mode applies. stopCall undoes both in the same order.
     */
    public void startCall() {
        startBluetoothSco();
        requestAudioFocus(AudioManager.STREAM_VOICE_CALL);
    }

    public void stopCall() {
        stopBluetoothSco();
        abandonAudioFocus(AudioManager.STREAM_VOICE_CALL);
    }

    public void startBluetoothSco() {
        // Needs all of these: a supported model, a Bluetooth adapter, and SCO available outside
        // calls.
        if (!isScoSupported()) return;

        if (bluetoothAdapter != null) {
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                setBluetoothSco(true);
            }
        }
    }

    public void stopBluetoothSco() {
        if (!isScoSupported()) return;

        if (bluetoothAdapter != null) {
            if (audioManager.isBluetoothScoAvailableOffCall()) {
                setBluetoothSco(false);
            }
        }
    }

    public void registerReceivers() {
        // registerReceiver returns the current sticky intent or null. Each flag is set once its
        // receiver is registered, and unregisterReceivers unregisters only flagged receivers.
        context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));
        scoReceiverRegistered = true;
        context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        headsetReceiverRegistered = true;
    }

    public void unregisterReceivers() {
        if (scoReceiverRegistered) {
            try {
                context.unregisterReceiver(scoReceiver);
                // The flag is cleared only when unregister succeeds. After a failure it stays set,
                // so the next call tries again.
                scoReceiverRegistered = false;
            } catch (Exception ignore) {
            }
        }
        if (headsetReceiverRegistered) {
            try {
                context.unregisterReceiver(headsetReceiver);
                headsetReceiverRegistered = false;
            } catch (Exception ignore) {
            }
        }
    }
}
