package com.zalteria.sdk.android.internal.a.sip;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An account as a key/value map over the enum K of its stored keys. The key names are the
 * preference keys SdkSettings stores them under.
 */
public abstract class KeyValueConfig<K extends Enum<K>> {

    private final Class<K> keyType;

    private HashMap<String, String> values = new HashMap<String, String>();

    protected KeyValueConfig(Class<K> keyType) {
        this.keyType = keyType;
    }

    /**
     * The names of all keys, in declaration order.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (K key : keyType.getEnumConstants()) {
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
    public String getValue(K key) {
        String value = values.get(key.toString());
        return value != null ? value : "";
    }
}
