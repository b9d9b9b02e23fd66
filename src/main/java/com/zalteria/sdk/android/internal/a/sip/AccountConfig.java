package com.zalteria.sdk.android.internal.a.sip;

import android.text.TextUtils;

/**
 * The XMPP account as a key/value map. Login (RestClient) fills it from the "im" block and
 * SdkSettings stores every key under "__xmppmap_" + key; loadXmppMap gives every key a value, ""
 * when none is stored.
 */
public class AccountConfig extends KeyValueConfig<AccountConfig.AccountKey> {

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

    public AccountConfig() {
        super(AccountKey.class);
    }

    /**
     * An XMPP account exists only when a jid is stored.
     */
    public boolean hasJid() {
        return !TextUtils.isEmpty(getValue(AccountKey.jid));
    }
}
