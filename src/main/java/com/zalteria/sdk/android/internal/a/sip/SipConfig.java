package com.zalteria.sdk.android.internal.a.sip;

import android.media.AudioManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SIP account as a key/value map. Login (RestClient) fills it from the "voip" block and
 * SdkSettings stores every key under "__sipmap_" + key; loadSipMap gives every key a value, ""
 * when none is stored.
 */
public class SipConfig {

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

    private HashMap<String, String> values = new HashMap<String, String>();

    public SipConfig() {
    }

    /**
     * The names of all keys, in declaration order.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (ConfigKey key : ConfigKey.values()) {
            keys.add(key.toString());
        }
        return keys;
    }

    public HashMap<String, String> getValues() {
        return values;
    }

    public void setValues(HashMap<String, String> values) {
        this.values = values != null ? values : new HashMap<String, String>();
    }

    /**
     * Returns "" for a key that has no value.
     */
    public String getValue(ConfigKey key) {
        String value = values.get(key.toString());
        return value != null ? value : "";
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
