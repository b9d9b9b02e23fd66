package com.zalteria.sdk.android.internal.a.sip;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The XMPP account as a key/value map. Login (RestClient) fills it from the "im" block and
 * SdkSettings stores every key under "__xmppmap_" + key; loadXmppMap gives every key a value, ""
 * when none is stored.
 */
public class AccountConfig {

    /**
     * The stored keys. The names are the preference keys, so they must not change.
     */
    public enum AccountKey {
        password,
        jid,
        domain,
        server,
        port,
        protocol
    }

    private HashMap<String, String> values = new HashMap<String, String>();

    public AccountConfig() {
    }

    /**
     * The names of all keys, in declaration order.
     */
    public ArrayList<String> getKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        for (AccountKey key : AccountKey.values()) {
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
    public String getValue(AccountKey key) {
        String value = values.get(key.toString());
        return value != null ? value : "";
    }

    /**
     * An XMPP account exists only when a jid is stored.
     */
    public boolean hasJid() {
        return !TextUtils.isEmpty(getValue(AccountKey.jid));
    }
}
