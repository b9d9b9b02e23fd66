package com.zalteria.sdk.android.internal.a.sip;

import android.media.AudioManager;
import android.text.TextUtils;

/**
 * The SIP account as a key/value map. Login (RestClient) fills it from the "voip" block and
 * SdkSettings stores every key under "__sipmap_" + key; loadSipMap gives every key a value, ""
 * when none is stored.
 */
public class SipConfig extends KeyValueConfig<SipConfig.ConfigKey> {

    /**
     * The stored keys. The names are the preference keys, so they must not change.
     */
    public enum ConfigKey {
        authPassword,
        sipUrl,
        localSipPort,
        outboundProxy,
        outboundProxyPort,
        registerInterval,
        sipProtocol,
        stunServer,
        localRtpPort,
        echoCancelOption,
        audioMicLevel,
        audioSpeakerLevel,
        audioMode
    }

    public SipConfig() {
        super(ConfigKey.class);
    }

    /**
     * A SIP account exists only when an auth password is stored.
     */
    public boolean hasAuthPassword() {
        return !TextUtils.isEmpty(getValue(ConfigKey.authPassword));
    }

    public String getEchoCancelOption() {
        return getValue(ConfigKey.echoCancelOption);
    }

    public String getAudioMicLevel() {
        return getValue(ConfigKey.audioMicLevel);
    }

    public String getAudioSpeakerLevel() {
        return getValue(ConfigKey.audioSpeakerLevel);
    }

    /**
     * The AudioManager mode for voice calls; MODE_IN_COMMUNICATION unless a valid mode is stored.
     */
    public int getAudioMode() {
        try {
            return Integer.parseInt(getValue(ConfigKey.audioMode).trim());
        } catch (NumberFormatException e) {
            return AudioManager.MODE_IN_COMMUNICATION;
        }
    }
}
